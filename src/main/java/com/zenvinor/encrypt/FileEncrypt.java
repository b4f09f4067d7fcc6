/*
 * Encrypts or decrypts one file with AES through a FileHeader, writing the result to a second path
 * from Model.RTRenameFile. The constructor opens both files, creates a ".Flag" file beside the
 * original and records the size. EncryptFile works entirely in memory and closes both streams, so
 * an instance serves one call, and IsEncrptFile must run before it. The ".Flag" file is deleted
 * when EncryptFile returns, on success or failure.
 */
package com.zenvinor.encrypt;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zenvinor.cipher.AESCipher;
import com.zenvinor.model.Model;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FileEncrypt {

	private final static String TAG = "RtFileEncrypt";
	private int FileSize;
	private byte[] CipherKey;
	private int CipherKeyLen;
	private String FileName, newName;
	private Context context;
	private boolean bEncrypt;
	private RandomAccessFile eIOStream;
	private RandomAccessFile dIOStream;
	private File SyncFile;

	/**
	 * Failures are only logged, leaving fields null; EncryptFile then fails inside its try and
	 * returns false.
	 */
	public FileEncrypt(String szFileName, Context Ctx) {
		FileName = szFileName;
		context = Ctx;
		try {
			eIOStream = new RandomAccessFile(FileName, "rw");
			newName = Model.RTRenameFile(FileName);
			dIOStream = new RandomAccessFile(newName, "rw");
			SyncFile = new File(FileName + ".Flag");
			SyncFile.createNewFile();

			FileSize = (int) eIOStream.length();

		} catch (Exception e) {
			Log.e(TAG, "加密文件失败" + e.toString());
		}
	}

	public boolean EncryptFile(boolean bencrypt, byte[] cipherKey,
			int cipherKeyLen) {

		bEncrypt = bencrypt;
		CipherKey = cipherKey;
		CipherKeyLen = cipherKeyLen;
		boolean Ret = true;

		try {

			byte[] iBuf = new byte[1024 * 1024 * 5];
			byte[] oBuf = new byte[1024 * 1024 * 5];

			AESCipher Aes = new AESCipher(CipherKey, CipherKeyLen);

			FileHeader Header = new FileHeader();
			eIOStream.seek(0);
			eIOStream.read(iBuf, 0, FileSize);

			if (bEncrypt) {

				int Size = FileSize;

				// Round up to a multiple of 64 KB
				if (Size % FileHeader.FILE_BLOCK_SIZE != 0) {
					// For a power-of-two block size B, a FileSize of B+1 becomes 2B+1 here and is
					// masked down to 2B.
					Size += FileHeader.FILE_BLOCK_SIZE;
					Size &= ~(FileHeader.FILE_BLOCK_SIZE - 1);
				}
				Aes.RijndaelEncrypt(iBuf, oBuf, Size);

				// DataFileSize, read after this call, sets how many bytes of oBuf are written out.
				Header.EncryptFile(true, CipherKey, CipherKeyLen, oBuf,
						FileSize);

				eIOStream.close();
				dIOStream.setLength(0);
				dIOStream.write(oBuf, 0, Header.DataFileSize);
				dIOStream.close();

			} else {
				if (!Header.EncryptFile(false, CipherKey, CipherKeyLen, iBuf,
						FileSize) || Header.GetDataMiWen(oBuf) < 0) {
					throw new IOException("无效的加密文件");
				}
				Aes.RijndaelDecrypt(oBuf, iBuf, Header.DataSizeMiWen);

				eIOStream.close();
				dIOStream.setLength(0);
				dIOStream.write(iBuf, 0, Header.DataSizeMingWen);
				dIOStream.close();
			}

			// Only encryption replaces the original, deleting it and renaming the output onto its
			// path. Failures here show a toast yet still return true.
			if (bEncrypt) {
				File originalFile = new File(FileName);

				if (originalFile.delete() == false) {
					Toast.makeText(context, "删除原文件失败:" + FileName,
							Toast.LENGTH_SHORT).show();
					Log.e(TAG, "删除文件失败" + FileName);
				}
				File encryptedFile = new File(newName);

				if (encryptedFile.renameTo(originalFile) != true) {
					Log.e(TAG, "改名失败" + FileName);

					Toast.makeText(context, "改名文件失败:" + FileName,
							Toast.LENGTH_SHORT).show();
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "加密文件失败" + e.toString());
			Toast.makeText(context, "加解密文件异常:" + e.toString(),
					Toast.LENGTH_SHORT).show();
			Ret = false;
			try {
				if (null != eIOStream) {
					eIOStream.close();
				}
				if (null != dIOStream) {
					dIOStream.close();
				}
			} catch (IOException ce) {
				Log.e(TAG, "关闭文件失败" + ce.toString());
			}
		}
		if (null != SyncFile) {
			SyncFile.delete();
		}
		return Ret;
	}

	public boolean IsEncrptFile()
	{
		byte[] FileFlag = new byte[8];
		
		// An empty file passes this test, but seeking to a negative offset throws, so the zeroed
		// FileFlag fails the comparison.
		if(null == eIOStream || FileSize % FileHeader.FILE_CHECK_POINT_SIZE!=0)
		{
			return false;
		}
		
		try {
			
			eIOStream.seek(FileSize - FileHeader.FILE_CHECK_POINT_SIZE);
			eIOStream.read(FileFlag, 0, 8);
		} catch (IOException e) {
			Log.e(TAG, "读取文件头失败:" + e.toString());
		}
		
		

		if (Arrays.equals(FileFlag, "rtFsEncR".getBytes())) {
			return true;
		}
		return false;

	}

}
