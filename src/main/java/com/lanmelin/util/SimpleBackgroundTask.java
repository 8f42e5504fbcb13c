/*
 * Fire-and-forget helper that runs one Runnable on an AsyncTask background thread and, optionally,
 * a second one on the main thread once the first has finished.
 */
package com.lanmelin.util;

import android.os.AsyncTask;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Use whenever need to do something in the background, but ignore the result.
 */
public final class SimpleBackgroundTask {

    private SimpleBackgroundTask() {}

    public static void doSomething(@NotNull final Runnable background, @Nullable final Runnable post) {

        AsyncTask<Void, Void, Void> job = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {

                background.run();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                super.onPostExecute(aVoid);

                // post is optional; the one-argument overload passes null, so with that overload
                // only the background work runs.
                if (post != null)
                    post.run();
            }
        };

        job.execute();
    }

    public static void doSomething(@NotNull Runnable what) {

        doSomething(what, null);
    }
}
