/*
 * Stand-in for ZBar's Java API class net.sourceforge.zbar.Image: a frame of 8-bit luminance
 * ("Y800"; an NV21 camera buffer starts with one) handed to ImageScanner.
 */
package net.sourceforge.zbar;

public class Image {
	final int width, height;
	final String format;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
