/*
 * Stand-in for androidx.work.ExistingPeriodicWorkPolicy: KEEP drops an enqueue whose name is
 * already enqueued.
 */
package androidx.work;

public enum ExistingPeriodicWorkPolicy { KEEP }
