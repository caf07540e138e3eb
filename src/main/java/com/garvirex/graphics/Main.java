package com.garvirex.graphics;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

/**
 * Command-line entry point. A first argument ending in ".WAD" extracts every argument, one ending
 * in ".PNG" converts every argument; anything else packs the first argument as a folder.
 */
public class Main {

	/**
	 * One scanner over System.in is shared by all prompts. Each prompt reads a single
	 * whitespace-delimited token with next().
	 */
	private static final Scanner scanner = new Scanner(System.in);

	/**
	 * Extract one or more WAD files into individual PNG files.
	 * All extracted files are stored in a directory which shares
	 * the name of the WAD it was extracted from, with ".files"
	 * appended to it.
	 * So if you extract MY_WAD.WAD, all the PNG files will be
	 * stored in a dir call MY_WAD.WAD.files which is in the same
	 * directory as the WAD file.
	 * 
	 * @param args one or more filenames of WAD files
	 */
	private static void extractWad(String[] args) {
		String currentFile = "";

		// Without arguments, exactly one file is prompted for and extracted.
		if(args.length == 0) {
			System.out.print("Please enter the filename of the WAD you want to extract.\n\n>");
			String line = scanner.next();
			args = new String[]{line};
		}

		System.out.println();

		// extract and convert all files one by one
		for(int i = 0; i < args.length; i++) {
			String filename = args[i];
			File file = new File(filename);
			currentFile = file.getName();
			String absolutePath = file.getAbsolutePath();

			// strip file name to get the path only
			String filePath = absolutePath.substring(0, absolutePath.lastIndexOf(File.separator));
			// For example, "C:\maps" and "MY.WAD" give "C:\maps\MY.WAD.files\".
			String outputDir = filePath+File.separator+currentFile+".files"+File.separator;

			// create output dir if file exists
			if(file.exists()) {
				// mkdir creates only the last directory and leaves an existing one in place, so
				// extracting again writes into the same folder.
				new File(outputDir).mkdir();
			}

			// FileNotFoundException has to be caught before IOException because it is a subclass.
			// A failing file is reported and the loop goes on with the next argument.
			// The stream is closed when the block is left, after a read error too.
			try (DataInputStream stream = new DataInputStream(new FileInputStream(file))) {

				System.out.print("Extracting "+currentFile+" ["+(i+1)+"/"+args.length+"]...");

				// extract all images from WAD
				WadReader wadReader = new WadReader(stream);
				wadReader.readWad(outputDir);

				System.out.println("done!");

			} catch (FileNotFoundException e) {
				// if the input file was not found
				System.out.println("File not found: "+currentFile);
			} catch(IOException e) {
				// any other IO exception
				System.out.println("Could not read from file: "+e.getMessage());
			}
		}
	}

	/**
	 * Pack a directory of PNG files into a WAD.
	 * The WAD filename will be the same as the directory name,
	 * but with .WAD appended to it.
	 * 
	 * @param args the directory to pack into a WAD
	 */
	private static void createWad(String[] args) {
		String currentFolder = "";

		// ask for folder name if none was provided
		if(args.length == 0) {
			System.out.print("Please enter the name of directory that contains the PNG files\n\n>");
			currentFolder = scanner.next();
		} else {
			// Only the first argument is used; any further arguments are ignored when packing.
			currentFolder = args[0]; // use the provided file name
		}

		// pack all PNGs into WAD
		WadWriter wadWriter = new WadWriter();
		try {
			wadWriter.init(currentFolder);
		} catch (IOException e) {
			System.out.println("Error creating WAD: "+e.getMessage());
		}
	}

	/**
	 * Convert one or more PNG files to palletized
	 * BMPs or RLEs. Please note that this method does not
	 * create a WAD, it just converts the PNGs individually.
	 * 
	 * @param args one or more PNG files
	 */
	private static void pngToBmp(String[] args) {
		// ask for input files if none were provided
		if(args.length == 0) {
			System.out.print("Please enter the filename of the PNG you want to convert.\n\n>");
			String line = scanner.next();
			args = new String[]{line};
		}

		System.out.println();

		// convert all files one by one
		for(int i = 0; i < args.length; i++) {
			String filename = args[i];
			File file = new File(filename);

			// Missing files are reported and skipped, and the remaining files are still converted.
			if (!file.exists()) {
				System.out.println("File not found: "+filename);
			} else {
				String currentFile = file.getName();
				System.out.print("Converting file "+currentFile+"...");
				PngToBmp.convertPng(file);
				System.out.println("done!");
			}
		}

		System.out.println("\nAll done!");
	}

	/**
	 * Entry point
	 * 
	 * @param args input file(s)
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {

		if(args.length == 0) {
			// print help if nothing was provided
			System.out.println("With this program you can do three things:");
			System.out.println("1. Create a new WAD from a folder of PNG files");
			System.out.println("2. Extract one ore more WAD files to PNG files");
			System.out.println("3. Convert one or more PNG files to palletized BMP or RLE files");
			System.out.println("Usage: WadTool <folder> | <WadFile1> [<WadFile2> ...] | <PngFile1> [<PngFile2> ...]\n");

			// ask for file or folder to process
			System.out.print("Please enter the filename of the WAD you want to extract, the folder you want to pack into a WAD or the PNG you want to convert (or type exit to close the program).\n\n>");
			String line = scanner.next();
			// "exit" in any letter case ends the program before anything is processed.
			if (line.toLowerCase().equals("exit")) {
				System.exit(0);
			}
			args = new String[] { line };
		}

		System.out.println(); // print a new line

		// check if this is a WAD file or a folder and act accordingly
		if (args[0].length() > 4 && args[0].toUpperCase().endsWith(".WAD")) {
			extractWad(args); // treat input arguments as file to be extracted/unpacked
		} else if (args[0].length() > 4 && args[0].toUpperCase().endsWith(".PNG")) {
			pngToBmp(args); // treat input arguments as PNG files to be converted
		} else {
			createWad(args); // treat input arguments as folder to be packed into WAD
		}
	}
}
