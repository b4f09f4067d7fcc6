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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import fsp.FspServer;

@RunWith(RobolectricTestRunner.class)
public class LogInTest {

	// The phone's ids come from Example.phone, as the app sets them
	@Test
	public void bindsAndStoresCertificateAndFileKey() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Example.phone(app);
		FspServer Server = new FspServer();
		Server.start();
		try {
			for (int Login = 0; Login < 2; Login++) {
				logInAndReturn(app, true);
			}

			// A second login with the same file name leaves one certificate in it
			String Cert = new String(Files.readAllBytes(app.getFileStreamPath("fsp.cert").toPath()));
			assertTrue(Cert, Cert.contains("imsi: 460001234567890\nnumber: 13800138000"));
			assertEquals(Cert, Cert.indexOf("FSP certificate"), Cert.lastIndexOf("FSP certificate"));
			byte[] PhoneId = Arrays.copyOf("356938035643809".getBytes(), 16);
			assertEquals(16, LogIn.cipherKeyLen);
			assertArrayEquals(FspServer.FileKey(Md5Cipher.getMD5Byte(PhoneId)),
					Arrays.copyOf(LogIn.cipherKey, 16));
		} finally {
			Server.close();
		}
	}

	// The stand-in's answers reach the phone through a relay, a few bytes at a time
	@Test
	public void readsAnswersThatArriveInPieces() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Example.phone(app);
		FspServer Server = new FspServer(FspServer.PORT + 1);
		Server.start();
		try (ServerSocket Relay = new ServerSocket(FspServer.PORT, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket Phone = Relay.accept();
						Socket Fsp = new Socket(InetAddress.getLoopbackAddress(), FspServer.PORT + 1)) {
					new Thread(() -> {
						try {
							Phone.getInputStream().transferTo(Fsp.getOutputStream());
							Fsp.shutdownOutput();
						} catch (Exception e) {
							// the phone or the stand-in closed
						}
					}).start();
					InputStream In = Fsp.getInputStream();
					OutputStream Out = Phone.getOutputStream();
					byte[] Piece = new byte[100];
					for (int Len; (Len = In.read(Piece)) > 0; Thread.sleep(20)) {
						Out.write(Piece, 0, Len);
					}
				} catch (Exception e) {
					// the phone or the stand-in closed
				}
			}).start();
			logInAndReturn(app, true);
			String Cert = new String(Files.readAllBytes(app.getFileStreamPath("fsp.cert").toPath()));
			assertTrue(Cert, Cert.contains("imsi: 460001234567890\nnumber: 13800138000"));
		} finally {
			Server.close();
		}
	}

	// No server, a server that closes at once, and a phone without a SIM: no login, and LogIn
	// waits idle until it is ended
	@Test
	public void failedLoginWaitsIdle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Example.phone(app);
		logInAndReturn(app, false);

		try (ServerSocket Closing = new ServerSocket(FspServer.PORT, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					Closing.accept().close();
				} catch (Exception e) {
					// the test ended
				}
			}).start();
			logInAndReturn(app, false);
		}

		Example.phone(app).setSubscriberId(null);
		logInAndReturn(app, false);
	}

	private static void logInAndReturn(Application app, boolean Success) throws Exception {
		AtomicBoolean LoggedIn = new AtomicBoolean();
		Thread Login = Example.logIn(app, LoggedIn);
		assertEquals(Success, LoggedIn.get());
		assertEquals(Success ? LogIn.STATE_CONNECTED : LogIn.STATE_IDLE, LogIn.Next_Action);
		LogIn.Next_Action = LogIn.STATE_RETURN;
		Login.join(5000);
		assertFalse(Login.isAlive());
	}
}
