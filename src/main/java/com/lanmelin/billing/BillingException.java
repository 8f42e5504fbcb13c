/*
 * Checked exception for billing failures, created either from a reason message or by wrapping a
 * RemoteException from the billing service.
 */
package com.lanmelin.billing;

import android.os.Bundle;
import android.os.RemoteException;

import org.jetbrains.annotations.Nullable;

public class BillingException extends Exception {
	private final Bundle bundle = null;

	public BillingException(String reason) {
		super(reason);
	}

	public BillingException(RemoteException e) {
		super(e);
	}

	@Nullable
	public Bundle getBundle() {
		return bundle;
	}
}
