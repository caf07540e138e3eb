package com.garvirex.graphics.util;

import java.nio.ByteBuffer;

/**
 * Byte helpers for writing WAD files.
 */
public class Helper {

	/**
	 * Convert an int to its 4 bytes, most significant first, so that
	 * DataInputStream.readInt() reads it back.
	 * 
	 * @param value the int to convert
	 * @return the 4 bytes, big-endian
	 */
	public static byte[] intToByteArray(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}
}
