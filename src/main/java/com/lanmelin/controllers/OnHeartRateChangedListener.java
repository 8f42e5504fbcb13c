package com.lanmelin.controllers;

import com.lanmelin.model.bthr.HRProtocol;

/**
 * Receives each heart rate update together with the sensor contact status.
 */
public interface OnHeartRateChangedListener {
	/**
	 * called when hr value is changed
	 * @param value - heart rate
	 * @param empty - whether the value is empty
	 */
	void onValueChanged(Integer value, boolean empty, HRProtocol.Status contactStatus);
}
