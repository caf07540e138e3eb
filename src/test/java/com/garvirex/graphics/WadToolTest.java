package com.garvirex.graphics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Packing, extracting and converting, through the program's own entry points.
 */
class WadToolTest {

	@TempDir
	File dir;

	/**
	 * Write a PNG: opaque pixels get colour c, pixels in the first two columns alpha,
	 * the rest of an RGBA image is opaque. With many, each pixel gets its own colour.
	 */
	private File png(String name, int size, int c, int alpha, boolean many) throws IOException {
		BufferedImage img = new BufferedImage(size, size, alpha < 255 ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int color = many ? x * 6 << 16 | y * 6 << 8 | (x + y) * 3 : (x + y) % 2 == 0 ? c : 0x102030;
				img.setRGB(x, y, (x < 2 ? alpha : 255) << 24 | color);
			}
		}
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		ImageIO.write(img, "png", file);
		return file;
	}

	/** Pack tiles/ with a small and a large opaque PNG, one with transparency and -RUINA01. */
	private File packTiles() throws IOException {
		png("tiles/small.png", 4, 0xf0e0d0, 255, false);
		png("tiles/big.png", 40, 0, 255, true);
		png("tiles/clear.png", 8, 0x3366cc, 0, false);
		png("tiles/-RUINA01.png", 4, 0xffffff, 255, false);
		new WadWriter().init(new File(dir, "tiles").getPath());
		return new File(dir, "TILES.WAD");
	}

	/** Run Main.main and return what it printed. */
	private String run(String input, String... args) throws IOException {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void packsFolderIntoWad() throws IOException {
		DataInputStream wad = new DataInputStream(new FileInputStream(packTiles()));
		byte[] zeros = new byte[400];
		wad.readFully(zeros);
		assertArrayEquals(new byte[400], zeros);

		// three tile palettes and the RUINA palette
		assertEquals(4, wad.readInt());
		wad.readFully(new byte[3 * 525]);
		byte[] ruinaPalette = new byte[525];
		wad.readFully(ruinaPalette);
		assertArrayEquals(getClass().getResourceAsStream("/res/-RUINA.PAL").readAllBytes(), ruinaPalette);

		// each tile, in folder order, followed by its palette index
		assertEquals(4, wad.readInt());
		Map<String, Integer> sizes = new HashMap<>();
		for (int t = 0; t < 3; t++) {
			byte[] name = new byte[wad.readInt()];
			wad.readFully(name);
			int width = wad.readInt();
			assertEquals(width, wad.readInt());
			sizes.put(new String(name), width);
			if (new String(name).endsWith(".RLE")) {
				for (int p = 0; p < width * width;) {
					int count = wad.readUnsignedByte();
					wad.skipBytes(wad.readUnsignedByte() == 0 ? 0 : count);
					p += count;
				}
			} else {
				wad.skipBytes(width * width);
			}
			assertEquals(t, wad.readInt());
		}
		assertEquals(Map.of("small.BMP", 4, "big.BMP", 40, "clear.RLE", 8), sizes);

		// the bundled RUINA tile with the RUINA palette
		byte[] ruina = getClass().getResourceAsStream("/res/-RUINA01.RLE").readAllBytes();
		byte[] entry = new byte[ruina.length];
		wad.readFully(entry);
		assertArrayEquals(ruina, entry);
		assertEquals(3, wad.readInt());
		assertEquals(-1, wad.read());
	}

	@Test
	void packingReportsEmptyAndMissingFoldersAndAsksBeforeOverwriting() throws IOException {
		new File(dir, "empty").mkdir();
		assertTrue(run("", new File(dir, "empty").getPath()).contains("No PNG files found!"));
		assertTrue(run("", new File(dir, "none").getPath()).contains("Error: File not found!"));

		File wad = packTiles();
		byte[] before = Files.readAllBytes(wad.toPath());
		Files.write(wad.toPath(), new byte[1]);
		assertTrue(run("N\n", new File(dir, "tiles").getPath()).contains("overwrite"));
		assertEquals(1, wad.length());
		run("y\n", new File(dir, "tiles").getPath());
		assertArrayEquals(before, Files.readAllBytes(wad.toPath()));
	}

	/** Assert that a pixel has the alpha, and the colour within the given error a channel. */
	private void assertPixel(BufferedImage img, int x, int y, int color, int alpha, int error) {
		int argb = img.getRGB(x, y);
		assertEquals(alpha, argb >>> 24);
		for (int shift = 0; alpha != 0 && shift < 24; shift += 8) {
			assertTrue(Math.abs((argb >> shift & 0xff) - (color >> shift & 0xff)) < error);
		}
	}

	@Test
	void extractsWadIntoPngs() throws IOException {
		String wad = packTiles().getPath();
		String printed = run("", wad, new File(dir, "missing.wad").getPath());
		assertTrue(printed.contains("File not found: missing.wad"));

		File files = new File(dir, "TILES.WAD.files");
		// RGB565 rounding; the large PNG is quantized to 256 colours too
		BufferedImage big = ImageIO.read(new File(files, "big.PNG"));
		assertEquals(40, big.getWidth());
		assertPixel(big, 39, 0, 234 << 16 | 117, 255, 24);
		BufferedImage small = ImageIO.read(new File(files, "small.PNG"));
		assertPixel(small, 0, 0, 0xf0e0d0, 255, 8);
		assertPixel(small, 1, 0, 0x102030, 255, 8);
		BufferedImage clear = ImageIO.read(new File(files, "clear.PNG"));
		assertEquals(8, clear.getHeight());
		assertPixel(clear, 1, 3, 0, 0, 8);
		assertPixel(clear, 2, 2, 0x3366cc, 255, 8);
		assertPixel(ImageIO.read(new File(files, "-RUINA01.PNG")), 0, 0, 0, 0, 8);
	}

	@Test
	void convertsPngsIntoBmpAndRle() throws IOException {
		png("a.png", 4, 0xf0e0d0, 255, false);
		// b.png is large enough for PngCompressor's indexed path
		png("dir/b.png", 24, 0x3366cc, 128, false);
		String printed = run("", new File(dir, "a.png").getPath(), new File(dir, "dir/b.png").getPath(), "missing.png");
		assertTrue(printed.contains("File not found: missing.png"));
		assertTrue(printed.contains("All done!"));

		// each file holds the tile's WAD entry, its palette the WAD's palette form
		DataInputStream bmp = new DataInputStream(new FileInputStream(new File(dir, "a.BMP")));
		assertEquals(5, bmp.readInt());
		assertEquals(2 * 4 + 5 + 4 * 4 + 4, new File(dir, "a.BMP").length());
		assertEquals(525, new File(dir, "a.PAL").length());
		// b.RLE starts with a run of two semi-transparent pixels
		DataInputStream rle = new DataInputStream(new FileInputStream(new File(dir, "dir/b.RLE")));
		rle.skipBytes(4 + 5 + 4 + 4);
		assertEquals(2, rle.readUnsignedByte());
		assertEquals(127, rle.readUnsignedByte());
		assertEquals(525, new File(dir, "dir/b.PAL").length());
	}
}
