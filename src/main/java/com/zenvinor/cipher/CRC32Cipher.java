/*
 * Computes a table-driven CRC-32 over polynomial 0x04c11db7, storing each table entry byte-swapped
 * and reading input four bytes at a time. InitializeCRCTable must fill the shared static table
 * before CRC32 runs, or every lookup yields zero.
 */
package com.zenvinor.cipher;

import com.zenvinor.utils.DataOp;

public class CRC32Cipher {

	// Reverses the byte order of a 32-bit value
	private static int ByteSwap4(int Data) {
		// Swaps the bytes inside each 16-bit half, then exchanges the halves: 0x11223344 becomes
		// 0x22114433, then 0x44332211.
		return (((Data & 0xff00ff) << 8) | (((Data & 0xff00ff00) >> 8) & 0x00ffffff)) << 16 |
				(((((Data & 0xff00ff) << 8) | (((Data & 0xff00ff00) >> 8) & 0x00ffffff)) >> 16) & 0xffff)
				;

	}

	private static int[] CRCTable = new int[256];

	public static void InitializeCRCTable() {
		int i;

		for (i = 0; i < 256; i++) {
			int crc = i << 24;
			int j = 0;
			for (; j < 8; j++) {
				if ((crc & 0x80000000) != 0)
					crc = (crc << 1) ^ 0x04c11db7;
				else
					crc <<= 1;
			}
			CRCTable[i] = ByteSwap4(crc);
		}
	}

	public static int CRC32(byte[] Data, int Offset, int Length) {
		int p = 0, e = Length;
		// The first word seeds the register inverted, so with Length 4 the loop never runs and the
		// result is that word itself.
		int result = ~DataOp.byteToInt(Data, Offset + p);
		p += 4;
		for (; p < e; p += 4) {
			result = CRCTable[result & 0xff] ^ ((result >> 8) & 0x00ffffff);
			result = CRCTable[result & 0xff] ^ ((result >> 8) & 0x00ffffff);
			result = CRCTable[result & 0xff] ^ ((result >> 8) & 0x00ffffff);
			result = CRCTable[result & 0xff] ^ ((result >> 8) & 0x00ffffff);
			result ^= DataOp.byteToInt(Data, Offset + p);
		}
		return ~result;
	}
}
