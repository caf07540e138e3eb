package com.garvirex.graphics.entities;

/**
 * The palette of one tile, up to 256 colours.
 */
public class ColorTable {

	/** Number of entries in a palette as the WAD holds it **/
	public static final int SIZE = 256;

	/** How colours are packed **/
	public enum PixelFormat {
		/** 0xRRGGBB in an int, as pngj's PngChunkPLTE.getEntry gives it **/
		BGR888,
		/** 5 bits red, 6 bits green, 5 bits blue in two bytes, big-endian **/
		RGB565
	}

	/** colours as 0xRRGGBB **/
	private final int[] colors;

	/**
	 * Create a table from colours with red in the low byte and blue in the third,
	 * as the quantizer returns them. The top byte is ignored.
	 * 
	 * @param colors the colours
	 */
	public ColorTable(int[] colors) {
		this.colors = new int[colors.length];
		// swap red and blue into 0xRRGGBB
		for (int i = 0; i < colors.length; i++) {
			int c = colors[i];
			this.colors[i] = (c & 0xff) << 16 | (c & 0xff00) | (c >> 16 & 0xff);
		}
	}

	/**
	 * Create a table from colours in the given format.
	 * 
	 * @param colors the colours
	 * @param format their format; BGR888 is read
	 */
	public ColorTable(int[] colors, PixelFormat format) {
		if (format != PixelFormat.BGR888) {
			throw new IllegalArgumentException("Only BGR888 colours can be read");
		}
		this.colors = colors.clone();
	}

	/**
	 * Write the table as the WAD holds it: always 256 entries, unused ones zero,
	 * entries past 256 dropped.
	 * 
	 * @param format the format to write; RGB565 is written
	 * @return 512 bytes
	 */
	public byte[] toByteArray(PixelFormat format) {
		if (format != PixelFormat.RGB565) {
			throw new IllegalArgumentException("Only RGB565 colours can be written");
		}
		byte[] bytes = new byte[SIZE * 2];
		for (int i = 0; i < Math.min(colors.length, SIZE); i++) {
			int c = colors[i];
			// keep the top 5, 6 and 5 bits of red, green and blue
			int rgb565 = (c >> 19 & 0x1f) << 11 | (c >> 10 & 0x3f) << 5 | (c >> 3 & 0x1f);
			bytes[i * 2] = (byte) (rgb565 >> 8);
			bytes[i * 2 + 1] = (byte) rgb565;
		}
		return bytes;
	}
}
