/*
 * Callback for each new non-null battery level that HRProtocol stores.
 */
package com.lanmelin.model.bthr;

public interface OnBatteryChangedListener {
	void onBatteryChanged(double batteryLevel);
}
