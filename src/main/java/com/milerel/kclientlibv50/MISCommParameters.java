package com.milerel.kclientlibv50;

/**
 * How to reach a MIS server and identify to it. Connection types: 1 serial, 2 dial-up, 3 TCP/IP,
 * 4 Bluetooth (CODBC_Client speaks 3 and 4).
 */
public class MISCommParameters {
	/** The ordinal goes on the wire in the identification request. */
	public enum MIS_EncryptionType {
		NONE,
		AES256,
		TLS
	}

	public int connectionType = 3;
	public String serverAddress = "";
	public int port = 0;
	/** Seconds. */
	public int timeout = 30;
	public int retries = 3;
	/** Pause between image chunks, in hundredths of a second. */
	public int timewait = 0;
	public String misPassword = "";
	public MIS_EncryptionType encryptionType = MIS_EncryptionType.NONE;
	public String product = "";
	public long nTerminal = 0;
	public String licenseValidationCode = "";
	public String version = "";
	public String communicationType = "";
	public int baudRate = 0;
	public String parity = "";
	public int dataBits = 0;
	public int stopBits = 0;
	public String dialPhone = "";
	/** TLS: SHA-256 fingerprints (hex) of accepted server certificates and public keys, separated by ';'. */
	public String serverCertificateFingerPrintList = "";
	public String serverPublicKeyFingerPrintList = "";
	public boolean serverCertificateIgnoreUntrusted = false;
	public boolean serverCertificateIgnoreInvalidName = false;
	/** TLS: path of a PKCS#12 file with the client's certificate and key, and its password. */
	public String clientCertificate = "";
	public String clientCertificatePassword = "";
}
