package com.jaldetec.model.events;

/**
 * Listener for sensor events.
 *
 * @see SensorEvent
 */
public interface OnSensorEventListener {
    /**
     * Raised with new sensor event.
     *
     * @param event the event with data.
     */
    void onSensorEvent(SensorEvent event);
}
