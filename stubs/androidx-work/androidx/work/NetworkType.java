/*
 * Stand-in for androidx.work.NetworkType: CONNECTED holds work until the active network is
 * validated.
 */
package androidx.work;

public enum NetworkType { CONNECTED }
