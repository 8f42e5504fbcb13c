/*
 * Enumerates the interval states WARMUP, HIGH, LOW, COOLDOWN and OVER in declaration order.
 */
package com.lanmelin;

public enum IntervalState {
	WARMUP,
	HIGH,
	LOW,
	COOLDOWN,
	OVER
}
