/*
 * GoalStart variant that reports the portrait goal-start intent action.
 */
package com.lanmelin;

public class GoalStartPortrait extends GoalStart {

	@Override
	protected String getActionFilter() {
		return "sportypal.intent.action.GOAL_START_PORTRAIT";
	}
}
