package com.garvirex.graphics.entities;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * An indexed image with its own palette, as it is stored in a WAD.
 */
public abstract class Tile {

	protected final String filename;
	protected final int width;
	protected final int height;
	/** one palette index per pixel, row by row **/
	protected final int[] indices;
	protected final ColorTable colorTable;

	/**
	 * @param filename the PNG's file name
	 * @param width width in pixels
	 * @param height height in pixels
	 * @param indices one palette index per pixel, row by row
	 * @param colorTable the palette
	 */
	protected Tile(String filename, int width, int height, int[] indices, ColorTable colorTable) {
		this.filename = filename;
		this.width = width;
		this.height = height;
		this.indices = indices;
		this.colorTable = colorTable;
	}

	/**
	 * @return the PNG's file name as it was given
	 */
	public String getFilename() {
		return filename;
	}

	/**
	 * @return the tile's palette
	 */
	public ColorTable getColorTable() {
		return colorTable;
	}

	/**
	 * The tile's entry in the WAD, all ints big-endian:
	 * <ul>
	 * <li>int length of the name, then the name's ASCII characters: the PNG's name with its
	 * extension swapped for ".BMP" or ".RLE" ("grass.png" gives "grass.BMP")</li>
	 * <li>int width, int height</li>
	 * <li>BMP: width*height palette-index bytes, row by row</li>
	 * <li>RLE: runs over the pixels in the same order, each a count byte (1-255), an alpha
	 * byte (0, 127 or 255) and, unless that alpha is 0, count palette-index bytes</li>
	 * </ul>
	 * 
	 * @return the entry's bytes
	 * @throws IOException
	 */
	public byte[] getWadTile() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);

		// name with the tile's own extension
		String name = filename.substring(0, filename.lastIndexOf('.') + 1) + getExtension();
		out.writeInt(name.length());
		out.write(name.getBytes(StandardCharsets.US_ASCII));

		// size, then pixels
		out.writeInt(width);
		out.writeInt(height);
		writePixels(out);
		return bytes.toByteArray();
	}

	/**
	 * @return the extension of the tile's entry name, "BMP" or "RLE"
	 */
	public abstract String getExtension();

	/**
	 * Write the pixel part of the WAD entry.
	 * 
	 * @param out the stream to write to
	 * @throws IOException
	 */
	protected abstract void writePixels(DataOutputStream out) throws IOException;
}
