/*
 * Supplies the portrait indoor-start intent action through the overridden getActionFilter hook.
 */
package com.jaldetec;

public class GoalStartPortrait extends GoalStart {

	@Override
	protected String getActionFilter() {
		return "sportypal.intent.action.INDOOR_START_PORTRAIT";
	}

}
