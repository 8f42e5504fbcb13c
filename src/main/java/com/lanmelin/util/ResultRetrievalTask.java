/*
 * Runs retrieveData on an AsyncTask background thread and hands its result to onDataRetrieved on
 * the main thread; each execute call builds a fresh AsyncTask, so one subclass instance can be
 * executed more than once.
 */
package com.lanmelin.util;

import android.os.AsyncTask;

public abstract class ResultRetrievalTask<T> {

    public void execute() {

        AsyncTask<Void, Void, T> job = new AsyncTask<Void, Void, T>() {

            @Override
            protected T doInBackground(Void... voids) {
                return ResultRetrievalTask.this.retrieveData();
            }

            @Override
            protected void onPostExecute(T result) {

                super.onPostExecute(result);

                ResultRetrievalTask.this.onDataRetrieved(result);
            }
        };

        job.execute();
    }

    public abstract T retrieveData();

    public abstract void onDataRetrieved(T data);
}
