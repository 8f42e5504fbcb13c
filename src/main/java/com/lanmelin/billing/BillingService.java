/*
 * Binds to the Market billing service when this service is created and publishes the resulting
 * binder through a static field. Other classes read it with static getters instead of binding
 * themselves. The field is null until the asynchronous connection callback fires and returns to
 * null on disconnect.
 */
package com.lanmelin.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.jetbrains.annotations.Nullable;

public class BillingService extends Service {
	private static final String TAG = "BillingService";

	/**
	 * Shared across all callers. Set only by the connection callback and cleared when the
	 * connection drops.
	 */
	private static IMarketBillingService billingService;

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// A true result only means the bind was accepted; the interface is available later,
			// once onServiceConnected runs.
			if (bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
					new ServiceConnection() {
						@Override
						public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
							billingService = IMarketBillingService.Stub.asInterface(iBinder);
						}

						@Override
						public void onServiceDisconnected(ComponentName componentName) {
							billingService = null;
						}
					},
					Context.BIND_AUTO_CREATE)) {
				Log.i(TAG, "Service bind successful.");
			} else {
				Log.e(TAG, "Could not bind to the MarketBillingService.");
			}
		} catch (SecurityException e) {
			// On a SecurityException the service stays unbound and getService keeps returning
			// null.
			Log.e(TAG, "Security exception: " + e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to this service.
		return null;
	}

	@Nullable
	public static IMarketBillingService getService() {
		return billingService;
	}

	public static boolean isServiceConnected() {
		return billingService != null;
	}
}
