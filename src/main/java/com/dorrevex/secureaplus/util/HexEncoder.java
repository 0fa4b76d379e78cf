/*
 * Converts one byte to two uppercase hex characters, high nibble first; e.g. -1 becomes 255 and
 * then "FF", and 10 becomes "0A".
 */
package com.dorrevex.secureaplus.util;

class HexEncoder {

	private char highNibble;
	private char lowNibble;

	String toHex(byte b)
	{
		int value = b;
		if (b < 0) {
			value = 256 + b;
		}

		lowNibble = 0;
		highNibble = 0;
		int upper = (value >> 4) & 0x0F;
		if (upper > 9) {
			upper += 65;
			upper -= 10;
		} else {
			upper += 48;
		}
		highNibble = (char) upper;
		int lower = value & 0x0F;
		if (lower > 9) {
			lower += 65;
			lower -= 10;
		} else {
			lower += 48;
		}
		lowNibble = (char) lower;

		return Character.toString(highNibble) + Character.toString(lowNibble);
	}

}
