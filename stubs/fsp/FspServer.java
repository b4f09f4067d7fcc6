/*
 * Stand-in for the FSP bind and certificate server, which can't be had here. It serves the tests
 * and the README's example on 127.0.0.1:23457 and answers only the three requests that LogIn
 * sends, in the layout that LogIn writes and reads: bind info, bind confirm and certificate.
 */
package fsp;

import com.zenvinor.net.LogIn;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FspServer implements Runnable {

	public static final int PORT = 23457;
	private static final int HEAD_LEN = 111;
	private static final int CERT_ANSWER_LEN = 1400;
	// The stand-in's own secret: a phone's file key is derived from it and the phone's id hash,
	// so the same phone gets the same key across restarts.
	private static final byte[] SECRET = "FSP stand-in file key secret".getBytes(StandardCharsets.US_ASCII);

	private static class Phone {
		byte[] Imsi;
		byte[] Number;
		byte[] BindKey = new byte[16];
		boolean Bound;
	}

	private final ServerSocket Server;
	private final Map<String, Phone> Phones = new ConcurrentHashMap<>();
	private final SecureRandom Random = new SecureRandom();

	public FspServer() throws IOException {
		this(PORT);
	}

	public FspServer(int Port) throws IOException {
		Server = new ServerSocket();
		Server.setReuseAddress(true);
		Server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Port));
	}

	public void start() {
		Thread Accept = new Thread(this, "FspServer");
		Accept.setDaemon(true);
		Accept.start();
	}

	public void close() throws IOException {
		Server.close();
	}

	public void run() {
		while (!Server.isClosed()) {
			try {
				Socket Client = Server.accept();
				Thread Serve = new Thread(() -> serve(Client), "FspClient");
				Serve.setDaemon(true);
				Serve.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	// The 16-byte file key of the phone whose MD5 id is PhoneHash
	public static byte[] FileKey(byte[] PhoneHash) throws GeneralSecurityException {
		Mac Hmac = Mac.getInstance("HmacSHA256");
		Hmac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
		return Arrays.copyOf(Hmac.doFinal(PhoneHash), 16);
	}

	private void serve(Socket Client) {
		try (Socket s = Client) {
			DataInputStream In = new DataInputStream(s.getInputStream());
			OutputStream Out = s.getOutputStream();
			while (true) {
				// Transport layer: ".DAT" and the packet's length
				byte[] Dat = new byte[8];
				In.readFully(Dat);
				if (!Arrays.equals(Arrays.copyOf(Dat, 4), ".DAT".getBytes(StandardCharsets.US_ASCII))) {
					return;
				}
				byte[] Packet = new byte[le(Dat).getInt(4)];
				In.readFully(Packet);
				Out.write(answer(Packet));
				Out.flush();
			}
		} catch (IOException | GeneralSecurityException e) {
			// The phone closed the connection or sent what the stand-in can't read
		}
	}

	private byte[] answer(byte[] Packet) throws GeneralSecurityException {
		byte[] PhoneHash = Arrays.copyOfRange(Packet, 115, 131);
		String Id = hex(PhoneHash);
		Phone phone = Phones.get(Id);
		int Type = le(Packet).getInt(32);
		byte[] Answer;
		int Status = LogIn.SG_CMD_ERROR;

		if (Type == LogIn.SG_CMD_REQUEST_BINDED_INFO) {
			phone = new Phone();
			phone.Imsi = trim(Packet, 131, 391);
			phone.Number = trim(Packet, 391, HEAD_LEN + 540);
			Random.nextBytes(phone.BindKey);
			Phones.put(Id, phone);
			Answer = head(Packet, LogIn.SG_CMD_ANSWER_BINDED_INFO, HEAD_LEN + 16);
			System.arraycopy(phone.BindKey, 0, Answer, HEAD_LEN, 16);
			Status = LogIn.SG_SS_DONE;
		} else if (Type == LogIn.SG_CMD_REQUEST_BIND_CONFIRM) {
			Answer = head(Packet, LogIn.SG_CMD_ANSWER_BIND_CONFIRM, HEAD_LEN);
			if (phone != null && Arrays.equals(Arrays.copyOfRange(Packet, 131, 147), phone.BindKey)) {
				phone.Bound = true;
				Status = LogIn.SG_SS_DONE;
			}
		} else if (Type == LogIn.SG_CMD_REQUEST_CERT_FILE) {
			Answer = head(Packet, LogIn.SG_CMD_ANSWER_CERT_FILE, CERT_ANSWER_LEN);
			if (phone != null && phone.Bound) {
				byte[] Cert = ("FSP certificate\nphone: " + Id + "\nimsi: "
						+ new String(phone.Imsi, StandardCharsets.US_ASCII) + "\nnumber: "
						+ new String(phone.Number, StandardCharsets.US_ASCII) + "\n")
						.getBytes(StandardCharsets.US_ASCII);
				le(Answer).putInt(44, Cert.length);
				System.arraycopy(Cert, 0, Answer, HEAD_LEN + 8, Cert.length);
				System.arraycopy(FileKey(PhoneHash), 0, Answer, 1270, 16);
				le(Answer).putShort(1398, (short) 16);
				Status = LogIn.SG_SS_DONE;
			}
		} else {
			Answer = head(Packet, Type, HEAD_LEN);
		}
		le(Answer).putInt(HEAD_LEN - 4, Status);
		return Answer;
	}

	// The request's packet head with the answer's type, in a zeroed packet of Len bytes
	private static byte[] head(byte[] Packet, int Type, int Len) {
		byte[] Answer = new byte[Len];
		System.arraycopy(Packet, 0, Answer, 0, HEAD_LEN);
		le(Answer).putInt(32, Type);
		return Answer;
	}

	private static ByteBuffer le(byte[] Buf) {
		return ByteBuffer.wrap(Buf).order(ByteOrder.LITTLE_ENDIAN);
	}

	// The bytes from From up to the first zero or To
	private static byte[] trim(byte[] Buf, int From, int To) {
		int End = From;
		while (End < To && Buf[End] != 0) {
			End++;
		}
		return Arrays.copyOfRange(Buf, From, End);
	}

	private static String hex(byte[] Buf) {
		StringBuilder Hex = new StringBuilder();
		for (byte b : Buf) {
			Hex.append(String.format("%02x", b));
		}
		return Hex.toString();
	}
}
