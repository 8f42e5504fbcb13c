// Stand-in for the watch host app's plugin service interface (AIDL-shaped; no watch or host app
// here). A test or run plays the host by binding its own Stub.
package com.sonyericsson.extras.liveview;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPluginServiceV1 extends IInterface {
	/** Returns the id the host gives the plugin. */
	int register(IPluginServiceCallbackV1 callback, String menuIconPath, String pluginName, boolean selectableIcon,
			String packageName) throws RemoteException;

	void notifyInstalled(String launcherIntent, String pluginName) throws RemoteException;

	void sendImageAsBitmap(int pluginId, int x, int y, Bitmap bitmap) throws RemoteException;

	void screenOn(int pluginId) throws RemoteException;

	void screenOnAuto(int pluginId) throws RemoteException;

	void vibrateControl(int pluginId, int delay, int time) throws RemoteException;

	abstract class Stub extends Binder implements IPluginServiceV1 {
		private static final String DESCRIPTOR = "com.sonyericsson.extras.liveview.IPluginServiceV1";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IPluginServiceV1 asInterface(IBinder binder) {
			return binder != null ? (IPluginServiceV1) binder.queryLocalInterface(DESCRIPTOR) : null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
