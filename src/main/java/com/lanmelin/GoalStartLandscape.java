/*
 * GoalStart variant that reports the landscape goal-start intent action.
 */
package com.lanmelin;

public class GoalStartLandscape extends GoalStart {

	@Override
	protected String getActionFilter() {
		return "sportypal.intent.action.GOAL_START_LAND";
	}
}
