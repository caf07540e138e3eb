package com.garvirex.graphics;

import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;

import com.garvirex.graphics.entities.ColorTable;
import com.garvirex.graphics.entities.IndexedBmp;
import com.garvirex.graphics.entities.IndexedRle;
import com.garvirex.graphics.entities.Tile;
import com.garvirex.graphics.util.Helper;
import com.idrsolutions.image.png.PngCompressor;
import com.jhlabs.image.OctTreeQuantizer;
import com.jhlabs.image.Quantizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.stream.IntStream;

/**
 * Builds a WAD from a folder of PNGs. Each PNG becomes an indexed tile with its own palette, and
 * RUINA tiles are replaced by bundled resources.
 */
public class WadWriter {

	/** Value for a single ruina-file in the WAD **/
	public static final int RUINA00 = 1,
			RUINA01 = 2,
			RUINA02 = 4,
			RUINA06 = 8;

	/**
	 * Quantize a PNG with the OctTreeQuantizer. First, the colors are gathered by the quantizer.
	 * Then a second pass is done over the bitmap, looking up the appropriate color index 
	 * in the OctTree and writing that value to the indices array, so the
	 * indices match with the color table.
	 * 
	 * @param file the file to quantize
	 * @return an IndexedBMP or IndexedRLE
	 */
	private Tile quantizeWithOctTree(File file) {
		// Fallback used when PngCompressor gives no indexed image. The whole image is read into
		// int arrays first.
		PngReader pngReader = new PngReader(file); // open PNG file

		// get image info
		String filename = file.getName();
		int width = pngReader.imgInfo.cols;
		int height = pngReader.imgInfo.rows;
		// Each pixel takes this many ints in the scanline, so the inner index advances by channels
		// per pixel.
		int channels = pngReader.imgInfo.alpha ? 4 : 3;

		// pixel array (color)
		int[] bitmap = new int[height * width];

		// pixel array (alpha)
		int[] mask = new int[height * width];

		// read image row by row 
		for( int h = 0; h < height; h++ ) {
			ImageLineInt line = (ImageLineInt) pngReader.readRow(h);
			int[] scanline = line.getScanline();

			// Colors are packed with R in the low byte and B in the high byte; R=0x12, G=0x34,
			// B=0x56 gives 0x563412.
			for(int w = 0, i = 0; w < width; w++, i+=channels) {

				// get color information
				bitmap[h*width+w] =
						scanline[i]	// R
						+ (scanline[i+1]<<8) // G
						+ (scanline[i+2]<<16); // B

				// get alpha information
				if (channels == 4) {
					int alpha = scanline[i+3];
					// Alpha is reduced to three levels: 0-84 becomes 0, 85-170 becomes 127,
					// 171-255 becomes 255. quantize uses the same thresholds, and the two must
					// stay in step.
					if (alpha < 85) { // 1/3
						alpha = 0; // full transparency
					} else if (alpha > 170) { // 2/3
						alpha = 255; // no transparency
					} else {
						alpha = 127; // semi transparency
					}

					mask[h*width+w] = alpha;
				}
			}
		}

		// close and finalize PNG file
		pngReader.end();

		Quantizer quantizer = new OctTreeQuantizer(); // initialize it
		// All pixels must be added before buildColorTable so the palette covers every color looked
		// up below.
		quantizer.addPixels(bitmap, 0, bitmap.length); // let it gather information

		int[] palette = quantizer.buildColorTable(); // build the palette
		ColorTable colorTable = new ColorTable(palette); // put in proper container

		int[] indices = new int[height*width]; // map bitmap colors to indices
		for(int i = 0; i < bitmap.length; i++) {
			indices[i] = quantizer.getIndexForColor(bitmap[i]);
		}

		if(channels == 3) { // no alpha present
			return new IndexedBmp(filename, width, height, indices, colorTable); // return BMP
		} else { // has alpha
			// sum up the alpha values of all pixels
			int sum = IntStream.of(mask).sum();

			// Each mask value is at most 255, so the sum reaches width*height*255 only when every
			// pixel is opaque; a 10x10 image needs 25500.
			if(sum == width * height * 255) {
				// no transparency present, return BMP
				return new IndexedBmp(filename, width, height, indices, colorTable);
			} else {
				// some transparency present, save as RLE
				return new IndexedRle(filename, width, height, indices, mask, colorTable);
			}
		}
	}

	/**
	 * Read a PNG file, quantize it, and then store the result
	 * as a Tile object with information about its size and indices.
	 * 
	 * @param file a PNG file
	 * @return the generated tile
	 * @throws IOException 
	 */
	Tile quantize(File file) throws IOException {
		// compress PNG file
		InputStream in = new FileInputStream(file);
		// The compressed copy is held in memory only to learn whether it is indexed and to take
		// its palette and indices. Alpha is read again from the original file.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PngCompressor.compress(in, out);
		in.close(); // close file
		InputStream indexedFile = new ByteArrayInputStream(out.toByteArray());
		PngReader pngReaderIndexed = new PngReader(indexedFile);

		// if data is not in indexed format,
		// run quantizeWithOctTree method which uses OctTreeQuantizer
		if (!pngReaderIndexed.imgInfo.indexed) {
			// A non-indexed result is closed, and the image is quantized from the original file
			// instead.
			pngReaderIndexed.end();
			return quantizeWithOctTree(file);
		}

		// --- if it is in indexed format ---
		// open png
		PngReader pngReader = new PngReader(file);

		// get image size
		int width = pngReader.imgInfo.cols;
		int height = pngReader.imgInfo.rows;

		// setup image container and transparency mask
		int[] indices = new int[height * width];
		// The mask stays all zero for an RGB source; it is only read when channels is 4.
		int[] mask = new int[height*width];

		// check how many channels we have
		int channels = pngReader.imgInfo.alpha ? 4 : 3;

		// read image if it's RGBA
		if (channels == 4) {
			// Alpha comes from the original PNG and indices from the compressed copy. Both are
			// addressed by h*width+w, so the two images must have the same size.
			for( int h = 0; h < height; h++ ) {
				ImageLineInt line = (ImageLineInt) pngReader.readRow(h);
				int[] scanline = line.getScanline();

				// gather alpha pixels
				for(int w = 0, i = 0; w < width; w++, i+=channels) {
					int alpha = scanline[i+3];
					if (alpha < 85) { // 1/3
						alpha = 0; // full transparency
					} else if (alpha > 170) { // 2/3
						alpha = 255; // no transparency
					} else {
						alpha = 127; // semi transparency
					}

					mask[h*width+w] = alpha;
				}
			}
		}

		// close and finalize PNG file
		pngReader.end();

		// get color palette
		PngChunkPLTE palette = pngReaderIndexed.getMetadata().getPLTE();
		int numEntries = palette.getNentries();
		int[] pal = new int[numEntries];
		for(int i = 0; i < numEntries; i++) {
			pal[i] = palette.getEntry(i);
		}

		// put palette in proper container
		ColorTable colorTable = new ColorTable(pal, ColorTable.PixelFormat.BGR888);

		// copy bitmap to indices
		for( int h = 0; h < height; h++ ) {
			ImageLineInt line = (ImageLineInt) pngReaderIndexed.readRow(h);
			int[] scanline = line.getScanline();
			// Copies width entries per row, one index per pixel, into the flat index array.
			System.arraycopy(scanline, 0, indices, h * width, width);
		}

		// close file
		pngReaderIndexed.end();

		String filename = file.getName();

		if(channels == 3) { // no alpha present
			return new IndexedBmp(filename, width, height, indices, colorTable); // return BMP
		} else { // has alpha
			// sum up the alpha values of all pixels
			int sum = IntStream.of(mask).sum();

			if(sum == width * height * 255) {
				// no transparency present, return BMP
				return new IndexedBmp(filename, width, height, indices, colorTable);
			} else {
				// some transparency present, save as RLE
				return new IndexedRle(filename, width, height, indices, mask, colorTable);
			}
		}
	}

	/**
	 * Write a WAD file to disk. Tiles whose names start with one of the
	 * known RUINA prefixes are removed from the list and replaced by the
	 * bundled RUINA resources. The file consists of 400 zero bytes, the
	 * palette count and palettes, the tile count and the tile entries
	 * (each followed by its palette index), and finally the RUINA entries.
	 * 
	 * @param wadFilename
	 * @param tileList
	 * @throws IOException if the WAD cannot be written
	 */
	private void writeWad(String wadFilename, List<Tile> tileList) throws IOException {

		File f = new File(wadFilename);

		if (f.exists()) {
			System.out.print("File aready exists!\nDo you want to overwrite it? (Y)ES / (N)O: ");
			Scanner sc = new Scanner(System.in);
			// Only an answer starting with Y, in either case, goes on. Anything else returns
			// without writing.
			String answer = sc.next().toUpperCase();
			sc.close();
			if (answer.charAt(0) != 'Y') {
				return;
			}
		}

		FileOutputStream stream = null;
		// Each RUINA code sets its own bit (1, 2, 4, 8), so one int records which bundled
		// resources to append.
		int ruinaFlags = 0;

		try {
			// number of bitmaps
			int numTiles = tileList.size();
			int numRuinaTiles = 0;

			// collect the RUINA tiles, they are replaced by bundled resources
			List<Tile> toRemove = new ArrayList<>();

			// RUINA tiles are collected first and removed after the loop, so the list is not
			// changed while it is indexed. A name starting with "-RUINA" that matches none of the
			// four codes stays a regular tile.
			for(int i = 0 ; i < numTiles; i++) {
				Tile t = tileList.get(i);
				String name = t.getFilename();

				if (name.startsWith("-RUINA")) {
					if (name.startsWith("-RUINA00")) {
						ruinaFlags |= RUINA00;
						numRuinaTiles ++;
						toRemove.add(t);
					} else if (name.startsWith("-RUINA01")) {
						ruinaFlags |= RUINA01;
						numRuinaTiles ++;
						toRemove.add(t);
					} else if (name.startsWith("-RUINA02")) {
						ruinaFlags |= RUINA02;
						numRuinaTiles ++;
						toRemove.add(t);
					} else if (name.startsWith("-RUINA06")) {
						ruinaFlags |= RUINA06;
						numRuinaTiles ++;
						toRemove.add(t);
					}
				}
			}
			tileList.removeAll(toRemove);
			// From here on, numTiles counts only regular tiles.
			numTiles = tileList.size();

			// Palette count is one per regular tile plus one shared RUINA palette; 5 regular and 2
			// RUINA tiles give 6.
			stream = new FileOutputStream(wadFilename);

			// write 400 zero bytes
			stream.write(new byte[400]);

			// write the number of palettes (one extra for the RUINA palette)
			stream.write(Helper.intToByteArray(numTiles+(numRuinaTiles==0?0:1)));

			// write colours for each tile:
			for(int i = 0; i < numTiles; i++) {
				Tile t = tileList.get(i);
				ColorTable colorTable = t.getColorTable();
				// Each palette is written as RGB565 and followed by 13 padding bytes.
				stream.write(colorTable.toByteArray(ColorTable.PixelFormat.RGB565));

				// 13 zero bytes of padding
				stream.write(new byte[13]);
			}

			// The RUINA palette follows the tile palettes, so its index equals numTiles.
			if (numRuinaTiles != 0) {
				// if we have RUINA files, we write the special palette
				writeResource(stream, "-RUINA.PAL");
			}
			// With 5 regular and 2 RUINA tiles, this writes 7.
			stream.write(Helper.intToByteArray(numTiles+numRuinaTiles)); // number of tiles including RUINA files

			// write each tile followed by its palette index
			for(int i = 0; i < numTiles; i++) {
				Tile t = tileList.get(i);
				stream.write(t.getWadTile());
				// Tile i uses palette i because the palettes were written in the same order.
				stream.write(Helper.intToByteArray(i));
			}

			if(numRuinaTiles != 0) {
				// the RUINA tiles all use the RUINA palette, which comes after the tile palettes
				byte[] numTilesBytes = Helper.intToByteArray(numTiles);

				// RUINA resources are always appended in the order 00, 01, 02, 06, whatever the
				// file order in the folder. Each is followed by the RUINA palette index.
				if((ruinaFlags & RUINA00) == RUINA00) { // RUINA00.RLE
					writeResource(stream, "-RUINA00.RLE"); // write data to stream
					stream.write(numTilesBytes);
				}

				if((ruinaFlags & RUINA01) == RUINA01) { // RUINA01.RLE
					writeResource(stream, "-RUINA01.RLE"); // write data to stream
					stream.write(numTilesBytes);
				}

				if((ruinaFlags & RUINA02) == RUINA02) { // RUINA02.RLE
					writeResource(stream, "-RUINA02.RLE"); // write data to stream
					stream.write(numTilesBytes);
				}

				if((ruinaFlags & RUINA06) == RUINA06) { // RUINA06.RLE
					writeResource(stream, "-RUINA06.RLE"); // write data to stream
					stream.write(numTilesBytes);
				}
			}

		} catch (FileNotFoundException e) {
			throw e; // the caller reports that no WAD was written
		} catch (IOException e) {
			throw e; // the caller reports that the WAD was not written completely
		} finally {
			// Closing in finally releases the file after a write failure too; an error on close is
			// ignored.
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Write the specified RUINA resource to a stream.
	 * 
	 * @param stream the stream to write to
	 * @param resname the filename of the resource to write
	 * @throws IOException
	 */
	private void writeResource(FileOutputStream stream, String resname) throws IOException {
		// load resource
		InputStream input = getClass().getResourceAsStream("/res/" + resname);

		// copy resource to stream
		byte[] buffer = new byte[1024];
		// read may return fewer than 1024 bytes, so only len bytes are written. A value of -1
		// marks the end of the resource.
		int len = input.read(buffer);
		while (len != -1) {
			stream.write(buffer, 0, len);
			len = input.read(buffer);
		}
		input.close(); // close resource
	}

	/**
	 * Converts all PNG files in the given folder into tiles
	 * and writes them into a WAD named after the folder.
	 * 
	 * @param inputFolderName
	 * @throws IOException
	 */
	public void init(String inputFolderName) throws IOException {
		List<Tile> tileList = new ArrayList<Tile>(); // empty list

		File inputFolder = new File(inputFolderName); // open folder
		// Only the folder's own name is upper-cased, so the WAD name comes out upper case too.
		inputFolderName = new File(inputFolder.getParent(), inputFolder.getName().toUpperCase()).getPath();

		if (!inputFolder.exists()) {
			System.out.println("Error: File not found!");
			return;
		}

		File[] files = inputFolder.listFiles(); // list all files

		if(files == null) {
			// if something is wrong with the folder
			System.out.println("Error: Could not read files from folder!");
			return;
		}

		// listFiles guarantees no order, so tile order and palette indices follow whatever order
		// it returns.
		for(File f : files) { // iterate over them
			String name = f.getName().toUpperCase();

			// Matching ignores case because name is upper-cased. length > 4 excludes a file named
			// just ".PNG".
			if (name.length() > 4 && name.endsWith(".PNG")) { // convert each PNG file
				// An IOException here propagates out of init, so no WAD is written for the folder.
				Tile t = quantize(f); // Create a Tile object for our input file
				tileList.add(t);
			}
		}

		if (tileList.size() == 0) {
			System.out.println("No PNG files found!");
			return;
		}

		// remove ".files" from the end for the WAD name, if we're overwriting a WAD
		if (inputFolderName.length() > 10 && inputFolderName.endsWith(".WAD.FILES")) {
			inputFolderName = inputFolderName.substring(0, inputFolderName.length()-10);
		}

		writeWad(inputFolderName+".WAD", tileList);
	}


}
