package com.zenvinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zenvinor.cipher.CRC32Cipher;
import com.zenvinor.encrypt.FileEncrypt;
import com.zenvinor.model.Model;
import com.zenvinor.net.IsNet;
import com.zenvinor.net.LogIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.concurrent.atomic.AtomicBoolean;

import fsp.FspServer;

/**
 * The README's example, on a Robolectric phone: logs in to the FSP stand-in in stubs/, then
 * encrypts the file given as -Dfile in place, or decrypts it beside itself when it is encrypted.
 * Run: mvn -B test -Dtest=Example -Dfile=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		String FileName = System.getProperty("file");
		Application app = RuntimeEnvironment.getApplication();
		CRC32Cipher.InitializeCRCTable();

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		System.out.println("network connected: " + new IsNet(app).IsConnect());

		FspServer Server = new FspServer();
		Server.start();
		AtomicBoolean LoggedIn = new AtomicBoolean();
		phone(app);
		Thread Login = logIn(app, LoggedIn);
		System.out.println("logged in: " + LoggedIn.get());

		if (LoggedIn.get()) {
			FileEncrypt File = new FileEncrypt(FileName, app);
			if (File.IsEncrptFile()) {
				System.out.println(File.EncryptFile(false, LogIn.cipherKey, LogIn.cipherKeyLen)
						? "decrypted " + FileName + " into " + Model.RTRenameFile(FileName)
						: "could not decrypt " + FileName);
			} else {
				System.out.println(File.EncryptFile(true, LogIn.cipherKey, LogIn.cipherKeyLen)
						? "encrypted " + FileName + " in place" : "could not encrypt " + FileName);
			}
		}

		LogIn.Next_Action = LogIn.STATE_RETURN;
		Login.join(5000);
		Server.close();
	}

	// The phone's ids
	public static ShadowTelephonyManager phone(Application app) {
		ShadowTelephonyManager tm = shadowOf(
				(TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setDeviceId("356938035643809");
		tm.setSubscriberId("460001234567890");
		tm.setLine1Number("13800138000");
		return tm;
	}

	// The app's part of the login: a receiver for LogIn's broadcast and LogIn in a thread against
	// the stand-in; waits, bounded, for the broadcast or a failed step and returns the thread.
	public static Thread logIn(Application app, AtomicBoolean LoggedIn) throws InterruptedException {
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LoggedIn.set(true);
			}
		}, new IntentFilter("SettingsActivity.handler.login.success"), Context.RECEIVER_NOT_EXPORTED);

		LogIn.FspServer = "127.0.0.1";
		LogIn.Next_Action = LogIn.STATE_INIT;
		Thread Login = new Thread(new LogIn(app, "fsp.cert"));
		Login.start();
		for (int i = 0; i < 400 && !LoggedIn.get() && LogIn.Next_Action != LogIn.STATE_IDLE; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return Login;
	}
}
