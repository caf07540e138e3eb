package com.garvirex.graphics;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;
import com.garvirex.graphics.entities.ColorTable;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a WAD as WadWriter writes it and saves each tile as a PNG.
 */
public class WadReader {

	private final DataInputStream stream;

	/**
	 * @param stream the WAD's contents
	 */
	public WadReader(DataInputStream stream) {
		this.stream = stream;
	}

	/**
	 * Read the whole WAD and write each tile as a PNG named like its entry, with ".PNG" in place
	 * of ".BMP" or ".RLE": a BMP as an RGB PNG, an RLE as an RGBA PNG.
	 * 
	 * @param outputDir the directory to write to, ending in a separator
	 * @throws IOException
	 */
	public void readWad(String outputDir) throws IOException {
		// skip the 400 zero bytes
		stream.readFully(new byte[400]);

		// read the palettes as 0xRRGGBB, each followed by 13 padding bytes
		int[][] palettes = new int[stream.readInt()][ColorTable.SIZE];
		for (int[] palette : palettes) {
			for (int i = 0; i < palette.length; i++) {
				palette[i] = rgb565ToRgb(stream.readUnsignedShort());
			}
			stream.readFully(new byte[13]);
		}

		// read each tile, then its palette index, and save it
		int numTiles = stream.readInt();
		for (int t = 0; t < numTiles; t++) {
			byte[] name = new byte[stream.readInt()];
			stream.readFully(name);
			String filename = new String(name, StandardCharsets.US_ASCII);
			int width = stream.readInt();
			int height = stream.readInt();

			// read the pixels; alpha is only kept for an RLE
			int[] indices = new int[width * height];
			int[] alpha = new int[width * height];
			boolean rle = filename.toUpperCase().endsWith(".RLE");
			if (rle) {
				// runs of count, alpha and, unless transparent, count indices
				for (int p = 0; p < indices.length;) {
					int count = stream.readUnsignedByte();
					int a = stream.readUnsignedByte();
					for (int end = p + count; p < end; p++) {
						alpha[p] = a;
						indices[p] = a == 0 ? 0 : stream.readUnsignedByte();
					}
				}
			} else {
				for (int p = 0; p < indices.length; p++) {
					indices[p] = stream.readUnsignedByte();
				}
			}
			int[] palette = palettes[stream.readInt()];

			String pngName = filename.substring(0, filename.lastIndexOf('.')) + ".PNG";
			writePng(new File(outputDir + pngName), width, height, indices, rle ? alpha : null, palette);
		}
	}

	/**
	 * Write an RGB PNG, or an RGBA PNG when there is an alpha mask.
	 * 
	 * @param file the PNG to write
	 * @param width width in pixels
	 * @param height height in pixels
	 * @param indices one palette index per pixel
	 * @param alpha alpha per pixel, or null for an opaque image
	 * @param palette colours as 0xRRGGBB
	 */
	private void writePng(File file, int width, int height, int[] indices, int[] alpha, int[] palette) {
		ImageInfo info = new ImageInfo(width, height, 8, alpha != null);
		PngWriter writer = new PngWriter(file, info, true);

		// fill and write one row at a time
		for (int h = 0; h < height; h++) {
			ImageLineInt line = new ImageLineInt(info);
			int[] scanline = line.getScanline();
			for (int w = 0, i = 0; w < width; w++, i += info.channels) {
				int color = palette[indices[h * width + w]];
				scanline[i] = color >> 16 & 0xff; // R
				scanline[i + 1] = color >> 8 & 0xff; // G
				scanline[i + 2] = color & 0xff; // B
				if (alpha != null) {
					scanline[i + 3] = alpha[h * width + w];
				}
			}
			writer.writeRow(line);
		}
		writer.end();
	}

	/**
	 * Widen an RGB565 colour to 8 bits a channel.
	 * 
	 * @param c the RGB565 colour
	 * @return the colour as 0xRRGGBB
	 */
	private static int rgb565ToRgb(int c) {
		int r = c >> 11 & 0x1f, g = c >> 5 & 0x3f, b = c & 0x1f;
		// repeat the top bits in the new low bits, so full intensity stays 255
		return (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
	}
}
