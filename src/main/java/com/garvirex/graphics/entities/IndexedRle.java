package com.garvirex.graphics.entities;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A tile with transparency, stored as runs of pixels of one alpha level.
 */
public class IndexedRle extends Tile {

	/** alpha per pixel: 0, 127 or 255 **/
	private final int[] mask;

	/**
	 * @param filename the PNG's file name
	 * @param width width in pixels
	 * @param height height in pixels
	 * @param indices one palette index per pixel, row by row
	 * @param mask alpha per pixel: 0, 127 or 255
	 * @param colorTable the palette
	 */
	public IndexedRle(String filename, int width, int height, int[] indices, int[] mask, ColorTable colorTable) {
		super(filename, width, height, indices, colorTable);
		this.mask = mask;
	}

	/**
	 * @return "RLE"
	 */
	@Override
	public String getExtension() {
		return "RLE";
	}

	/**
	 * Write runs of up to 255 pixels of the same alpha: count, alpha and, unless the
	 * pixels are fully transparent, their indices.
	 * 
	 * @param out the stream to write to
	 * @throws IOException
	 */
	@Override
	protected void writePixels(DataOutputStream out) throws IOException {
		int start = 0;
		while (start < mask.length) {
			// extend the run while the alpha stays the same
			int end = start + 1;
			while (end < mask.length && end - start < 255 && mask[end] == mask[start]) {
				end++;
			}

			out.write(end - start);
			out.write(mask[start]);
			// transparent pixels need no colour
			if (mask[start] != 0) {
				for (int i = start; i < end; i++) {
					out.write(indices[i]);
				}
			}
			start = end;
		}
	}
}
