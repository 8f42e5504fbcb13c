// Stand-in for the store app's in-app billing service interface (AIDL-shaped; no store here).
// MarketBillingStandIn is the store side.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder binder) {
			return binder != null ? (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR) : null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
