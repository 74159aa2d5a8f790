package com.milerel.kclientlibv50;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** The runtime's static helpers. */
public class CUtil {
	public static String StringLeft(String s, int count) {
		return s.substring(0, Math.max(0, Math.min(count, s.length())));
	}

	public static String StringRight(String s, int count) {
		return s.substring(s.length() - Math.max(0, Math.min(count, s.length())));
	}

	public static String StringMid(String s, int start) {
		return s.substring(Math.max(0, Math.min(start, s.length())));
	}

	public static String StringMid(String s, int start, int count) {
		return StringLeft(StringMid(s, start), count);
	}

	/** The field at the 0-based index of a text split at the separator; "" past the last one. */
	public static String ExtractString(String text, int index, char separator) {
		int start = 0;
		for (int i = 0; i < index; i++) {
			start = text.indexOf(separator, start) + 1;
			if (start == 0)
				return "";
		}
		int end = text.indexOf(separator, start);
		return end < 0 ? text.substring(start) : text.substring(start, end);
	}

	public static int CountChars(String s, char c) {
		int count = 0;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == c)
				count++;
		return count;
	}

	/** True when the first length characters are all digits. */
	public static boolean IsNumeric(String s, int length) {
		if (length > s.length())
			return false;
		for (int i = 0; i < length; i++)
			if (!Character.isDigit(s.charAt(i)))
				return false;
		return true;
	}

	/** The number with leading zeros up to the length. */
	public static String MakeNumLength(long value, int length) {
		String s = LongToString(value);
		while (s.length() < length)
			s = "0" + s;
		return s;
	}

	public static String IntToString(int value) {
		return Integer.toString(value);
	}

	public static String LongToString(long value) {
		return Long.toString(value);
	}

	/** Right-aligned in the width, with the decimals given, a point as separator. */
	public static String DoubleToString(double value, int width, int decimals) {
		return String.format(Locale.US, "%" + width + "." + decimals + "f", value);
	}

	public static String BoolToString(boolean value) {
		return value ? "1" : "0";
	}

	/** The leading integer of the text (blanks before it skipped), 0 when there is none. */
	public static int StringToInt(String s) {
		s = s.trim();
		int end = (s.startsWith("-") || s.startsWith("+")) ? 1 : 0;
		while (end < s.length() && Character.isDigit(s.charAt(end)))
			end++;
		try {
			return Integer.parseInt(s.substring(0, end));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** One byte a character. */
	public static String ByteAToString(byte[] data, int length) {
		return new String(data, 0, length, StandardCharsets.ISO_8859_1);
	}

	public static byte[] StringToByteA(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Text in the MIS protocol's encoding (UTF-8). */
	public static String EncodedByteAToString(byte[] data, int length) {
		return new String(data, 0, length, StandardCharsets.UTF_8);
	}

	public static byte[] StringToEncodedByteA(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static void CopyStringToByteA(String s, int count, byte[] target, int offset) {
		System.arraycopy(StringToByteA(s), 0, target, offset, count);
	}

	public static String GetSecureRandomHex(SecureRandom random, int byteCount) {
		byte[] data = new byte[byteCount];
		random.nextBytes(data);
		return ToHex(data);
	}

	static String ToHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data)
			hex.append(String.format("%02x", b & 0xFF));
		return hex.toString();
	}

	/** HMAC-SHA256 of the data with the key (one byte a character), as 64 hex digits. */
	public static String HashWithKey(byte[] data, int length, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(StringToByteA(key), "HmacSHA256"));
			mac.update(data, 0, length);
			return ToHex(mac.doFinal());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hex digits to one character a byte; stopAtZero ends the text at a zero byte. */
	public static String HexToString(String hex, boolean stopAtZero) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			char c = (char) Integer.parseInt(hex.substring(i, i + 2), 16);
			if (stopAtZero && c == 0)
				break;
			s.append(c);
		}
		return s.toString();
	}

	/**
	 * AES-256-CBC with the key's 32 characters as its bytes. randomIv puts a new IV from the
	 * random source before the data (else the IV is zero), padding is PKCS#5, hex gives the result
	 * as hex digits.
	 */
	public static void EncryptAES(String key, byte[] data, int length, ByteAP result, IntP resultLength, boolean hex, boolean randomIv, boolean padding, SecureRandom random) {
		byte[] iv = new byte[16];
		if (randomIv)
			random.nextBytes(iv);
		byte[] encrypted = RunAES(Cipher.ENCRYPT_MODE, key, iv, data, 0, length, padding);
		byte[] out = new byte[(randomIv ? 16 : 0) + encrypted.length];
		System.arraycopy(iv, 0, out, 0, randomIv ? 16 : 0);
		System.arraycopy(encrypted, 0, out, randomIv ? 16 : 0, encrypted.length);
		result.value = hex ? StringToByteA(ToHex(out)) : out;
		resultLength.value = result.value.length;
	}

	/** Reverses EncryptAES with the same key and flags. */
	public static void DecryptAES(String key, byte[] data, int length, ByteAP result, IntP resultLength, boolean hex, boolean randomIv, boolean padding) {
		if (hex) {
			data = StringToByteA(HexToString(ByteAToString(data, length), false));
			length = data.length;
		}
		byte[] iv = new byte[16];
		int offset = randomIv ? 16 : 0;
		System.arraycopy(data, 0, iv, 0, offset);
		result.value = RunAES(Cipher.DECRYPT_MODE, key, iv, data, offset, length - offset, padding);
		resultLength.value = result.value.length;
	}

	static byte[] RunAES(int mode, String key, byte[] iv, byte[] data, int offset, int length, boolean padding) {
		try {
			Cipher cipher = Cipher.getInstance(padding ? "AES/CBC/PKCS5Padding" : "AES/CBC/NoPadding");
			cipher.init(mode, new SecretKeySpec(StringToByteA(key), "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(data, offset, length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A text encrypted with AES-256 under the SHA-256 of the key, as hex digits when asked. */
	public static String EncryptString(String text, String key, boolean hex) {
		try {
			String aesKey = ByteAToString(MessageDigest.getInstance("SHA-256").digest(StringToEncodedByteA(key)), 32);
			byte[] data = StringToEncodedByteA(text);
			ByteAP result = new ByteAP(null);
			IntP resultLength = new IntP(0);
			EncryptAES(aesKey, data, data.length, result, resultLength, hex, true, true, new SecureRandom());
			return ByteAToString(result.value, resultLength.value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static long GetFileSize(String path) {
		return new File(path).length();
	}

	/** Method 2 is LZMA. Returns "" on success, else the error. */
	public static String CompressFile(int method, String from, String to) {
		if (method != 2)
			return "Unknown compression method " + method + "!";
		try (InputStream in = new FileInputStream(from);
				OutputStream out = new LZMAOutputStream(new FileOutputStream(to), new LZMA2Options(), GetFileSize(from))) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return "";
		} catch (Exception e) {
			return e.toString();
		}
	}

	public static void Sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * A TLS socket to the address, handshake done. The server's certificate must match one of the
	 * fingerprints when lists are given; otherwise it must be trusted unless ignoreUntrusted, and
	 * name the host unless ignoreInvalidName. clientCertificate is a PKCS#12 file.
	 */
	public static Socket CreateTlsSocket(InetSocketAddress address, int timeout, boolean ignoreUntrusted, boolean ignoreInvalidName, String certificateFingerPrints, String publicKeyFingerPrints, String clientCertificate, String clientCertificatePassword) throws Exception {
		KeyManager[] keyManagers = null;
		if (!clientCertificate.equals("")) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(clientCertificate)) {
				keyStore.load(in, clientCertificatePassword.toCharArray());
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore, clientCertificatePassword.toCharArray());
			keyManagers = factory.getKeyManagers();
		}
		// The server's certificate is checked below, once the handshake has it.
		TrustManager acceptAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers, new TrustManager[] { acceptAll }, null);
		SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
		try {
			socket.connect(address, timeout * 1000);
			socket.setSoTimeout(timeout * 1000);
			socket.startHandshake();
			X509Certificate[] chain = (X509Certificate[]) socket.getSession().getPeerCertificates();
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			boolean pinned = (certificateFingerPrints + publicKeyFingerPrints).trim().length() > 0;
			boolean matched = certificateFingerPrints.toLowerCase().replace(":", "").contains(ToHex(sha256.digest(chain[0].getEncoded())))
					|| publicKeyFingerPrints.toLowerCase().replace(":", "").contains(ToHex(sha256.digest(chain[0].getPublicKey().getEncoded())));
			if (pinned && !matched)
				throw new SSLPeerUnverifiedException("Server certificate fingerprint mismatch!");
			if (!matched && !ignoreUntrusted) {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, "UNKNOWN");
			}
			if (!ignoreInvalidName && !NamesHost(chain[0], address.getHostString()))
				throw new SSLPeerUnverifiedException("Server certificate doesn't name " + address.getHostString() + "!");
			return socket;
		} catch (Exception e) {
			socket.close();
			throw e;
		}
	}

	/** The certificate's DNS or IP alternative names hold the host ("*." covers one label). */
	static boolean NamesHost(X509Certificate certificate, String host) throws Exception {
		if (certificate.getSubjectAlternativeNames() != null)
			for (List<?> name : certificate.getSubjectAlternativeNames()) {
				String value = String.valueOf(name.get(1));
				int dot = host.indexOf('.');
				if (value.equalsIgnoreCase(host) || (value.startsWith("*.") && dot > 0 && value.substring(1).equalsIgnoreCase(host.substring(dot))))
					return true;
			}
		return false;
	}

	/** An SPP socket to the device, connected; null with the error in errorMessage. */
	public static BluetoothSocket ConnectBluetoothSocket(BluetoothAdapter adapter, BluetoothDevice device, UUID uuid, StringP errorMessage) {
		BluetoothSocket socket = null;
		try {
			adapter.cancelDiscovery();
			socket = device.createRfcommSocketToServiceRecord(uuid);
			socket.connect();
			return socket;
		} catch (Exception e) {
			errorMessage.m_str = e.toString();
			try {
				if (socket != null)
					socket.close();
			} catch (Exception ignore) {
			}
			return null;
		}
	}

	/** A project colour string (decimal 0xRRGGBB) as an opaque colour; "-2" (none set) is transparent. */
	public static int StringToColor(String color, String dbPrefix) {
		if (color.equals("-2"))
			return Color.TRANSPARENT;
		return 0xFF000000 | StringToInt(color);
	}

	/** As StringToColor, but a text with no colour set is black. */
	public static int StringToForegroundColor(String color, String dbPrefix) {
		return color.equals("-2") ? Color.BLACK : StringToColor(color, dbPrefix);
	}

	/** Shows a message with an OK button over the activity. */
	public static void MessageBox(final String title, final String text, final Context context, Activity activity) {
		RunInUIThread(false, activity, new MyRunnable() {
			public void MyRun() {
				new AlertDialog.Builder(context).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	/** Runs on the activity's UI thread (at once when already there), waiting for the end when asked. */
	public static void RunInUIThread(boolean wait, Activity activity, final MyRunnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.MyRun();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					runnable.MyRun();
				} finally {
					done.countDown();
				}
			}
		});
		try {
			if (wait)
				done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The font (a font file among the project's resources, else a family name; "" the default),
	 * its size in design units and its properties (1 bold, 2 italic, 4 underline) on the view.
	 */
	public static void applyFont(CMyFormDlg form, TextView view, String font, int size, int properties, String resourceContext) {
		File file = new File(KResourceManager.resolvePath(font, resourceContext));
		Typeface typeface = (!font.equals("") && file.isFile()) ? Typeface.createFromFile(file) : Typeface.create(font.equals("") ? null : font, Typeface.NORMAL);
		view.setTypeface(typeface, properties & 3);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, form.PixelToTerminalUnit(size, 2));
		if ((properties & 4) != 0)
			view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		else
			view.setPaintFlags(view.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
	}
}
