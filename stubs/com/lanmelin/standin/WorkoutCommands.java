package com.lanmelin.standin;

import java.io.IOException;

import org.json.JSONException;

import static com.lanmelin.standin.WebStandIn.API;
import static com.lanmelin.standin.WebStandIn.ERROR;
import static com.lanmelin.standin.WebStandIn.status;

/**
 * Stands in for the main API's workout command GetWorkoutById: it answers with the page address of
 * a workout that the signed-in account holds on the server (WebStandIn.addWorkout stores one), and
 * with an error for any other id.
 */
final class WorkoutCommands {

    private WorkoutCommands() {}

    static void addTo(final WebStandIn s) {
        s.add(API + "GetWorkoutById", new WebStandIn.Command() {
            public void run(WebStandIn.Call call) throws IOException, JSONException {
                final WebStandIn.Account a = call.signedIn();
                if (a == null) {
                    return;
                }
                final long id = Long.parseLong(call.lastPart());
                call.json(s.workoutOwner(id) == a ? status(0, "").put("workoutURL", s.workoutUrl(id))
                        : status(ERROR, "No such workout"));
            }
        });
    }
}
