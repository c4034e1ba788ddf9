/*
 * Stand-in for ZBar's Java API class net.sourceforge.zbar.Config (ZBar is not served by any
 * registry). Only the settings the app uses, with ZBar's numbers.
 */
package net.sourceforge.zbar;

public class Config {
	/** Scan every n-th column (vertical scan lines); 0 turns them off. */
	public static final int X_DENSITY = 0x100;
	/** Scan every n-th row (horizontal scan lines); 0 turns them off. */
	public static final int Y_DENSITY = 0x101;
}
