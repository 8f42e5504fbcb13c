// Stand-in for the watch SDK's RegistrationAdapter (no watch host app here): the host side's
// registry of host apps with their watches (declared by a test or run with addHostApplication)
// and of the extensions registered with them.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;
import android.content.Context;

import java.util.HashMap;

public class RegistrationAdapter {
	private static final HashMap<String, HostApplicationInfo> hosts = new HashMap<String, HostApplicationInfo>();
	private static final HashMap<String, ContentValues> registrations = new HashMap<String, ContentValues>();

	public static void addHostApplication(String hostAppPackageName, HostApplicationInfo host) {
		hosts.put(hostAppPackageName, host);
	}

	/** A host app that was not declared has no watches. */
	public static HostApplicationInfo getHostApplication(Context context, String hostAppPackageName) {
		HostApplicationInfo host = hosts.get(hostAppPackageName);
		return host != null ? host : new HostApplicationInfo();
	}

	public static void register(String extensionKey, RegistrationInformation information) {
		registrations.put(extensionKey, information.getExtensionRegistrationConfiguration());
	}

	/** The configuration the extension with this key registered, or null. */
	public static ContentValues getRegistration(String extensionKey) {
		return registrations.get(extensionKey);
	}
}
