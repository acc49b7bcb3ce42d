/*
 * Declares an empty final class with no members, so nothing in it runs.
 */
package com.solvetix.between;

public final class FirebaseBridge$$ExternalSyntheticBackport0 {}
