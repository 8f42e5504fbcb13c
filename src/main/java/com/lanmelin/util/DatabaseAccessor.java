package com.lanmelin.util;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lanmelin.providers.SPdbAdapter;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Random;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class that keeps the DB connection open only while it is needed.
 * Also, accesses to the DB are synchronized and queued
 *
 * Uses {@link com.lanmelin.providers.SPdbAdapter} to access DB
 *
 * Use {@link #prepareCall()} before a call and {@link #endCall()} after the call.
 * Type of the connection dbAdapter is {@link com.lanmelin.providers.SPdbAdapter}
 *
 */
public abstract class DatabaseAccessor {

    private static final String TAG = "DatabaseAccessor";

    /** calls waiting for database access */
    private WaitQueue waitQueue;
    /** modifying DB now? */
    private boolean isWorking;
    /**
     * Only used to generate waiting-call IDs.
     */
    private final transient Random random;
    /** connection to DB */
    private final SPdbAdapter dbAdapter;
    /** is the dbAdapter open */
    private boolean open;

    /**
     * @param c context of the activity
     */
    protected DatabaseAccessor(@NotNull Context c) {
        dbAdapter = new SPdbAdapter(c);
        random = new Random();
        waitQueue = new WaitQueue();
    }

    /**
     * Provide a DB dbAdapter for further proceedings.
     * Tries to open dbAdapter and blocks if other call is in progress (see {@link #endCall()}
     * @return DB dbAdapter
     * @throws android.database.sqlite.SQLiteException
     */
    protected synchronized SPdbAdapter prepareCall() throws SQLiteException {
        // Boxed Integer on purpose: waitQueue.remove(callId) then resolves to remove(Object)
        // rather than remove(int index).
        Integer callId = random.nextInt();
        // IDs are regenerated until unique within the queue; only queued IDs are ever compared.
        while (waitQueue.contains(callId))
            callId = random.nextInt();
        // While another call holds the adapter or other calls are queued, wait in FIFO order until
        // this ID is at the head of the queue.
        if (isWorking || !waitQueue.isEmpty()) {
            waitQueue.add(callId);
            do {
                Log.i(TAG, "Waiting for database access (" + callId + ")...");
                try {
                    // wait() releases the monitor so endCall() can run. The loop rechecks the head
                    // because notifyAll wakes every waiter.
                    this.wait();
                } catch (InterruptedException e) {
                    // An interrupt does not abort the wait; the loop keeps waiting for this call's
                    // turn.
                    Log.i(TAG, "Wait interrupted", e);
                }
            } while (!waitQueue.peek().equals(callId));
            Log.i(TAG, "Finished with database access (" + callId + ")");
            waitQueue.remove(callId);
        }

        isWorking = true;

        if (!open) {
            try {
                dbAdapter.open();
            } catch (RuntimeException e) {
                isWorking = false;
                this.notifyAll();
                throw e;
            }
            open = true;
        }
        return dbAdapter;
    }

    /**
     * Should be called after the call, when DB is not needed anymore.
     * Tries to close dbAdapter, if no other {@link #prepareCall()} calls are blocked, and notifies
     * threads blocked by {@link #prepareCall()} to check if it's their turn
     */
    protected synchronized void endCall() {
        // The connection is closed only when nobody is waiting. Otherwise it stays open, and the
        // next caller skips reopening because open is still true.
        if (waitQueue.isEmpty()) {
            dbAdapter.close();
            open = false;
        } else {
            // notifyAll, not notify, because only the head waiter may proceed and a single wake-up
            // could pick another.
            this.notifyAll();
        }
        isWorking = false;
    }

    /**
     * An ArrayList used as a FIFO queue: the head is at index 0, so removal shifts the remaining
     * elements.
     */
    private static class WaitQueue extends ArrayList<Integer> implements Queue<Integer> {
        @Override
        public boolean offer(Integer integer) {
            return add(integer);
        }

        @Override
        public Integer remove() {
            if (isEmpty())
                throw new NoSuchElementException("Cannot remove from an empty queue");
            return remove(0);
        }

        @Override
        public Integer poll() {
            return isEmpty() ? null : remove(0);
        }

        @Override
        public Integer element() {
            if (isEmpty())
                throw new NoSuchElementException("Cannot get the head of an empty queue");
            return get(0);
        }

        @Override
        public Integer peek() {
            return isEmpty() ? null : get(0);
        }
    }
}
