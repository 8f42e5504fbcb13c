/*
 * Supplies the landscape indoor-start intent action through the overridden getActionFilter hook.
 */
package com.jaldetec;

public class GoalStartLandscape extends GoalStart {

	@Override
	protected String getActionFilter() {
		return "sportypal.intent.action.INDOOR_START_LAND";
	}

}
