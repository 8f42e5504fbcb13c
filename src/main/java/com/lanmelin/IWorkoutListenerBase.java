/*
 * Declares four callbacks, one for each ANT+ protocol type: cadence, combined speed and cadence,
 * speed, and SDM. Each callback receives that protocol's object, so implementers handle each
 * sensor kind separately.
 */
package com.lanmelin;

import com.lanmelin.model.antplus.AntPlusCadenceProtocol;
import com.lanmelin.model.antplus.AntPlusCombinedProtocol;
import com.lanmelin.model.antplus.AntPlusSDMProtocol;
import com.lanmelin.model.antplus.AntPlusSpeedProtocol;

public interface IWorkoutListenerBase {

    void onCadenceSensorReconnected(AntPlusCadenceProtocol cadence);
    void onSpeedCadenceSensorReconnected(AntPlusCombinedProtocol combinedProtocol);
    void onSpeedSensorReconnected(AntPlusSpeedProtocol speedProtocol);
	void onStridesSensorReconnected(AntPlusSDMProtocol sdmProtocol);
}
