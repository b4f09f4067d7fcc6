/*
 * Builds and parses a container layout around a block-aligned data region in one byte array.
 * EncryptFile(true, …) rounds the data size up to 64 KiB blocks. It then writes, after that data,
 * the header areas, a four-slot descriptor area, extent tables that map virtual offsets to
 * physical ones, and a trailing 0x1000-byte checkpoint carrying CRC32 values. EncryptFile(false,
 * …) reads such a buffer back, starting from the checkpoint at its end, to find the data extent
 * table and both sizes, and keeps the buffer in FileByteArray. GetDataMiWen relies on the state
 * that this parsing call leaves behind, so it must run after EncryptFile(false, …) returns true.
 */
package com.zenvinor.encrypt;

import android.util.Log;

import com.zenvinor.cipher.CRC32Cipher;
import com.zenvinor.cipher.Md5Cipher;
import com.zenvinor.utils.DataOp;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class FileHeader {

	/**
	 * The checkpoint always fills the last 0x1000 bytes of the container; the parse path finds it
	 * only by subtracting this from the given size.
	 */
	public static final int FILE_CHECK_POINT_SIZE = 0x1000;//校验点
	public static final int FILE_BLOCK_SIZE = 0x10000;
	private static final String TAG = "RtFileHeader";
	/**
	 * Stored in the physical-offset field of extent entries whose data length is zero, so those
	 * virtual ranges have no bytes behind them.
	 */
	private static final long FLAG_FILE_SPARSE = 0x0100000000000010L;
	private static final int BLOCK_HEADER_SIZE_1 = 0x20;
	/**
	 * The block map gives each 64 KiB data block two entries, 0x20 and 0xFFE0 bytes, which
	 * together cover exactly 0x10000.
	 */
	private static final int BLOCK_HEADER_SIZE_2 = FILE_BLOCK_SIZE - BLOCK_HEADER_SIZE_1;
	//链总块头,虽然是定义到256*5，但实际使用没有这么多
	private static final int DESCRIPTOR_ITEM_SIZE = 0x100;
	/**
	 * Each extent entry holds a long virtual offset at +0, a long physical offset at +8, an int
	 * length at +0x10 and an int data length at +0x14.
	 */
	private static final int EXTENT_ITEM_SIZE = 24;
	/**
	 * Spare entries reserved after the data and block-map tables, so the next table starts beyond
	 * them.
	 */
	private static final int EXTENT_ADDED = 20;
	private static final int FILE_COMMON_HEADER_SIZE = 0x200;
	private static final int FILE_DT_HEADER_SIZE = 0x1000;
	private static final int COMMON_HEADER_SIZE = 0x80;

	private static final byte[] FLAG_BLOCK_HEADER = {
			0xF, 0x0, 0x3A, 0x0, 0x52, 0x0, 0x54, 0x0,
			0x4B, 0x0, 0x5F, 0x0, 0x5F, 0x0, 0x46, 0x0,
			0x53, 0x0, 0x32, 0x0, 0x5F, 0x0, 0x42, 0x0,
			0x5F, 0x0, 0x48, 0x0, 0x52, 0x0, 0x5F, 0x0,
			0x0, 0x0
	};

	private static final byte[] FLAG_FILE_HEADER = {
			0x5, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x5, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0xE, 0x0, 0x3A, 0x0, 0x52, 0x0, 0x54, 0x0,
			0x4B, 0x0, 0x5F, 0x0, 0x5F, 0x0, 0x46, 0x0,
			0x53, 0x0, 0x32, 0x0, 0x5F, 0x0, 0x46, 0x0,
			0x5F, 0x0, 0x48, 0x0, 0x52, 0x0, 0x0, 0x0
	};

	private static final byte[] FLAG_STREAM_HEADER = {
			0x6, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
			0x41, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
			0xF, 0x0, 0x3A, 0x0, 0x52, 0x0, 0x54, 0x0,
			0x4B, 0x0, 0x5F, 0x0, 0x5F, 0x0, 0x46, 0x0,
			0x53, 0x0, 0x32, 0x0, 0x5F, 0x0, 0x53, 0x0,
			0x5F, 0x0, 0x48, 0x0, 0x52, 0x0, 0x5F, 0x0,
			0x0, 0x0
	};

	private static final byte[] DsFileHeader =
			{0x46, 0x73, 0x46, 0x72, 0x1, 0x00, 0x00, 0x00,
					0x2, 0x00, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00,
					(byte) 0x8D, (byte) 0xA9, 0x5F, (byte) 0x85, (byte) 0xA5, 0x61, (byte) 0xE0, 0x11,
					(byte) 0xA1, 0x5D, (byte) 0x80, 0x6E, 0x6F, 0x6E,
					0x69, 0x63, (byte) 0xD7, 0x2B, (byte) 0xDC, 0x44, (byte) 0xCC, 0x4E,
					(byte) 0xC4, 0x41, (byte) 0x88, (byte) 0xFE, (byte) 0xB6, (byte) 0xC8,
					0x44, (byte) 0xFE, 0x5A, (byte) 0xDD
			};

	private static final byte[] DsStreamHeader =
			{0x46, 0x73, 0x53, 0x72, 0x1, 0x00, 0x00, 0x00,
					0x2, 0x00, 0x00, 0x00, (byte) 0x90, (byte) 0xE5, 0x5C, (byte) 0xE4,
					(byte) 0xAA, 0x64, (byte) 0xFF, 0x47, (byte) 0xB4, (byte) 0xF2, 0x25, 0x57,
					0x2B, (byte) 0xFE, 0x2E, (byte) 0xBC
			};

	private static final byte[] CheckPointHeader =
			{'r', 't', 'F', 's', 'E', 'n', 'c', 'R', 0x1, 0, 0x4, 0, (byte) 0xCC, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0x3, 0, 0, 0, 0x4, 0, 0, 0,
					0, 0x1, 0, 0, 0, 0, 0, 0,
			};
	/**
	 * Set only by the layout path. The MD5 of the zero-padded key is written into the Dt file
	 * header.
	 */
	private byte[] CipherKey;
	private int CipherKeyLen;
	private int FileHeadBase;
	private int ExtentBase;// Extent的地址
	private int StrDes;//流描述的位置
	private int DataExtBase;

	/**
	 * Total container length from the layout path: the checkpoint offset plus 0x1000.
	 */
	public int DataFileSize;
	private int CheckPointReg;
	private int CheckPointBase;
	private int StreamReg;

	private int StreamHeaderExtBase;
	private int StreamHeaderBase;
	/**
	 * Public results: DataSizeMingWen is the size as given, DataSizeMiWen is that size rounded up
	 * to whole 64 KiB blocks, and DataExtNum is the number of those blocks.
	 */
	public int DataSizeMingWen;
	private int ExtentReg;
	public int DataSizeMiWen;
	public int DataExtNum;
	/**
	 * Kept by the parse path and read later by GetDataMiWen, which shares this buffer.
	 */
	private byte[] FileByteArray;
	private int DataBase;
	private int DtFileHeaderBase;
	private int DmkFileHeaderBase;
	private int DtStreamHeaderBase;
	private int DmkStreamHeaderBase;
	private byte[] KeyMd5;

	/**
	 * Written into the Dt file header at +0x28, +0x2C, +0x30 and +0x34 on every layout call.
	 */
	private int GroupId = 0x0;
	private int UserId = 11;
	private int ShareFlag = 0x00;
	private int Algorithm = 0x3;

	/**
	 * With bEncrypt true, Data must already hold the payload in [0, Size) and be large enough for
	 * the rounded size plus all metadata up to DataFileSize. With bEncrypt false, Data is a
	 * finished container of length Size. Returns false only when parsing finds an offset out of
	 * bounds.
	 */
	public boolean EncryptFile(boolean bEncrypt, byte[] cipherkey, int cipherkeylen, byte[] Data,
			int Size) {
		int CrcStrOffset;
		int CrcExtOffset;
		int ExtOffset;
		int DataOffset;
		int StreamOffset;
		int StreamHeaderExtOffset;
		int BlockHeaderExtOffset;
		int FileHeadExtOffset;
		int FileHeaderDes;
		int StreamHeaderDes;
		int BlockDes;
		int i, j;

		if (bEncrypt) {
			int Offset;
			DataSizeMingWen = Size;
			if ((Size % FILE_BLOCK_SIZE) != 0) {
				// Rounds up to the next multiple of 0x10000. For example, 100000 + 65536 = 165536,
				// which masked gives 131072, or two blocks. An exact multiple skips this step
				// because adding a whole block would over-count.
				Size = (Size + FILE_BLOCK_SIZE) & ~(FILE_BLOCK_SIZE - 1);//64K*N
			}

			DataSizeMiWen = Size;

			byte[] tmp = new byte[16];
			CipherKey = cipherkey;
			CipherKeyLen = cipherkeylen;
			try {
				// The key is zero-padded to 16 bytes before hashing. A cipherkeylen above 16, or
				// beyond the length of cipherkey, makes arraycopy throw.
				System.arraycopy(CipherKey, 0, tmp, 0, CipherKeyLen);
				KeyMd5 = Md5Cipher.getMD5Byte(tmp);
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "计算 KEY MD5 失败" + e.toString());
			}

			// Headers start at the rounded size, so the data region [0, Size) is never
			// overwritten. For Size = 0x10000, the bases are Dt 0x10000, Dmk 0x11000, file header
			// 0x11200, Dmk stream 0x11400, Dt stream 0x11600, stream header 0x11800, StrDes
			// 0x12000 and ExtentBase 0x12400.
			DataExtNum = Size / FILE_BLOCK_SIZE;

			//1、文件头

			DtFileHeaderBase = Size;
			System.arraycopy("SGFH".getBytes(), 0, Data, DtFileHeaderBase, 4);//描述文件头
			DmkFileHeaderBase = DtFileHeaderBase + FILE_DT_HEADER_SIZE;
			Data[DmkFileHeaderBase] = 0x20;
			FileHeadBase = DmkFileHeaderBase + FILE_COMMON_HEADER_SIZE;
			System.arraycopy(DsFileHeader, 0, Data, FileHeadBase, DsFileHeader.length);//文件头

			//2、流头
			DmkStreamHeaderBase = FileHeadBase + FILE_COMMON_HEADER_SIZE;
			DtStreamHeaderBase = DmkStreamHeaderBase + FILE_COMMON_HEADER_SIZE;
			System.arraycopy("SGFs".getBytes(), 0, Data, DtStreamHeaderBase, 4);//描述流头
			StreamHeaderBase = DtStreamHeaderBase + FILE_COMMON_HEADER_SIZE;
			System.arraycopy(DsStreamHeader, 0, Data, StreamHeaderBase, DsStreamHeader.length);//流头

			//3、加密描述扩展
			StrDes = StreamHeaderBase + FILE_COMMON_HEADER_SIZE * 4;

			//4、开始写描述信息
			//一次扩展
			ExtentBase = StrDes + 0x400;

			// The parse path reads DataSizeMingWen back from StreamHeaderBase + 0x20.
			DataOp.longToByte(DataSizeMingWen, Data, StreamHeaderBase + 0x20);
			DataOp.longToByte(DataSizeMiWen, Data, StreamHeaderBase + 0x28);
			DataOp.longToByte(DataSizeMiWen, Data, StreamHeaderBase + 0x30);
			DataOp.intToByte(EXTENT_ITEM_SIZE, Data, StreamHeaderBase + 0x38);
			DataOp.intToByte(0, Data, StreamHeaderBase + 0x3C);

			DataOp.intToByte(GroupId, Data, DtFileHeaderBase + 0x28);
			DataOp.intToByte(UserId, Data, DtFileHeaderBase + 0x2C);
			DataOp.intToByte(ShareFlag, Data, DtFileHeaderBase + 0x30);
			DataOp.intToByte(Algorithm, Data, DtFileHeaderBase + 0x34);
			System.arraycopy(KeyMd5, 0, Data, DtFileHeaderBase + 0x4C, CipherKeyLen);

			//开始写描述

			DataOp.longToByte(0x0, Data, StrDes);
			// The data descriptor holds three longs: a table offset relative to ExtentBase (0, so
			// data extents come first), the count used, and the capacity including the spare
			// slots.
			DataOp.longToByte(DataExtNum, Data, StrDes + 0x8);
			DataOp.longToByte(DataExtNum + EXTENT_ADDED, Data, StrDes + 0x10);
			// Only this first descriptor's tail is zeroed. The whole 0x400-byte descriptor area is
			// covered by the CRC written later.
			Arrays.fill(Data, StrDes + 0x18, StrDes + DESCRIPTOR_ITEM_SIZE, (byte) 0x0);

			//以下Map表块头按照流描述分配
			//BlockHeader块

			BlockDes = StrDes + DESCRIPTOR_ITEM_SIZE;
			// The block map starts after the data table's full capacity. For one block that is 21
			// × 24 = 504. It uses two entries per block, with the same spare slots.
			BlockHeaderExtOffset =
					(DataExtNum + EXTENT_ADDED) * EXTENT_ITEM_SIZE;//第一个计算的偏移对应于流里的偏移
			DataOp.longToByte(BlockHeaderExtOffset, Data, BlockDes);
			DataOp.longToByte(DataExtNum * 2, Data, BlockDes + 0x8);
			DataOp.longToByte(DataExtNum * 2 + EXTENT_ADDED, Data, BlockDes + 0x10);//映射对应的物理块数
			System.arraycopy(FLAG_BLOCK_HEADER, 0, Data, BlockDes + 0x18, FLAG_BLOCK_HEADER.length);

			//文件头

			FileHeaderDes = StrDes + 0x200;
			// The file-header extents follow the block map's capacity: 504 + 22 × 24 = 1032 for
			// one block. Five entries are written there, which is why the stream-header table
			// starts 5 × 24 bytes later.
			FileHeadExtOffset =
					BlockHeaderExtOffset + (DataExtNum * 2 + EXTENT_ADDED) * EXTENT_ITEM_SIZE;//第一个计算的偏移对应于流里的偏移
			DataOp.longToByte(FileHeadExtOffset, Data, FileHeaderDes);
			System.arraycopy(FLAG_FILE_HEADER, 0, Data, FileHeaderDes + 0x8, FLAG_FILE_HEADER.length);

			//流头
			StreamHeaderDes = StrDes + 0x300;
			StreamHeaderExtOffset =
					FileHeadExtOffset + 5 * EXTENT_ITEM_SIZE;//第一个计算的偏移对应于流里的偏移
			DataOp.longToByte(StreamHeaderExtOffset, Data, StreamHeaderDes);
			System.arraycopy(FLAG_STREAM_HEADER, 0, Data, StreamHeaderDes + 0x8,
					FLAG_STREAM_HEADER.length);

			// Data extents map virtual to physical offsets one-to-one in 64 KiB steps, so entry i
			// points at physical offset i × 0x10000.
			StreamOffset = DataOffset = 0;

			//一、写入密文Extent 只写描述
			for (i = 0, j = ExtentBase; i < DataExtNum; i++) {
				// VirStOff 虚扇区偏移
				DataOp.longToByte(StreamOffset, Data, j);
				//PhyOff 物理偏移
				DataOp.longToByte(DataOffset, Data, j + 0x8);
				//BlockCount 扇区长度
				DataOp.intToByte(FILE_BLOCK_SIZE, Data, j + 0x10);
				//SectorCount
				DataOp.intToByte(FILE_BLOCK_SIZE, Data, j + 0x14);

				StreamOffset += FILE_BLOCK_SIZE;
				DataOffset += FILE_BLOCK_SIZE;
				j += EXTENT_ITEM_SIZE;
			}

			StreamOffset = 0;

			// Every block-map entry is sparse, so the map gets virtual ranges but no physical
			// bytes.
			j = ExtentBase + BlockHeaderExtOffset;
			//二、修改密文Map表， 即Block Map 只写了描述符
			for (i = 0; i < DataExtNum; i++) {
				DataOp.longToByte(StreamOffset, Data, j);//VirStOff 虚扇区偏移
				DataOp.longToByte(FLAG_FILE_SPARSE, Data, j + 0x8);//PhyOff 物理偏移
				DataOp.intToByte(BLOCK_HEADER_SIZE_1, Data, j + 0x10);//BlockCount  参数为BlockExt的长度
				DataOp.intToByte(0x0, Data, j + 0x14);//0 表示不足一扇区 | 第几个扇区的偏移
				StreamOffset += BLOCK_HEADER_SIZE_1;
				j += EXTENT_ITEM_SIZE;

				DataOp.longToByte(StreamOffset, Data, j);//VirStOff 虚扇区偏移
				DataOp.longToByte(FLAG_FILE_SPARSE, Data, j + 0x8);//PhyOff 物理偏移
				DataOp.intToByte(BLOCK_HEADER_SIZE_2, Data, j + 0x10);//BlockCount  参数为BlockExt的长度
				DataOp.intToByte(0x0, Data, j + 0x14);//0 表示不足一扇区 | 第几个扇区的偏移

				StreamOffset += BLOCK_HEADER_SIZE_2;
				j += EXTENT_ITEM_SIZE;
			}

			//文件头Extent SubExt 之一块扩展
			// 一、文件头 Extent block
			StreamOffset = 0;
			j = ExtentBase + FileHeadExtOffset;

			DataOp.longToByte(StreamOffset, Data, j);//VirStOff 虚扇区偏移
			DataOp.longToByte(FileHeadBase, Data, j + 0x8);//PhyOff 物理偏移
			DataOp.intToByte(COMMON_HEADER_SIZE, Data, j + 0x10);//虚扇区长度
			DataOp.intToByte(COMMON_HEADER_SIZE, Data, j + 0x14);//虚扇区实际数据长度
			StreamOffset += COMMON_HEADER_SIZE;
			j += EXTENT_ITEM_SIZE;

			DataOp.longToByte(StreamOffset, Data, j);//VirStOff 虚扇区偏移
			DataOp.longToByte(FLAG_FILE_SPARSE, Data, j + 0x8);//PhyOff 物理偏移
			DataOp.intToByte(FILE_COMMON_HEADER_SIZE * 4 - COMMON_HEADER_SIZE, Data,
					j + 0x10);//虚扇区长度
			DataOp.intToByte(0x0, Data, j + 0x14);//虚扇区实际数据长度

			StreamOffset += FILE_COMMON_HEADER_SIZE * 4 - COMMON_HEADER_SIZE;
			j += EXTENT_ITEM_SIZE;

			//二、Dmk文件头块扩展
			DataOp.longToByte(StreamOffset, Data, j);//VirStOff 虚扇区偏移
			DataOp.longToByte(DmkFileHeaderBase, Data, j + 0x8);//PhyOff 物理偏移
			DataOp.intToByte(COMMON_HEADER_SIZE, Data, j + 0x10);//虚扇区长度
			DataOp.intToByte(COMMON_HEADER_SIZE, Data, j + 0x14);//虚扇区实际数据长度
			StreamOffset += COMMON_HEADER_SIZE;
			j += EXTENT_ITEM_SIZE;

			DataOp.longToByte(StreamOffset, Data, j);//VirStOff 虚扇区偏移
			DataOp.longToByte(FLAG_FILE_SPARSE, Data, j + 0x8);//PhyOff 物理偏移
			DataOp.intToByte(FILE_COMMON_HEADER_SIZE * 2 - COMMON_HEADER_SIZE, Data,
					j + 0x10);//虚扇区长度
			DataOp.intToByte(0x0, Data, j + 0x14);//虚扇区实际数据长度

			StreamOffset += FILE_COMMON_HEADER_SIZE * 2 - COMMON_HEADER_SIZE;
			j += EXTENT_ITEM_SIZE;

			//三、文件头数据 单独的头块扩展
			DataOp.longToByte(StreamOffset, Data, j);//VirStOff 虚扇区偏移
			DataOp.longToByte(DtFileHeaderBase, Data, j + 0x8);//PhyOff 物理偏移
			DataOp.intToByte(FILE_DT_HEADER_SIZE, Data, j + 0x10);//虚扇区长度
			DataOp.intToByte(FILE_DT_HEADER_SIZE, Data, j + 0x14);//虚扇区实际数据长度

			//Stream头描述信息
			StreamOffset = 0;
			j = ExtentBase + StreamHeaderExtOffset;

			DataOp.longToByte(StreamOffset, Data, j);//VirStOff 虚扇区偏移
			DataOp.longToByte(StreamHeaderBase, Data, j + 0x8);//PhyOff 物理偏移
			DataOp.intToByte(COMMON_HEADER_SIZE, Data, j + 0x10);//虚扇区长度
			DataOp.intToByte(COMMON_HEADER_SIZE, Data, j + 0x14);//虚扇区实际数据长度
			StreamOffset += COMMON_HEADER_SIZE;
			j += EXTENT_ITEM_SIZE;

			DataOp.longToByte(StreamOffset, Data, j);//VirStOff 虚扇区偏移
			DataOp.longToByte(FLAG_FILE_SPARSE, Data, j + 0x8);//PhyOff 物理偏移
			DataOp.intToByte(FILE_COMMON_HEADER_SIZE * 4 - COMMON_HEADER_SIZE, Data, j + 0x10);
			DataOp.intToByte(0x0, Data, j + 0x14);//虚扇区实际数据长度
			StreamOffset += FILE_COMMON_HEADER_SIZE * 4 - COMMON_HEADER_SIZE;
			j += EXTENT_ITEM_SIZE;

			DataOp.longToByte(StreamOffset, Data, j);//VirStOff 虚扇区偏移
			DataOp.longToByte(DmkStreamHeaderBase, Data, j + 0x8);//PhyOff 物理偏移
			DataOp.intToByte(COMMON_HEADER_SIZE, Data, j + 0x10);//虚扇区长度
			DataOp.intToByte(COMMON_HEADER_SIZE, Data, j + 0x14);//虚扇区实际数据长度
			StreamOffset += COMMON_HEADER_SIZE;
			j += EXTENT_ITEM_SIZE;

			DataOp.longToByte(StreamOffset, Data, j);//VirStOff 虚扇区偏移
			DataOp.longToByte(FLAG_FILE_SPARSE, Data, j + 0x8);//PhyOff 物理偏移
			DataOp.intToByte(FILE_COMMON_HEADER_SIZE * 2 - COMMON_HEADER_SIZE, Data, j + 0x10);
			DataOp.intToByte(0x0, Data, j + 0x14);//虚扇区实际数据长度
			StreamOffset += FILE_COMMON_HEADER_SIZE * 2 - COMMON_HEADER_SIZE;
			j += EXTENT_ITEM_SIZE;

			DataOp.longToByte(StreamOffset, Data, j);//VirStOff 虚扇区偏移
			DataOp.longToByte(DtStreamHeaderBase, Data, j + 0x8);//PhyOff 物理偏移
			DataOp.intToByte(0x18, Data, j + 0x10);//虚扇区长度
			DataOp.intToByte(0x18, Data, j + 0x14);//虚扇区实际数据长度

			StreamOffset += 0x18;
			j += EXTENT_ITEM_SIZE;

			DataOp.longToByte(StreamOffset, Data, j);//VirStOff 虚扇区偏移
			DataOp.longToByte(FLAG_FILE_SPARSE, Data, j + 0x8);//PhyOff 物理偏移
			DataOp.intToByte(FILE_COMMON_HEADER_SIZE * 4 - 0x18, Data, j + 0x10);
			DataOp.intToByte(0x0, Data, j + 0x14);//虚扇区实际数据长度

			//校验点定位
			ExtOffset = StreamHeaderExtOffset + 65 * EXTENT_ITEM_SIZE;
			if (ExtOffset <= 0xC00) {
				ExtOffset = 0xC00;
			} else { // 需要重新计算 以校验点对齐要 0x2000
				Offset = ExtOffset - 0xC00;
				if (Offset % 0x2000 != 0) {// 8K 对齐
					Offset = (Offset + 0x2000) & ~(0x2000 - 1);
				}
				ExtOffset = Offset + 0xC00;
			}

			CheckPointBase = ExtentBase + ExtOffset;

			// For one block: 0x12400 + 0xC00 = 0x13000, so the container ends at 0x14000.
			DataFileSize = CheckPointBase + FILE_CHECK_POINT_SIZE;

			System.arraycopy(CheckPointHeader, 0, Data, CheckPointBase, CheckPointHeader.length);

			DataOp.longToByte((DataSizeMiWen * 2 + FILE_CHECK_POINT_SIZE * 3), Data,
					CheckPointBase + 0x30);//          CheckPoint, FileSize
			DataOp.longToByte(CheckPointBase, Data, CheckPointBase + 0x38);//          CheckPoint
			DataOp.longToByte(FILE_CHECK_POINT_SIZE, Data, CheckPointBase + 0x40);//          CheckPointSize
			DataOp.intToByte(0, Data, CheckPointBase + 0x48);//          CheckSum group 1 flag
			DataOp.intToByte(0, Data, CheckPointBase + 0x4C);//          CheckSum group 2 flag
			// The parse path reads StrDes from +0x50 and ExtentBase from +0x68, so these two slots
			// tie the whole layout together.
			DataOp.longToByte(StrDes, Data, CheckPointBase + 0x50);//          StrDesGro位置
			DataOp.longToByte(FILE_COMMON_HEADER_SIZE * 2, Data, CheckPointBase + 0x58);//size

			// Both CRC slots are first written as zero and filled in only after every field they
			// cover is final.
			CrcStrOffset = CheckPointBase + 0x60;
			DataOp.intToByte(0, Data, CheckPointBase + 0x64);//          Crc for Str Des
			DataOp.longToByte(ExtentBase, Data, CheckPointBase + 0x68);//          ExtDesGro位置
			DataOp.longToByte(CheckPointBase - ExtentBase, Data,
					CheckPointBase + 0x70);//size
			CrcExtOffset = CheckPointBase + 0x78;
			DataOp.intToByte(0, Data, CheckPointBase + 0x7C);//          Crc for Extent Des
			DataOp.intToByte(FILE_COMMON_HEADER_SIZE, Data, CheckPointBase + 0x80);

			// The order matters. The descriptor CRC and the extent CRC go into the checkpoint
			// first. The checkpoint CRC is computed last over its first 0xFFC bytes, which include
			// those two values, and it is stored in the final 4 bytes.
			DataOp.intToByte(CRC32Cipher.CRC32(Data, StrDes, 0x400),
					Data, CrcStrOffset);// Crc32 值
			DataOp.intToByte(CRC32Cipher.CRC32(Data, ExtentBase, CheckPointBase - ExtentBase),
					Data, CrcExtOffset);// Crc32 值
			DataOp.intToByte(CRC32Cipher.CRC32(Data, CheckPointBase, 0xFFC),
					Data, CheckPointBase + FILE_CHECK_POINT_SIZE - 4);// Crc32 值


		} else { //解密后的情况

			FileByteArray = Data;
			// Rejects a null buffer, a size too small to hold a checkpoint, and a size beyond the
			// array.
			if (Data == null || Size < FILE_CHECK_POINT_SIZE || Size > Data.length) {
				return false;
			}
			CheckPointReg = Size - FILE_CHECK_POINT_SIZE;// 校验点位于末尾4096字节
			StreamReg = CheckPointReg + 0x50;
			ExtentReg = CheckPointReg + 0x68;
			ExtentBase = (int) (DataOp.byteToLong(FileByteArray, ExtentReg) & 0xFFFFFFFF);
			StrDes = (int) (DataOp.byteToLong(FileByteArray, StreamReg));
			// 0x308 covers the descriptor area up to and including the stream descriptor's first
			// long at +0x300.
			if (!inRange(FileByteArray, StrDes, 0x308)) {
				return false;
			}

			// Descriptor offsets are relative to ExtentBase. Each derived address is
			// bounds-checked before it is dereferenced.
			int dataExtBase =
					ExtentBase + (int) (DataOp.byteToLong(FileByteArray, StrDes) & 0xFFFFFFFF);
			if (!inRange(FileByteArray, dataExtBase, 16)) {
				return false;
			}
			int dataExtNum = (int) (DataOp.byteToLong(FileByteArray, StrDes + 8) & 0xFFFFFFFF);//取大小
			// The upper bound, 32767, keeps DataExtNum × 0x10000 within int range. The last data
			// extent entry's two offset fields must lie inside the buffer.
			if (dataExtNum < 0 || dataExtNum > Integer.MAX_VALUE / FILE_BLOCK_SIZE
					|| (dataExtNum > 0 && !inRange(FileByteArray,
					dataExtBase + (long) (dataExtNum - 1) * EXTENT_ITEM_SIZE, 16))) {
				return false;
			}
			DataExtBase = dataExtBase;
			// DataBase is the physical offset of the first data block. GetDataMiWen returns it.
			DataBase = (int) (DataOp.byteToLong(FileByteArray, DataExtBase + 8) & 0xFFFFFFFF);
			DataExtNum = dataExtNum;
			DataSizeMiWen = DataExtNum * FILE_BLOCK_SIZE;

			// Follows the stream descriptor to the stream-header extent table. Its first entry's
			// physical offset locates the stream header, where the size as given was stored.
			StreamHeaderExtBase = ExtentBase + (int) (DataOp.byteToLong(FileByteArray,
					StrDes + 0x300) & 0xFFFFFFFF);//第一个计算的偏移对应于流描述的偏移
			if (!inRange(FileByteArray, StreamHeaderExtBase, 16)) {
				return false;
			}
			StreamHeaderBase = (int) (DataOp.byteToLong(FileByteArray,
					StreamHeaderExtBase + 8) & 0xFFFFFFFF);
			if (!inRange(FileByteArray, StreamHeaderBase, 0x28)) {
				return false;
			}
			DataSizeMingWen = (int) (DataOp.byteToLong(FileByteArray,
					StreamHeaderBase + 0x20) & 0xFFFFFFFF);
		}
		return true;
	}

	public int SetDataMingWen(byte[] Buffer) {
		return 0;
	}


	//64KB拷贝序列
	public int GetDataMiWen(byte[] Buffer) {
		int i;
		int Address;
		for (i = 0; i < DataExtNum; i++) {//查找扩展块地址
			if (!inRange(FileByteArray, DataExtBase + (long) i * EXTENT_ITEM_SIZE, 16)) {
				return -1;
			}
			Address = (int) (DataOp.byteToLong(FileByteArray, DataExtBase + i * EXTENT_ITEM_SIZE + 8)
					& 0xFFFFFFFF);
			if (!inRange(FileByteArray, Address, FILE_BLOCK_SIZE)
					|| !inRange(Buffer, (long) i * FILE_BLOCK_SIZE, FILE_BLOCK_SIZE)) {
				return -1;
			}
			System.arraycopy(FileByteArray, Address, Buffer, i * FILE_BLOCK_SIZE,
					FILE_BLOCK_SIZE);
		}
		return DataBase;
	}

	/**
	 * The arguments are longs so that sums such as base + i × 24 cannot wrap before the
	 * comparison. A null array counts as out of range.
	 */
	private static boolean inRange(byte[] data, long offset, long length) {
		return data != null && offset >= 0 && length >= 0 && offset + length <= data.length;
	}
}
