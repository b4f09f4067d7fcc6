/*
 * Each public method passes a fixed width (2, 4 or 8 bytes) to one of two private loops. Those
 * loops hold all the byte logic.
 */
package com.zenvinor.utils;

/**
 * Little-endian reads and writes of integers at an offset in a byte array.
 */
public class DataOp {

	public static void intToByte(int Value, byte[] Data, int Offset) {
		longToByte(Value, Data, Offset, 4);
	}

	public static void longToByte(long Value, byte[] Data, int Offset) {
		longToByte(Value, Data, Offset, 8);
	}

	public static short byteToShort(byte[] Data, int Offset) {
		return (short) byteToLong(Data, Offset, 2);
	}

	public static int byteToInt(byte[] Data, int Offset) {
		return (int) byteToLong(Data, Offset, 4);
	}

	public static long byteToLong(byte[] Data, int Offset) {
		return byteToLong(Data, Offset, 8);
	}

	private static void longToByte(long Value, byte[] Data, int Offset, int Len) {
		for (int i = 0; i < Len; i++) {
			Data[Offset + i] = (byte) (Value >> (8 * i));
		}
	}

	private static long byteToLong(byte[] Data, int Offset, int Len) {
		long Value = 0;
		for (int i = 0; i < Len; i++) {
			// The 0xFFL mask stops sign extension, so byte 0xFF adds 255, not -1. For example,
			// bytes 01 02 give 0x0201, and in byteToShort the bytes FF FF give 0xFFFF, which the
			// cast turns into -1.
			Value |= (Data[Offset + i] & 0xFFL) << (8 * i);
		}
		return Value;
	}
}
