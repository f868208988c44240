/*
 * Declares an empty public final class with no members.
 */
package com.melvenex.hotspot;

public final class PackageRules$$ExternalSyntheticBackport0 {
}
