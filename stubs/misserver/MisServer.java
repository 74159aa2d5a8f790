/*
 * Stand-in for a MIS server, for this project's tests and tries; not the real server. It speaks
 * the MIS protocol's frames and codes as CODBC_Client does, on a loopback port: identification
 * (the password challenge both ways and the AES256 session key, then the licence step, which it
 * always refuses), date and time, ODBC/OLEDB connection requests and SQL handed on to an embedded
 * H2 database, session close, ping, goodbye, and printing (HDC) drawn with Java2D on page images
 * that are written out as PNG files. Started with a key store, it speaks TLS and asks for a client
 * certificate from that key store.
 */
package misserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.tukaani.xz.LZMAInputStream;

public class MisServer implements Closeable {
	static final char SEP = '\b';
	static final int PPI = 96;

	final ServerSocket serverSocket;
	final String misPassword;
	final File pageDir;
	final SecureRandom random = new SecureRandom();
	/** The key of the passwords in connection requests (CODBC_Client.gApplicationKeysPasswordEncryptKey). */
	public String passwordKey = "";
	public volatile int pings;
	/** The last error a client reported (code 97). */
	public volatile String clientError = "";

	/** Plain TCP when keyStore is null. Printed pages go to pageDir. */
	public MisServer(String misPassword, File pageDir, KeyStore keyStore, char[] keyPassword) throws Exception {
		System.setProperty("java.awt.headless", "true");
		this.misPassword = misPassword;
		this.pageDir = pageDir;
		if (keyStore == null) {
			serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		} else {
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, keyPassword);
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(keyStore);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			serverSocket = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
			((SSLServerSocket) serverSocket).setNeedClientAuth(true);
		}
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						Thread session = new Thread(new Runnable() {
							public void run() {
								new Session().serve(socket);
							}
						});
						session.setDaemon(true);
						session.start();
					}
				} catch (IOException closed) {
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	static String hex(byte[] data) {
		StringBuilder s = new StringBuilder();
		for (byte b : data)
			s.append(String.format("%02x", b & 0xFF));
		return s.toString();
	}

	static byte[] unhex(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	static byte[] hmac(byte[] key, byte[] data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data);
	}

	/** AES-256-CBC, PKCS#5 padding, the IV before the data. */
	static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data, int offset) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data, offset, data.length - offset);
	}

	String decryptPassword(String hex) throws Exception {
		byte[] data = unhex(hex);
		byte[] key = MessageDigest.getInstance("SHA-256").digest(passwordKey.getBytes(StandardCharsets.UTF_8));
		return new String(aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 16), data, 16), StandardCharsets.UTF_8);
	}

	class Session {
		InputStream in;
		OutputStream out;
		byte[] sessionKey;
		String serverChallenge;
		Connection database;
		String code;
		// printing
		String documentName;
		int scale;
		boolean landscape;
		List<BufferedImage> pages = new ArrayList<BufferedImage>();
		Graphics2D graphics;
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
		String[] pendingImage;
		ByteArrayOutputStream upload;
		int chunks;

		void serve(Socket socket) {
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
				for (byte[] payload; (payload = read()) != null;)
					if (!handle(new String(payload, code.equals("01") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8), payload))
						break;
			} catch (Exception e) {
				clientError = e.toString();
			} finally {
				try {
					if (database != null)
						database.close();
					socket.close();
				} catch (Exception ignore) {
				}
			}
		}

		/** The next frame's payload, decrypted; its code in code. Null at the end of the stream. */
		byte[] read() throws Exception {
			int b;
			while ((b = in.read()) != 22)
				if (b < 0)
					return null;
			byte[] header = readBytes(3);
			code = new String(header, 0, 2, StandardCharsets.ISO_8859_1);
			String length = header[2] == 5 ? new String(readBytes(9), StandardCharsets.ISO_8859_1)
					: (char) header[2] + new String(readBytes(3), StandardCharsets.ISO_8859_1);
			byte[] payload = readBytes(Integer.parseInt(length));
			if (in.read() != 23)
				throw new IOException("Frame without its end byte");
			if (sessionKey != null && payload.length > 0)
				payload = aes(Cipher.DECRYPT_MODE, sessionKey, Arrays.copyOf(payload, 16), payload, 16);
			return payload;
		}

		byte[] readBytes(int count) throws IOException {
			byte[] data = new byte[count];
			for (int n = 0; n < count;) {
				int r = in.read(data, n, count - n);
				if (r < 0)
					throw new IOException("Connection closed inside a frame");
				n += r;
			}
			return data;
		}

		void send(String answerCode, String text) throws Exception {
			byte[] payload = text.getBytes(answerCode.equals("02") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
			if (sessionKey != null && payload.length > 0) {
				byte[] iv = new byte[16];
				random.nextBytes(iv);
				byte[] encrypted = aes(Cipher.ENCRYPT_MODE, sessionKey, iv, payload, 0);
				payload = new byte[16 + encrypted.length];
				System.arraycopy(iv, 0, payload, 0, 16);
				System.arraycopy(encrypted, 0, payload, 16, encrypted.length);
			}
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(22);
			frame.write(answerCode.getBytes(StandardCharsets.ISO_8859_1));
			if (payload.length >= 10000) {
				frame.write(5);
				frame.write(String.format("%09d", payload.length).getBytes(StandardCharsets.ISO_8859_1));
			} else {
				frame.write(String.format("%04d", payload.length).getBytes(StandardCharsets.ISO_8859_1));
			}
			frame.write(payload);
			frame.write(23);
			out.write(frame.toByteArray());
			out.flush();
		}

		/** False ends the session. */
		boolean handle(String text, byte[] payload) throws Exception {
			String[] fields = text.split(String.valueOf(SEP), -1);
			if (code.equals("01"))
				identify(fields);
			else if (code.equals("32"))
				send("33", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			else if (code.equals("19"))
				send("12", connect(fields));
			else if (code.equals("13"))
				query(text);
			else if (code.equals("16") && database != null) {
				database.close();
				database = null;
			} else if (code.equals("96")) {
				pings++;
				send("96", "");
			} else if (code.equals("97")) {
				clientError = text;
				upload = null;
			} else if (code.equals("62")) {
				String answer = print(fields);
				if (answer != null)
					send("63", answer);
			} else if (code.equals("04") && upload != null) {
				upload.write(payload);
				chunks++;
			} else if (code.equals("05") && upload != null)
				receiveImage(Integer.parseInt(text.trim()));
			return !code.equals("90");
		}

		/** Round 1 proves the password to the client; round 2 checks the client's proof, then the licence. */
		void identify(String[] fields) throws Exception {
			byte[] password = misPassword.getBytes(StandardCharsets.UTF_8);
			if (serverChallenge == null) {
				String clientProof = hex(hmac(unhex(fields[3]), password));
				serverChallenge = hex(randomBytes());
				String seed = hex(randomBytes());
				send("02", "OK" + clientProof + serverChallenge + seed);
				if (fields[2].equals("1"))
					sessionKey = hmac(unhex(seed), password);
				return;
			}
			if (!fields[6].equalsIgnoreCase(hex(hmac(unhex(serverChallenge), password))))
				send("02", "NOTOKInvalid password.");
			else
				send("02", "NOTOKNo licence can be validated here: licence validation code '" + fields[4] + "' of product '" + fields[2]
						+ "', terminal " + fields[3] + " refused.");
		}

		byte[] randomBytes() {
			byte[] data = new byte[32];
			random.nextBytes(data);
			return data;
		}

		/** ODBC: type, driver, data source, user, password, flags; OLEDB: type, int, string, int, data source, user, password, string, flags. */
		String connect(String[] fields) {
			boolean oledb = fields[0].equals("1");
			int at = oledb ? 4 : 2;
			try {
				Properties login = new Properties();
				login.setProperty("user", fields[at + 1]);
				login.setProperty("password", decryptPassword(fields[at + 2]));
				if (database != null)
					database.close();
				database = null;
				database = new org.h2.Driver().connect("jdbc:h2:mem:" + fields[at] + ";DB_CLOSE_DELAY=-1", login);
				return "OK";
			} catch (Exception e) {
				return "NOTOK" + e.getMessage();
			}
		}

		/** 15 OK and the row count, then 14 the header, 14 each row, 17 the end; or 15 NOTOK and the error. */
		void query(String sql) throws Exception {
			List<String> records = new ArrayList<String>();
			try {
				if (database == null)
					throw new IllegalStateException("No database connection!");
				Statement statement = database.createStatement();
				if (statement.execute(sql)) {
					ResultSet rows = statement.getResultSet();
					ResultSetMetaData columns = rows.getMetaData();
					StringBuilder record = new StringBuilder();
					for (int i = 1; i <= columns.getColumnCount(); i++)
						record.append(i > 1 ? "\u0005" : "").append(columns.getColumnLabel(i));
					records.add(record.toString());
					while (rows.next()) {
						record.setLength(0);
						for (int i = 1; i <= columns.getColumnCount(); i++)
							record.append(i > 1 ? "\u0005" : "").append(rows.getString(i) == null ? "" : rows.getString(i));
						records.add(record.toString());
					}
				}
				statement.close();
			} catch (Exception e) {
				send("15", "NOTOK" + e.getMessage());
				return;
			}
			send("15", "OK" + Math.max(0, records.size() - 1));
			for (String record : records)
				send("14", record);
			send("17", "");
		}

		/** The answer to a 62 request: OK and its values, or NOTOK and the error; null for none. */
		String print(String[] fields) throws Exception {
			int sub = Integer.parseInt(fields[0]);
			if (sub == 0) {
				pages.clear();
				documentName = null;
				return null;
			}
			if (sub == 1) {
				documentName = fields[1];
				landscape = fields[2].equals("1");
				scale = Integer.parseInt(fields[3]);
				pages.clear();
				newPage();
				return "OK";
			}
			if (documentName == null)
				return "NOTOK" + SEP + "No document is open!";
			int[] n = new int[fields.length];
			for (int i = 1; i < fields.length; i++)
				n[i] = fields[i].trim().matches("-?\\d+") ? Integer.parseInt(fields[i].trim()) : 0;
			switch (sub) {
			case 2:
				for (int i = 0; i < pages.size(); i++)
					ImageIO.write(pages.get(i), "png", new File(pageDir, documentName + "-" + (i + 1) + ".png"));
				documentName = null;
				return "OK" + SEP + pages.size();
			case 3:
				BufferedImage page = pages.get(0);
				return "OK" + SEP + PPI + SEP + PPI + SEP + page.getWidth() * 254 / PPI / 10 + SEP + page.getHeight() * 254 / PPI / 10;
			case 4:
				newPage();
				return "OK";
			case 5:
				int style = (fields[2].equals("1") ? Font.BOLD : 0) | (fields[3].equals("1") ? Font.ITALIC : 0);
				font = new Font(fields[5], style, 1).deriveFont((float) (Double.parseDouble(fields[1].trim()) * PPI / 72));
				if (fields[4].equals("1"))
					font = font.deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
				return "OK";
			case 6:
				font = new Font(fields[1], font.getStyle(), 1).deriveFont(font.getSize2D());
				return "OK";
			case 7:
				graphics.drawRect(n[1], n[2], n[3] - n[1], n[4] - n[2]);
				return "OK";
			case 8:
				graphics.drawOval(n[1], n[2], n[3] - n[1], n[4] - n[2]);
				return "OK";
			case 9:
				graphics.setColor(new Color(n[5]));
				graphics.drawLine(n[1], n[2], n[1] + n[3], n[2] + n[4]);
				graphics.setColor(Color.BLACK);
				return "OK";
			case 10:
				return "OK" + SEP + fields[1].split("\n", -1).length * metrics(n[2]).getHeight();
			case 13:
				return "OK" + SEP + metrics(n[2]).stringWidth(fields[1]);
			case 11:
				drawText(fields[1], n[2], n[3], n[4], n[5], n[6]);
				return "OK";
			case 12:
				pendingImage = fields;
				upload = new ByteArrayOutputStream();
				chunks = 0;
				return null;
			default:
				return "NOTOK" + SEP + "Unknown printing request " + sub + "!";
			}
		}

		void newPage() {
			BufferedImage page = landscape ? new BufferedImage(1123, 794, BufferedImage.TYPE_INT_RGB) : new BufferedImage(794, 1123, BufferedImage.TYPE_INT_RGB);
			graphics = page.createGraphics();
			graphics.setColor(Color.WHITE);
			graphics.fillRect(0, 0, page.getWidth(), page.getHeight());
			graphics.setColor(Color.BLACK);
			graphics.setStroke(new BasicStroke(1));
			graphics.scale(scale / 100.0, scale / 100.0);
			pages.add(page);
		}

		/** Metrics of the font; a weight of 700 or more makes it bold. */
		FontMetrics metrics(int weight) {
			return graphics.getFontMetrics(weight >= 700 ? font.deriveFont(Font.BOLD) : font);
		}

		/** Flags as DrawText's: 1 centre, 2 right, 4 vertical centre, 8 bottom. */
		void drawText(String text, int left, int top, int right, int bottom, int flags) {
			FontMetrics metrics = metrics(0);
			int x = (flags & 1) != 0 ? (left + right - metrics.stringWidth(text)) / 2 : (flags & 2) != 0 ? right - metrics.stringWidth(text) : left;
			int y = (flags & 4) != 0 ? (top + bottom - metrics.getHeight()) / 2 : (flags & 8) != 0 ? bottom - metrics.getHeight() : top;
			graphics.setFont(font);
			graphics.drawString(text, x, y + metrics.getAscent());
		}

		/** 05 with the chunk count: 06 OK once the image is whole, then 63 when it is drawn; 37 and the error else. */
		void receiveImage(int count) throws Exception {
			byte[] compressed = upload.toByteArray();
			upload = null;
			BufferedImage image = null;
			String error;
			if (count != chunks)
				error = "Received " + chunks + " chunks of " + count + "!";
			else {
				try {
					image = ImageIO.read(new LZMAInputStream(new ByteArrayInputStream(compressed)));
					error = image == null ? "Not an image: " + pendingImage[1] : null;
				} catch (IOException e) {
					error = e.toString();
				}
			}
			if (error != null) {
				send("37", error);
				return;
			}
			send("06", "OK");
			int[] n = new int[4];
			for (int i = 0; i < 4; i++)
				n[i] = Integer.parseInt(pendingImage[i + 3]);
			graphics.drawImage(image, n[0], n[1], n[2], n[3], null);
			send("63", "OK");
		}
	}
}
