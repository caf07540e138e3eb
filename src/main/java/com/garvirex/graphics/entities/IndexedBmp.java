package com.garvirex.graphics.entities;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An opaque tile: one palette index per pixel.
 */
public class IndexedBmp extends Tile {

	/**
	 * @param filename the PNG's file name
	 * @param width width in pixels
	 * @param height height in pixels
	 * @param indices one palette index per pixel, row by row
	 * @param colorTable the palette
	 */
	public IndexedBmp(String filename, int width, int height, int[] indices, ColorTable colorTable) {
		super(filename, width, height, indices, colorTable);
	}

	/**
	 * @return "BMP"
	 */
	@Override
	public String getExtension() {
		return "BMP";
	}

	/**
	 * Write every index as one byte.
	 * 
	 * @param out the stream to write to
	 * @throws IOException
	 */
	@Override
	protected void writePixels(DataOutputStream out) throws IOException {
		for (int index : indices) {
			out.write(index);
		}
	}
}
