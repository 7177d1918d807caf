package com.renneza.ilockersecurenotes;

/**
 * Handed to AppDatabase.getInstance by its callers. It holds no executor yet, because no caller
 * runs work on one.
 */
public class AppExecutors {
}
