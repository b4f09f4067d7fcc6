package com.zenvinor.cipher;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode without padding, keyed with the first KeyLen bytes of Key. Lengths are
 * multiples of the 16-byte AES block.
 */
public class AESCipher {

	private SecretKeySpec Key;

	public AESCipher(byte[] key, int keyLen) {
		Key = new SecretKeySpec(key, 0, keyLen, "AES");
	}

	public int RijndaelEncrypt(byte[] In, byte[] Out, int Len) throws GeneralSecurityException {
		return Rijndael(Cipher.ENCRYPT_MODE, In, Out, Len);
	}

	public int RijndaelDecrypt(byte[] In, byte[] Out, int Len) throws GeneralSecurityException {
		return Rijndael(Cipher.DECRYPT_MODE, In, Out, Len);
	}

	private int Rijndael(int Mode, byte[] In, byte[] Out, int Len) throws GeneralSecurityException {
		Cipher Aes = Cipher.getInstance("AES/ECB/NoPadding");
		Aes.init(Mode, Key);
		return Aes.doFinal(In, 0, Len, Out, 0);
	}
}
