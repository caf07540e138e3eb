package com.garvirex.graphics;

import com.garvirex.graphics.entities.ColorTable;
import com.garvirex.graphics.entities.Tile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Converts single PNG files into palletized BMP or RLE files, without a WAD.
 */
public class PngToBmp {

	/**
	 * Quantize a PNG as the WAD packer does and write NAME.BMP or NAME.RLE (the tile's WAD entry)
	 * and NAME.PAL (its palette as the WAD holds it) beside it. A failure is reported on one line.
	 * 
	 * @param file the PNG file
	 */
	public static void convertPng(File file) {
		try {
			Tile tile = new WadWriter().quantize(file);

			// NAME is the PNG's path without its extension
			String path = file.getPath();
			String name = path.substring(0, path.length() - 4);

			// write the tile
			try (FileOutputStream out = new FileOutputStream(name + "." + tile.getExtension())) {
				out.write(tile.getWadTile());
			}

			// write the palette followed by 13 zero bytes
			try (FileOutputStream out = new FileOutputStream(name + ".PAL")) {
				out.write(tile.getColorTable().toByteArray(ColorTable.PixelFormat.RGB565));
				out.write(new byte[13]);
			}
		} catch (IOException e) {
			System.out.println("Could not convert " + file.getName() + ": " + e.getMessage());
		}
	}
}
