// Stand-in for the watch host app's plugin callback interface (AIDL-shaped; no watch or host app
// here): what the host calls on a registered plugin.
package com.sonyericsson.extras.liveview;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPluginServiceCallbackV1 extends IInterface {
	void startPlugin() throws RemoteException;

	void stopPlugin() throws RemoteException;

	String getPluginName() throws RemoteException;

	void button(String type, boolean doublePress, boolean longPress) throws RemoteException;

	void displayCaps(int width, int height) throws RemoteException;

	void onUnregistered() throws RemoteException;

	void openInPhone(String action) throws RemoteException;

	void screenMode(int mode) throws RemoteException;

	abstract class Stub extends Binder implements IPluginServiceCallbackV1 {
		private static final String DESCRIPTOR = "com.sonyericsson.extras.liveview.IPluginServiceCallbackV1";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
