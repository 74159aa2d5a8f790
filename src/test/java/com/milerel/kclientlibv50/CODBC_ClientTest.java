/*
 * Robolectric tests that run CODBC_Client against a MisServer on a local port with password
 * "secret", which writes its files into a temporary folder. Each test gets a fresh server and
 * client, and the client's connection is closed afterwards. The tests cover identification and its
 * error codes, AES and TLS sessions with certificate checks, a Bluetooth socket bridged to TCP,
 * remote SQL sessions, long payloads, keep-alive pings, remote printing to PNG pages, server time
 * and remote commands. Code 0 means success, 8 follows the licence refusal, 9 a wrong password and
 * 14 a failed connection.
 */
package com.milerel.kclientlibv50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowPowerManager;

import misserver.MisServer;

/**
 * CODBC_Client against the MIS server stand-in. The stand-in always refuses the licence step, so
 * the requests that follow identification start from openConnection.
 */
@RunWith(RobolectricTestRunner.class)
public class CODBC_ClientTest {
	/**
	 * This PKCS#12 store, with alias "mis" and password changeit, serves both as the server's key
	 * and as the client certificate.
	 */
	static final String TLS_STORE = "src/test/resources/misserver/tls.p12";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	MisServer server;
	CODBC_Client client = new CODBC_Client();
	StringP error = new StringP("");

	@Before
	public void startServer() throws Exception {
		// No key store is passed here, unlike in the TLS test, which restarts the server with one.
		server = new MisServer("secret", folder.getRoot(), null, null);
	}

	@After
	public void stopServer() throws Exception {
		server.close();
		client.closeConnection();
	}

	/**
	 * No retries and a 5-second timeout make failures return quickly; the product, terminal and
	 * code are what the refusal message echoes back.
	 */
	MISCommParameters params(String password) {
		MISCommParameters p = new MISCommParameters();
		p.serverAddress = "127.0.0.1";
		p.port = server.getPort();
		p.misPassword = password;
		p.timeout = 5;
		p.retries = 0;
		p.product = "KCL";
		p.nTerminal = 7;
		p.licenseValidationCode = "ABC-123";
		return p;
	}

	/** Opens the connection as identify does, without identifying. */
	void open() {
		client.params = params("secret");
		assertTrue(client.openConnection(false));
	}

	int connectDatabase(String dataSource, String password) {
		// Opens a session to an H2 data source under the given name. databaseErrors shows that
		// connecting again to the same source with another password fails.
		return client.sendConnectionRequest(CDadosCarregados.DBType.ODBC, "H2", dataSource, "sa", password, 0, "", 0, "", false, false);
	}

	@Test
	public void identificationPassesThePasswordChallengeAndTheLicenceIsRefused() {
		// The password challenge succeeds, so the client gets as far as the licence step, and its
		// refusal gives 8 with a message naming the product, terminal and code.
		assertEquals(8, client.testConnection(params("secret"), error));
		assertTrue(error.m_str, error.m_str.contains("licence validation code 'ABC-123' of product 'KCL', terminal 7 refused"));
	}

	@Test
	public void identificationErrors() throws Exception {
		// A wrong password gives 9. A port whose socket was just closed refuses connections, so
		// even with 2 retries the result is 14.
		assertEquals(9, client.testConnection(params("wrong"), error));
		assertTrue(error.m_str.contains("Invalid password."));

		ServerSocket closed = new ServerSocket(0);
		closed.close();
		MISCommParameters p = params("secret");
		p.port = closed.getLocalPort();
		p.retries = 2;
		assertEquals(14, client.testConnection(p, error));
		assertTrue(error.m_str.startsWith("Unable to connect to host!"));
	}

	@Test
	public void aesSessionCarriesTheLicenceRefusalEncrypted() {
		MISCommParameters p = params("secret");
		// With AES256 the same exchange runs encrypted and still reaches the refusal, code 8.
		p.encryptionType = MISCommParameters.MIS_EncryptionType.AES256;
		assertEquals(8, client.testConnection(p, error));
		assertTrue(error.m_str, error.m_str.contains("terminal 7 refused"));
	}

	@Test
	public void tlsChecksTheServerCertificate() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(TLS_STORE)) {
			store.load(in, "changeit".toCharArray());
		}
		server.close();
		server = new MisServer("secret", folder.getRoot(), store, "changeit".toCharArray());
		MISCommParameters p = params("secret");
		p.encryptionType = MISCommParameters.MIS_EncryptionType.TLS;
		p.clientCertificate = TLS_STORE;
		p.clientCertificatePassword = "changeit";

		// self-signed for localhost: refused unless trusted by fingerprint or told to ignore it
		assertEquals(14, client.testConnection(p, error));
		p.serverCertificateIgnoreUntrusted = true;
		assertEquals(14, client.testConnection(p, error));
		assertTrue(error.m_str.contains("doesn't name 127.0.0.1"));
		p.serverCertificateIgnoreInvalidName = true;
		assertEquals(8, client.testConnection(p, error));
		assertTrue(error.m_str.contains("refused"));

		p.serverCertificateIgnoreUntrusted = false;
		p.serverCertificateIgnoreInvalidName = false;
		// Pinning needs the host name that the certificate names. The first list holds 00 followed
		// by the digest's first 31 bytes, which is 32 bytes that don't match. The second list,
		// "ab" and then the digest in upper case, passes, so entries are split on ';' and compared
		// regardless of case.
		p.serverAddress = "localhost";
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(store.getCertificate("mis").getEncoded());
		p.serverCertificateFingerPrintList = "00" + CUtil.ToHex(Arrays.copyOf(digest, 31));
		assertEquals(14, client.testConnection(p, error));
		assertTrue(error.m_str.contains("fingerprint mismatch"));
		p.serverCertificateFingerPrintList = "ab;" + CUtil.ToHex(digest).toUpperCase();
		assertEquals(8, client.testConnection(p, error));
		p.serverCertificateFingerPrintList = "";
		// Pinning the SHA-256 of the public key on its own also passes.
		p.serverPublicKeyFingerPrintList = CUtil.ToHex(MessageDigest.getInstance("SHA-256").digest(store.getCertificate("mis").getPublicKey().getEncoded()));
		assertEquals(8, client.testConnection(p, error));
	}

	@Test
	public void bluetoothSppSocketCarriesTheProtocol() throws Exception {
		// Robolectric provides the default adapter, and it has to be enabled before the SPP socket
		// will open.
		assertNotNull(CDadosCarregados.m_defaultBluetoothAdapter);
		shadowOf(CDadosCarregados.m_defaultBluetoothAdapter).setEnabled(true);
		MISCommParameters p = params("secret");
		p.connectionType = 4;
		p.serverAddress = "00-11-22-aa-bb-cc";
		client.params = p;
		assertTrue(client.errorMessage, client.openConnection(true));

		// Two pump threads bridge the shadow socket's streams to a TCP socket on the server, so
		// the MIS protocol runs over Bluetooth unchanged: request 32 DATETIME gets answer code 33.
		ShadowBluetoothSocket spp = shadowOf(client.bluetoothSocket);
		Socket tcp = new Socket("127.0.0.1", server.getPort());
		pump(spp.getOutputStreamSink(), tcp.getOutputStream());
		pump(tcp.getInputStream(), spp.getInputStreamFeeder());
		assertTrue(client.sendMessage("32", "DATETIME", 0));
		assertTrue(client.receiveAnswer());
		assertEquals("33", client.answerCode);
		tcp.close();
	}

	/**
	 * Copies byte by byte and flushes after each byte so the other side sees the data at once; it
	 * ends quietly when either stream closes or fails.
	 */
	static void pump(final InputStream in, final OutputStream out) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					for (int b; (b = in.read()) >= 0;) {
						out.write(b);
						out.flush();
					}
				} catch (Exception closed) {
				}
			}
		});
		// A daemon thread, so a read still blocked at the end of a test doesn't keep the JVM
		// running.
		thread.setDaemon(true);
		thread.start();
	}

	@Test
	public void bluetoothErrors() {
		MISCommParameters p = params("secret");
		p.connectionType = 4;
		// Five groups do not make a MAC address; the SPP test shows that '-' separators and lower
		// case are accepted. Both this case and the disabled adapter give 14, each with its own
		// message.
		p.serverAddress = "00:11:22:AA:BB";
		shadowOf(CDadosCarregados.m_defaultBluetoothAdapter).setEnabled(true);
		assertEquals(14, client.testConnection(p, error));
		assertEquals("Invalid Bluetooth MAC address!", client.errorMessage);

		shadowOf(CDadosCarregados.m_defaultBluetoothAdapter).setEnabled(false);
		assertEquals(14, client.testConnection(p, error));
		assertEquals("Bluetooth Adapter is disabled!", client.errorMessage);
	}

	@Test
	public void connect2StopsAtTheLicenceAndKeepsTheConnectionData() {
		MISCommParameters p = params("secret");
		// connect2 identifies first, so it stops at 8, but it keeps the connection data.
		// isSameConnection matches the same values and fails when any one of them changes, here 2
		// to 3 or OLEDB to ODBC, and reconnect runs again and stops at 8.
		assertEquals(8, client.connect2(p, CDadosCarregados.DBType.OLEDB, "", "shop", "sa", "pw", 1, "H2", 2, "x", false, false, error));
		assertTrue(client.isSameConnection(p, CDadosCarregados.DBType.OLEDB, "", "shop", "sa", "pw", 1, "H2", 2, "x"));
		assertFalse(client.isSameConnection(p, CDadosCarregados.DBType.OLEDB, "", "shop", "sa", "pw", 1, "H2", 3, "x"));
		assertFalse(client.isSameConnection(p, CDadosCarregados.DBType.ODBC, "", "shop", "sa", "pw", 1, "H2", 2, "x"));
		assertEquals(8, client.reconnect(error));
		assertFalse(client.isConnected());
	}

	@Test
	public void remoteDatabaseSession() {
		open();
		assertEquals(0, connectDatabase("session", "pw"));
		assertEquals(0, client.executeQuery("CREATE TABLE ITEM (ID INT, NAME VARCHAR(20))"));
		assertEquals(0, client.executeQuery("INSERT INTO ITEM VALUES (1, 'bolt'), (2, NULL), (3, 'nut')"));
		// A NULL column comes back as an empty field; rows are walked with isEndOfRows and nextRow
		// until the third has been read.
		assertEquals(0, client.executeQuery("SELECT ID, NAME FROM ITEM ORDER BY ID"));
		assertEquals(2, client.getResultColumnCount());
		assertEquals(3, client.getResultRows().length);
		StringBuilder seen = new StringBuilder();
		while (!client.isEndOfRows()) {
			seen.append(client.getResultField(0)).append('=').append(client.getResultField(1)).append(';');
			client.nextRow();
		}
		assertEquals("1=bolt;2=;3=nut;", seen.toString());

		// The client is marked as connected so that closeSession has a session to end; afterwards
		// isConnected reports false.
		client.connected = true;
		assertEquals(0, client.closeSession());
		assertFalse(client.isConnected());
	}

	@Test
	public void databaseErrors() {
		open();
		assertEquals(0, client.sendConnectionRequest(CDadosCarregados.DBType.OLEDB, "", "errors", "sa", "pw", 1, "H2", 0, "", false, false));
		// A failing statement returns 1 with the server's message and leaves no result columns.
		// With checkSqlInjection on, a second command after ';' returns 2, while a ';' inside a
		// quoted literal is allowed.
		assertEquals(1, client.executeQuery("SELECT * FROM MISSING"));
		assertTrue(client.getErrorMessage().contains("MISSING"));
		assertEquals(0, client.getResultColumnCount());

		client.checkSqlInjection = true;
		assertEquals(2, client.executeQuery("SELECT 1; DROP TABLE T"));
		assertEquals(0, client.executeQuery("SELECT 'a;b' AS T"));
		assertEquals("a;b", client.getResultField(0));
		// The same data source with a different password gives 54 and a message about the
		// password.
		assertEquals(54, connectDatabase("errors", "other"));
		assertTrue(client.getErrorMessage().contains("password"));
	}

	@Test
	public void longPayloadsUseTheNineDigitLength() {
		open();
		assertEquals(0, connectDatabase("long", "pw"));
		// A 12000-character literal must go to the server and come back unchanged.
		char[] text = new char[12000];
		Arrays.fill(text, 'x');
		assertEquals(0, client.executeQuery("SELECT '" + new String(text) + "' AS BIG"));
		assertEquals(new String(text), client.getResultField(0));
	}

	@Test
	public void keepAlivePingsAreAnsweredAndSkipped() {
		open();
		// With a 3-second timeout, the loop waits up to 100 × 50 ms = 5 s for two pings. The next
		// answer still carries its own result, the column name TWO, and the client's thread must
		// stop afterwards.
		client.params.timeout = 3;
		assertEquals(0, connectDatabase("ping", "pw"));
		assertEquals(0, client.executeQuery("SELECT 1"));
		for (int i = 0; i < 100 && server.pings < 2; i++)
			CUtil.Sleep(50);
		assertTrue(server.pings >= 2);
		assertEquals(0, client.executeQuery("SELECT 2 AS TWO"));
		assertEquals("TWO", client.resultData);
		assertTrue(client.waitForThreadStop());
	}

	@Test
	public void remotePrinting() throws Exception {
		open();
		IntP a = new IntP(0), b = new IntP(0), c = new IntP(0), d = new IntP(0);
		// Printing calls made before a document is open fail with 74. Once a document is open, the
		// four device values come back in order as 96, 96, 210 and 297.
		assertEquals(74, client.getDeviceCaps(a, b, c, d, error));
		assertEquals("No document is open!", error.m_str);
		assertEquals(0, client.openHdcConnection("report", 0, 100, error));
		assertEquals(0, client.getDeviceCaps(a, b, c, d, error));
		assertEquals(Arrays.asList(96, 96, 210, 297), Arrays.asList(a.value, b.value, c.value, d.value));
		assertEquals(0, client.setHdcFont(12, true, false, true, "Serif", error));
		assertEquals(0, client.setFontName("SansSerif", error));
		// Two lines measure exactly twice the height of one, and "WWWW" measures wider than "i",
		// which is wider than zero.
		assertEquals(0, client.getTextHeight("one\ntwo", 400, a, error));
		assertEquals(0, client.getTextHeight("one", 400, b, error));
		assertEquals(2 * b.value, a.value);
		assertEquals(0, client.getTextWidth("WWWW", 400, a, error));
		assertEquals(0, client.getTextWidth("i", 400, b, error));
		assertTrue(a.value > b.value && b.value > 0);
		assertEquals(0, client.frameRect(new CRect(10, 10, 300, 200), error));
		// The line drawn in 0x0000FF is later checked to be blue at 150,220 on page 1.
		assertEquals(0, client.drawLine(10, 220, 280, 0, 0x0000FF, error));
		assertEquals(0, client.drawEllipse(new CRect(20, 20, 100, 100), error));
		assertEquals(0, client.drawText("Total", new CRect(10, 10, 300, 60), 1, error));
		// newPage moves drawing to page 2, and finishDocument writes each page as report-N.png
		// into the server's folder.
		assertEquals(0, client.newPage(error));

		BufferedImage red = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 40; y++)
				red.setRGB(x, y, 0xFF0000);
		File image = folder.newFile("red.png");
		ImageIO.write(red, "png", image);
		// The 40-pixel red image drawn at 100,100 with size 80 by 80 makes 170,170 red, and no
		// .LZM file is left beside the source image.
		assertEquals(0, client.drawImage(image.getPath(), 100, 100, 80, 80, error));
		assertFalse(new File(image.getPath() + ".LZM").exists());
		assertEquals(0, client.finishDocument(error));

		assertEquals(Color.BLUE.getRGB(), ImageIO.read(new File(folder.getRoot(), "report-1.png")).getRGB(150, 220));
		assertEquals(Color.RED.getRGB(), ImageIO.read(new File(folder.getRoot(), "report-2.png")).getRGB(170, 170));
		assertEquals(0, client.resetHdc());
	}

	@Test
	public void serverDateTimeNeedsNoIdentification() throws Exception {
		// Reading the server time needs no password, even over AES; the returned yyyy-MM-dd
		// HH:mm:ss string must fall within one minute of the local clock.
		MISCommParameters p = params("");
		p.encryptionType = MISCommParameters.MIS_EncryptionType.AES256;
		StringP dateTime = new StringP("");
		assertEquals(0, client.getServerDateTime(p, dateTime));
		long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime.m_str).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - at) < 60000);
	}

	@Test
	public void remoteCommandsStopAtTheLicenceAndReleaseTheWakeLock() {
		Context context = RuntimeEnvironment.getApplication();
		// Each remote command identifies first and therefore stops at 8, and the wake lock taken
		// for the shell and text commands is released by the time they return.
		assertEquals(8, client.executeShellCommand(params("secret"), true, 3, "ls", error, context));
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertNotNull(lock);
		assertFalse(lock.isHeld());
		assertEquals(8, client.sendTextCommand(params("secret"), "user", "login", "domain", "pw", false, 3, error, context));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(8, client.executeScript(params("secret"), "script", error));
		assertEquals(8, client.executeCommand(params("secret"), "3", error));
	}
}
