/*
 * Stand-in for AndroidSwipeLayout's com.daimajia.swipe.util.Attributes (no registry serves the
 * library): how many rows of a BaseSwipeAdapter may stand open at once.
 */
package com.daimajia.swipe.util;

public class Attributes {
	public enum Mode {
		/** At most one row open at a time. */
		Single,
		/** Rows open and close independently. */
		Multiple
	}
}
