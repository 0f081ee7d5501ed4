package com.solvovia.populer.offline;

/**
 * Request codes for PendingIntents: a new one on each call, so the intents stay distinct.
 */
public final class IdGenerator {
    private static int lastId;

    private IdGenerator() {
    }

    static synchronized int next() {
        // The first call returns 1. The counter restarts with the process.
        return ++lastId;
    }
}
