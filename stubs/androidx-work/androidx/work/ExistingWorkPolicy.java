/*
 * Stand-in for androidx.work.ExistingWorkPolicy: KEEP drops an enqueue while work of that name is
 * pending or running.
 */
package androidx.work;

public enum ExistingWorkPolicy { KEEP }
