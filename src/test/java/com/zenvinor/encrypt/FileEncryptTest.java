/*
 * Runs FileEncrypt and FileHeader on files in a temporary folder, with a Robolectric application
 * as context. The tests cover an encrypt/decrypt round trip, plain files not being taken as
 * encrypted, a damaged checkpoint trailer being refused, and failures leaving the file as it was.
 */
package com.zenvinor.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenvinor.cipher.CRC32Cipher;
import com.zenvinor.model.Model;
import com.zenvinor.utils.DataOp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileEncryptTest {

	private static final byte[] KEY = "0123456789abcdef".getBytes();

	@Rule
	public TemporaryFolder Folder = new TemporaryFolder();
	private Context ctx;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		CRC32Cipher.InitializeCRCTable();
	}

	private String write(String Name, byte[] Data) throws Exception {
		File f = new File(Folder.getRoot(), Name);
		Files.write(f.toPath(), Data);
		return f.getPath();
	}

	private static byte[] random(int Size) {
		byte[] Data = new byte[Size];
		// Seeding with Size gives each size the same bytes on every run, so a failing case can be
		// repeated.
		new Random(Size).nextBytes(Data);
		return Data;
	}

	// 70000 bytes take two 64 KB blocks and the checkpoint at its first place; 400000 take seven,
	// and the checkpoint moves up to the next 8 KB step.
	@Test
	public void encryptsInPlaceAndDecryptsToTheRenamedFile() throws Exception {
		for (int Size : new int[] {70000, 400000}) {
			byte[] Plain = random(Size);
			String Name = write("plain" + Size + ".bin", Plain);

			assertTrue(new FileEncrypt(Name, ctx).EncryptFile(true, KEY, 16));
			byte[] Cipher = Files.readAllBytes(new File(Name).toPath());
			// The encrypted file is rounded up to whole 4096-byte units, and its first Size bytes
			// must differ from the plain data.
			assertEquals(0, Cipher.length % 4096);
			assertFalse(Arrays.equals(Plain, Arrays.copyOf(Cipher, Size)));

			FileEncrypt Encrypted = new FileEncrypt(Name, ctx);
			assertTrue(Encrypted.IsEncrptFile());
			Encrypted.EncryptFile(false, KEY, 16);
			// Decryption leaves Name alone and writes the plain copy to Model.RTRenameFile(Name),
			// so that copy is what is compared.
			assertArrayEquals(Plain, Files.readAllBytes(new File(Model.RTRenameFile(Name)).toPath()));
			assertFalse(new File(Name + ".Flag").exists());
		}
	}

	@Test
	public void plainFilesAreNotEncrypted() throws Exception {
		assertFalse(new FileEncrypt(write("short.txt", random(100)), ctx).IsEncrptFile());
		assertFalse(new FileEncrypt(write("block.bin", random(4096)), ctx).IsEncrptFile());
	}

	@Test
	public void damagedTrailerIsRefused() throws Exception {
		String Name = write("damaged.bin", random(70000));
		new FileEncrypt(Name, ctx).EncryptFile(true, KEY, 16);
		byte[] Cipher = Files.readAllBytes(new File(Name).toPath());
		// The checkpoint trailer fills the file's last FILE_CHECK_POINT_SIZE bytes. The fields
		// changed below sit at 0x50 and 0x68 inside it.
		int CheckPoint = Cipher.length - FileHeader.FILE_CHECK_POINT_SIZE;
		// The undamaged buffer must decrypt. A clone is passed so that Cipher keeps its written
		// bytes for the damaged copies made below.
		assertTrue(new FileHeader().EncryptFile(false, KEY, 16, Cipher.clone(), Cipher.length));

		// A length of 100 in place of the real length is refused.
		assertFalse(new FileHeader().EncryptFile(false, KEY, 16, Cipher, 100));

		byte[] Damaged = Cipher.clone();
		// The file's total length is written into the trailer field at 0x50, which must be
		// refused.
		DataOp.longToByte(Cipher.length, Damaged, CheckPoint + 0x50);
		assertFalse(new FileHeader().EncryptFile(false, KEY, 16, Damaged, Cipher.length));

		Damaged = Cipher.clone();
		// The long at 0x50 is read as an offset into the file. Writing 1000 eight bytes past that
		// offset is refused.
		int StrDes = (int) DataOp.byteToLong(Cipher, CheckPoint + 0x50);
		DataOp.longToByte(1000, Damaged, StrDes + 8);
		assertFalse(new FileHeader().EncryptFile(false, KEY, 16, Damaged, Cipher.length));

		Damaged = Cipher.clone();
		// A huge value in the field at 0x68 is refused.
		DataOp.longToByte(0x7FFFFF00, Damaged, CheckPoint + 0x68);
		assertFalse(new FileHeader().EncryptFile(false, KEY, 16, Damaged, Cipher.length));

		// The file keeps its marker, so the app goes on to decrypt it
		Files.write(new File(Name).toPath(), Damaged);
		FileEncrypt File = new FileEncrypt(Name, ctx);
		assertTrue(File.IsEncrptFile());
		assertFalse(File.EncryptFile(false, KEY, 16));
	}

	// A file past the 5 MB buffers, and a file that can't be opened: failure, no crash, and the
	// file as it was
	@Test
	public void failuresAreReported() throws Exception {
		byte[] Plain = random(6 * 1024 * 1024);
		String Name = write("big.bin", Plain);
		assertFalse(new FileEncrypt(Name, ctx).EncryptFile(true, KEY, 16));
		assertArrayEquals(Plain, Files.readAllBytes(new File(Name).toPath()));
		assertFalse(new File(Name + ".Flag").exists());

		// The folder "none" is never created, so the file can't be opened, and both the check and
		// the encryption report false.
		FileEncrypt Missing = new FileEncrypt(new File(Folder.getRoot(), "none/plain.bin").getPath(), ctx);
		assertFalse(Missing.IsEncrptFile());
		assertFalse(Missing.EncryptFile(true, KEY, 16));
	}
}
