/*
 * Converts between byte arrays and standard Base64 text: 'A'–'Z', 'a'–'z', '0'–'9', '+' and '/',
 * with '=' padding. The static block fills lookup tables at class load, and both directions use
 * them. encode walks the input in 3-byte blocks; decode walks 4-character groups after
 * stripWhitespace compacts the input. Null input gives null.
 */
package com.zenmenix.weekly.utils;

/**
 * Base64 encoding and decoding; whitespace is ignored when decoding.
 */
public final class Base64Utils {

	private static final int BITS_PER_BYTE = 8;
	private static final int BITS_PER_BLOCK = 3 * BITS_PER_BYTE;
	private static final int BITS_PER_SHORT = 2 * BITS_PER_BYTE;
	private static final int NIBBLE_BITS = 4;
	/**
	 * As an int this is 0xFFFFFF80, so d & SIGN_BIT_MASK is zero only for bytes 0..127. The result
	 * picks which shift branch clears the sign-extension bits.
	 */
	private static final int SIGN_BIT_MASK = -128;

	private static final int ENCODE_TABLE_SIZE = 64;
	private static char[] ENCODE_TABLE;

	private static final int DECODE_TABLE_SIZE = 128;
	/**
	 * Maps an ASCII code to its 6-bit value, or to -1 for any character outside the alphabet,
	 * including '='.
	 */
	private static byte[] DECODE_TABLE;
	private static char PAD_CHAR = '=';

	private static boolean isWhitespace(char c) {
		return c == ' ' || c == '\r' || c == '\n' || c == '\t';
	}

	private static boolean isPad(char ch) {
		return ch == PAD_CHAR;
	}

	private static boolean isBase64Char(char ch) {
		return ch < DECODE_TABLE_SIZE && DECODE_TABLE[ch] != -1;
	}

	/**
	 * 字节数组转字符串编码.
	 */
	public static String encode(byte[] src) {
		String dst = null;

		if (src == null) {
			dst = null;
		} else {
			int totalBits = src.length * BITS_PER_BYTE;
			if (totalBits == 0) {
				dst = "";
			} else {
				int extraBits = totalBits % BITS_PER_BLOCK;
				int numBlocks = totalBits / BITS_PER_BLOCK;

				// Output is four characters per started 3-byte block. For example, 4 bytes give 32
				// bits, which is one full block plus 8 extra bits, so 8 characters.
				char[] ch = new char[(extraBits != 0 ? numBlocks + 1 : numBlocks) * 4];
				int srcCount = 0;
				int chCount = 0;
				int d1, d2, d3;

				for (int i = 0; i < numBlocks; i++) {
					d1 = src[srcCount++];
					d2 = src[srcCount++];
					d3 = src[srcCount++];

					// use bitwise and to compute bParts
					byte bPart1 = (byte) (d1 & 0x03);
					byte bPart2 = (byte) (d2 & 0x0F);
					byte bPart3 = (byte) (d3 & 0x3F);

					// right-shift and clear the sign-extended bits
					byte bPart0 = (byte) (d1 & SIGN_BIT_MASK) == 0 ? (byte) (d1 >> 2)
							: (byte) ((d1 >> 2) ^ 0xC0);

					// For a negative byte the arithmetic shift fills the top bits with ones. XOR
					// with 0xF0 clears them so the value stays in 0..15; for example, -1 gives 15.
					byte bPart1a = (byte) (d2 & SIGN_BIT_MASK) == 0 ? (byte) (d2 >> 4)
							: (byte) ((d2 >> 4) ^ 0xF0);

					byte bPart2a = (byte) (d3 & SIGN_BIT_MASK) == 0 ? (byte) (d3 >> 6)
							: (byte) ((d3 >> 6) ^ 0xFC);

					// For "Man" (77, 97, 110): bPart0 = 19 gives 'T'; (1 << 4) | 6 = 22 gives 'W';
					// (1 << 2) | 1 = 5 gives 'F'; 110 & 0x3F = 46 gives 'u'. The result is "TWFu".
					ch[chCount++] = ENCODE_TABLE[bPart0];
					ch[chCount++] = ENCODE_TABLE[(bPart1a | (bPart1 << 4))];
					ch[chCount++] = ENCODE_TABLE[(bPart2a | (bPart2 << 2))];
					ch[chCount++] = ENCODE_TABLE[bPart3];
				}

				// A single leftover byte gives two characters and two pads. The byte 77 yields 'T'
				// and 1 << 4 = 16, which is 'Q', so "TQ==".
				if (extraBits == BITS_PER_BYTE) {
					d1 = src[srcCount++];

					byte bPart1 = (byte) (d1 & 0x03);
					byte bPart0 = (byte) (d1 & SIGN_BIT_MASK) == 0 ? (byte) (d1 >> 2)
							: (byte) ((d1 >> 2) ^ 0xC0);

					ch[chCount++] = ENCODE_TABLE[bPart0];
					ch[chCount++] = ENCODE_TABLE[bPart1 << 4];
					ch[chCount++] = PAD_CHAR;
					ch[chCount++] = PAD_CHAR;
				} else if (extraBits == BITS_PER_SHORT) {
					d1 = src[srcCount++];
					d2 = src[srcCount++];

					byte bPart1 = (byte) (d1 & 0x03);
					byte bPart2 = (byte) (d2 & 0x0F);

					byte bPart0 = (byte) (d1 & SIGN_BIT_MASK) == 0 ? (byte) (d1 >> 2)
							: (byte) ((d1 >> 2) ^ 0xC0);

					byte bPart1a = (byte) (d2 & SIGN_BIT_MASK) == 0 ? (byte) (d2 >> 4)
							: (byte) ((d2 >> 4) ^ 0xF0);

					ch[chCount++] = ENCODE_TABLE[bPart0];
					ch[chCount++] = ENCODE_TABLE[(bPart1a | (bPart1 << 4))];
					ch[chCount++] = ENCODE_TABLE[(bPart2 << 2)];
					ch[chCount++] = PAD_CHAR;
				}

				dst = new String(ch);
			}

		}

		return dst;
	}

	public static byte[] decode(String ch) {
		byte[] dst = null;

		if (ch != null) {
			char[] base64 = ch.toCharArray();
			int len = stripWhitespace(base64);

			// The length is counted after whitespace removal, and any count that is not a multiple
			// of four, such as 5, returns null.
			if (len % 4 != 0) {
				return null; // should be divisible by four
			}

			int numberQuadruple = (len / 4);
			if (numberQuadruple == 0) {
				dst = new byte[0];
			} else {
				byte d1, d2, d3, d4;
				char ch1, ch2, ch3, ch4;

				int lastBlock = numberQuadruple - 1;
				dst = new byte[numberQuadruple * 3];
				int srcCount = 0;
				int dstCount = 0;
				for (int i = 0; i < numberQuadruple - 1; i++) {
					ch1 = base64[srcCount++];
					ch2 = base64[srcCount++];
					ch3 = base64[srcCount++];
					ch4 = base64[srcCount++];

					if (!isBase64Char(ch1) || !isBase64Char(ch2)
							|| !isBase64Char(ch3) || !isBase64Char(ch4)) {
						return null; // illegal character
					}

					d1 = DECODE_TABLE[ch1];
					d2 = DECODE_TABLE[ch2];
					d3 = DECODE_TABLE[ch3];
					d4 = DECODE_TABLE[ch4];

					// Each group of four 6-bit values rebuilds 24 bits. The byte casts drop any
					// bits shifted above bit 7.
					dst[dstCount++] = (byte) (d1 << 2 | d2 >> 4);
					dst[dstCount++] = (byte) (((d2 & 0xf) << 4) | ((d3 >> 2) & 0xf));
					dst[dstCount++] = (byte) (d3 << 6 | d4);
				}

				// handle final quadruple

				ch1 = base64[srcCount++];
				ch2 = base64[srcCount++];

				if (!isBase64Char(ch1)) {
					return null; // illegal character
				}

				if (!isBase64Char(ch2)) {
					return null; // illegal character
				}

				d1 = DECODE_TABLE[ch1];
				d2 = DECODE_TABLE[ch2];

				ch3 = base64[srcCount++];
				ch4 = base64[srcCount++];

				// The last group must be one of three forms: four alphabet characters, two
				// characters followed by two pads, or three characters followed by one pad. Any
				// other mix returns null.
				if (isBase64Char(ch3) && isBase64Char(ch4)) {
					d3 = DECODE_TABLE[ch3];
					d4 = DECODE_TABLE[ch4];

					dst[dstCount++] = (byte) (d1 << 2 | d2 >> 4);
					dst[dstCount++] = (byte) (((d2 & 0xf) << 4) | ((d3 >> 2) & 0xf));
					dst[dstCount++] = (byte) (d3 << 6 | d4);
				} else if (isPad(ch3) && isPad(ch4)) {
					// With "==" only 8 bits are real, so the low 4 bits of d2 must be zero. For
					// example, "TQ==" gives 19 << 2 | 16 >> 4 = 77.
					if ((d2 & 0xf) != 0) {
						return null; // last 4 bits should be zero
					}
					byte[] lastDst = new byte[lastBlock * 3 + 1];
					System.arraycopy(dst, 0, lastDst, 0, lastBlock * 3);
					lastDst[dstCount] = (byte) (d1 << 2 | d2 >> 4);
					dst = lastDst;
				} else if (!isPad(ch3) && isPad(ch4)) {
					d3 = DECODE_TABLE[ch3];
					// With one pad 16 bits are real, so the low 2 bits of d3 must be zero.
					if ((d3 & 0x3) != 0) {
						return null; // last 2 bits should be zero
					}
					byte[] lastDst = new byte[lastBlock * 3 + 2];
					System.arraycopy(dst, 0, lastDst, 0, lastBlock * 3);
					lastDst[dstCount++] = (byte) (d1 << 2 | d2 >> 4);
					lastDst[dstCount] = (byte) (((d2 & 0xf) << 4) | ((d3 >> 2) & 0xf));
					dst = lastDst;
				} else {
					return null; // problem with pad
				}

			}
		}

		return dst;
	}

	static {
		DECODE_TABLE = new byte[DECODE_TABLE_SIZE];
		ENCODE_TABLE = new char[ENCODE_TABLE_SIZE];

		// Filling every slot with -1 first marks each code outside the alphabet as invalid. The
		// letters, digits, '+' and '/' then overwrite their own slots.
		for (int i = 0; i < DECODE_TABLE_SIZE; i++)
			DECODE_TABLE[i] = (byte) -1;
		for (int i = 'Z'; i >= 'A'; i--)
			DECODE_TABLE[i] = (byte) (i - 'A');
		for (int i = 'z'; i >= 'a'; i--)
			DECODE_TABLE[i] = (byte) (i - 'a' + 26);
		for (int i = '9'; i >= '0'; i--)
			DECODE_TABLE[i] = (byte) (i - '0' + 52);
		DECODE_TABLE['+'] = 62;
		DECODE_TABLE['/'] = 63;

		for (int i = 0; i <= 25; i++)
			ENCODE_TABLE[i] = (char) ('A' + i);
		for (int i = 0, j = 26; i <= 25; i++, j++)
			ENCODE_TABLE[j] = (char) ('a' + i);
		for (int i = 0, j = 52; i <= 9; i++, j++)
			ENCODE_TABLE[j] = (char) ('0' + i);
		ENCODE_TABLE[62] = '+';
		ENCODE_TABLE[63] = '/';
	}

	private static int stripWhitespace(char[] data) {
		int bytesCopied = 0;
		if (data != null) {
			int length = data.length;
			for (int i = 0; i < length; i++) {
				char c = data[i];
				if (!isWhitespace(c)) {
					// Compacts the array in place. Entries after the returned count keep stale
					// characters and are never read.
					data[bytesCopied++] = c;
				}
			}
		}
		return bytesCopied;
	}
}
