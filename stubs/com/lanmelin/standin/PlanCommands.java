package com.lanmelin.standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.lanmelin.standin.WebStandIn.status;

/**
 * Stands in for the training-plan portal's GetActivePlan: the signed-in account's plan
 * (WebStandIn.setPlan) measured against its uploaded workouts of the plan's types done since the
 * plan began. Progress is the mean share of the targets reached; the expected progress is the
 * share of the plan's time gone; "behind" is what the expected share of a target lacks.
 */
final class PlanCommands {

    private static final long DAY = 86400000L;

    /** A plan: its time and workout types, and its workout count, distance (m), time (s) and calorie targets. */
    static final class Plan {
        final long start;
        final long end;
        final int[] types;
        final double[] targets;

        Plan(long start, long end, int[] types, int workouts, double metres, long seconds, double kcal) {
            this.start = start;
            this.end = end;
            this.types = types;
            targets = new double[] {workouts, metres, seconds, kcal};
        }
    }

    private PlanCommands() {}

    static void addTo(final WebStandIn s) {
        s.add("fitness-portal.example/API/GetActivePlan", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final WebStandIn.Account a = call.signedIn();
                if (a == null) {
                    return;
                }
                if (a.plan == null) {
                    call.json(status(0, "").put("workoutTypes", JSONObject.NULL));
                } else {
                    call.json(plan(a));
                }
            }
        });
    }

    private static JSONObject plan(WebStandIn.Account a) throws JSONException {
        final Plan p = a.plan;
        final long now = System.currentTimeMillis();
        final double[] actual = new double[4];
        for (ServerWorkout w : a.uploaded.values()) {
            final long date = (long) w.number("date");
            boolean planned = false;
            for (int t : p.types) {
                planned |= t == (int) w.number("workType");
            }
            if (planned && date >= p.start && date <= p.end) {
                actual[0]++;
                actual[1] += w.number("distance");
                actual[2] += w.number("time");
                actual[3] += w.number("calories");
            }
        }
        final double expected = Math.max(0, Math.min(1, (now - p.start) / (double) (p.end - p.start)));
        double progress = 0;
        int targets = 0;
        final double[] behind = new double[4];
        for (int i = 0; i < 4; i++) {
            if (p.targets[i] > 0) {
                progress += Math.min(1, actual[i] / p.targets[i]);
                targets++;
                behind[i] = p.targets[i] * expected - actual[i];
            }
        }
        final JSONArray types = new JSONArray();
        for (int t : p.types) {
            types.put(t);
        }
        return status(0, "").put("workoutTypes", types)
                .put("actualCount", (int) actual[0])
                .put("actualDistance", actual[1])
                .put("actualTime", (long) actual[2])
                .put("actualCalories", actual[3])
                .put("actualPeriod", Math.max(0, (now - p.start) / DAY))
                .put("actualProgress", targets > 0 ? progress / targets : 0)
                .put("expectedProgress", expected)
                .put("remainingCount", (int) Math.max(0, p.targets[0] - actual[0]))
                .put("remainingDistance", Math.max(0, p.targets[1] - actual[1]))
                .put("remainingTime", (long) Math.max(0, p.targets[2] - actual[2]))
                .put("remainingCalories", Math.max(0, p.targets[3] - actual[3]))
                .put("remainingPeriod", Math.max(0, (p.end - now) / DAY))
                .put("dateEnd", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(p.end)))
                .put("totalDistance", p.targets[1])
                .put("totalTime", (long) p.targets[2])
                .put("totalCalories", p.targets[3])
                .put("behindDistance", behind[1])
                .put("behindTime", (long) behind[2])
                .put("behindCalories", behind[3]);
    }
}
