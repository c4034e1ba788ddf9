/*
 * Stand-in for ZBar's Java API class net.sourceforge.zbar.Symbol: one decoded code, its type
 * numbered as ZBar numbers them, and its quality (how many scan lines read it).
 */
package net.sourceforge.zbar;

public class Symbol {
	public static final int I25 = 25;
	public static final int QRCODE = 64;

	private final int type;
	private final String data;
	int quality;

	Symbol(int type, String data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	public int getQuality() {
		return quality;
	}
}
