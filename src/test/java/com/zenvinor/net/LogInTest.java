package com.zenvinor.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zenvinor.Example;
import com.zenvinor.cipher.Md5Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import fsp.FspServer;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {

	// The phone's ids come from Example.logIn, as the app sets them
	@Test
	public void bindsAndStoresCertificateAndFileKey() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FspServer Server = new FspServer();
		Server.start();
		try {
			AtomicBoolean LoggedIn = new AtomicBoolean();
			Thread Login = Example.logIn(app, LoggedIn);
			assertTrue(LoggedIn.get());
			assertEquals(LogIn.STATE_CONNECTED, LogIn.Next_Action);

			String Cert = new String(Files.readAllBytes(app.getFileStreamPath("fsp.cert").toPath()));
			assertTrue(Cert, Cert.contains("imsi: 460001234567890\nnumber: 13800138000"));
			byte[] PhoneId = Arrays.copyOf("356938035643809".getBytes(), 16);
			assertEquals(16, LogIn.cipherKeyLen);
			assertArrayEquals(FspServer.FileKey(Md5Cipher.getMD5Byte(PhoneId)),
					Arrays.copyOf(LogIn.cipherKey, 16));

			LogIn.Next_Action = LogIn.STATE_RETURN;
			Login.join(5000);
			assertFalse(Login.isAlive());
		} finally {
			Server.close();
		}
	}
}
