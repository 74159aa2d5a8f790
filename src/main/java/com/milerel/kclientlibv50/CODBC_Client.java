/*
 * Client side of a framed request and answer protocol that reaches a remote server over a TCP
 * socket (optionally TLS) or a Bluetooth socket. It logs into a database, runs queries and pages
 * through their rows, drives remote drawing calls, uploads compressed image files and runs
 * one-shot script, command and date/time requests. Each request builds a text payload with fields
 * split by '\b' and sends it through sendMessage and sendPacket, which wrap it in a 22…23 frame
 * and, when AES256 is selected, encrypt it with the key derived in identify; receiveAnswer then
 * fills the shared answerCode, buffer and dataLength fields. A link must pass identify before any
 * other request, and connect2 then adds the database login and starts a keep-alive thread that
 * pings while idle. executeQuery, closeSession and sendImageFile stop that thread with
 * waitForThreadStop before using the socket, and ioLock keeps frames from the two threads from
 * interleaving.
 */
package com.milerel.kclientlibv50;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class CODBC_Client {
    /**
     * Source for the client challenge in identify and for the AES encryption in sendPacket.
     */
    SecureRandom random;
    CDadosCarregados.DBType dbType;
    String odbcDriver;
    String dataSource;
    String userId;
    String password;
    int oledbInt1;
    String oledbString1;
    int oledbInt2;
    String oledbString2;
    boolean firstFlag;
    boolean secondFlag;
    /**
     * Shared by every instance: the key CUtil.EncryptString uses for the database password and
     * oledbString2 in sendConnectionRequest.
     */
    public static String gApplicationKeysPasswordEncryptKey = "";
    /**
     * Holds the caller's object itself, not a copy, so the changes executeCommand and
     * getServerDateTime make to it stay visible to the caller.
     */
    MISCommParameters params;
    /**
     * Seconds, copied from params.timeout; the sleeps and socket options read params.timeout
     * directly.
     */
    int timeout;
    /**
     * When true, executeQuery rejects a query that has a semicolon outside single quotes; the
     * constructor leaves it false.
     */
    boolean checkSqlInjection;
    InputStream inputStream;
    OutputStream outputStream;
    Socket tcpSocket;
    BluetoothSocket bluetoothSocket;
    /**
     * Set together in identify from the hashed password and the server's reply; the same value
     * encrypts outgoing frames and decrypts incoming ones.
     */
    String sessionKey;
    String sessionDecryptKey;
    /**
     * Header line of the last query, with fields split by char 5; getResultColumnCount counts its
     * fields.
     */
    String resultData;
    /**
     * Data rows of the last query in arrival order; rowIndex points into this array.
     */
    String[] resultRows;
    int rowCount;
    /**
     * -1 means there is no current row; otherwise this is an index into resultRows.
     */
    int rowIndex;
    boolean endOfRows;
    /**
     * Two-character code of the last frame that receiveAnswer accepted.
     */
    String answerCode;
    char statusCharA;
    char statusCharB;
    /**
     * Number of valid payload bytes in buffer after receiveAnswer, counted after decryption when
     * AES256 is on.
     */
    int dataLength;
    /**
     * Handshake with the keep-alive thread: a caller sets stopRequested to ask it to exit, and the
     * thread clears threadRunning once it has.
     */
    volatile boolean stopRequested;
    volatile boolean threadRunning;
    /**
     * Receive buffer for frame payloads; its length always equals bufferCapacity, which
     * readPayload grows while keeping 100 spare bytes beyond the payload.
     */
    byte[] buffer;
    int bufferCapacity;
    String errorMessage;
    /**
     * Set only when connect2 completes; disconnect and any failed sendMessage clear it.
     */
    boolean connected;
    byte[] shortBuffer;
    byte[] headerBuffer;
    /**
     * Receives the two code bytes of each incoming frame.
     */
    byte[] answerCodeBuffer;
    /**
     * Receives the 4- or 9-character length text, so 10 bytes leave room for the longer form.
     */
    byte[] lengthFieldBuffer;
    /**
     * Serialises sendMessage, so a ping from the keep-alive thread cannot land in the middle of
     * another frame.
     */
    ReentrantLock ioLock;
    public static final boolean _MIS_PROTOCOL_DEBUG = false;

    /**
     * Sets up a client with no link. stopRequested starts true and threadRunning false, so no
     * keep-alive thread is assumed to exist. params stays null until connect2, testConnection or a
     * one-shot method supplies it. The receive buffer starts at 10000 bytes.
     */
    public CODBC_Client() {
        this.random = new SecureRandom();
        this.shortBuffer = new byte[2];
        this.headerBuffer = new byte[6 + 6 + 1];
        this.answerCodeBuffer = new byte[2];
        this.lengthFieldBuffer = new byte[10];
        this.params = null;
        this.stopRequested = true;
        this.ioLock = new ReentrantLock();
        this.errorMessage = "";
        this.connected = false;
        this.threadRunning = false;
        this.bufferCapacity = 10000;
        this.buffer = new byte[this.bufferCapacity];
        this.checkSqlInjection = false;
        this.tcpSocket = null;
        this.bluetoothSocket = null;
    }

    /**
     * Opens a remote drawing session by sending request code 62 with subcommand 1, the name,
     * orientation and scale, and it expects answer 63. Unlike the other drawing calls, it needs
     * the whole reply to equal OK; otherwise the second '\b' field is the server's error text and
     * 54 is returned. A send or receive failure disconnects and returns 51 or 52. A wrong answer
     * code returns 53 without disconnecting.
     */
    int openHdcConnection(String hdcName, int orientation, int scale, StringP errorMessage) {
        char fieldSeparator = '\b';
        String fieldSeparatorText = String.valueOf(fieldSeparator);

        // Example: name P, orientation 1 and scale 100 produce the payload 1, '\b', P, '\b', 1,
        // '\b', 100, with each number formatted by CUtil.IntToString.
        boolean success = sendMessage("62",
                "1" + fieldSeparatorText + hdcName + fieldSeparatorText + CUtil.IntToString(orientation) + fieldSeparatorText + CUtil.IntToString(scale),
                1);
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error sending HDC connection request!";
            return 51;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error receiving HDC connection request answer or timeout occurred!";
            return 52;
        }

        // The link stays open on a wrong code, so the caller may still send further requests.
        if (!answerCode.equals("63")) {
            errorMessage.m_str = "Invalid answer received to HDC connection request!";
            return 53;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        // The raw reply is also kept in the errorMessage field, which getErrorMessage returns
        // afterwards; each drawing call does the same.
        this.errorMessage = reply;
        if (reply.equals("OK")) {
            return 0;
        }
        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
        return 54;
    }

    /**
     * Subcommand 5 sends the size formatted by CUtil.DoubleToString with the arguments 12 and 3,
     * then three style flags through CUtil.BoolToString, then the font name. Codes 91 to 94 follow
     * the same send, receive, answer-code and reply order as openHdcConnection.
     */
    int setHdcFont(double fontSize, boolean bold, boolean italic, boolean underline, String fontName, StringP errorMessage) {
        char fieldSeparator = '\b';
        String fieldSeparatorText = String.valueOf(fieldSeparator);

        boolean success = sendMessage("62",
                "5" + fieldSeparatorText + CUtil.DoubleToString(fontSize, 12, 3) + fieldSeparatorText + CUtil.BoolToString(bold) + fieldSeparatorText + CUtil.BoolToString(italic) + fieldSeparatorText + CUtil.BoolToString(underline) + fieldSeparatorText + fontName,
                1);
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error sending HDC SetFont request!";
            return 91;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error receiving HDC SetFont request answer or timeout occurred!";
            return 92;
        }

        if (!answerCode.equals("63")) {
            errorMessage.m_str = "Invalid answer received to HDC SetFont request!";
            return 93;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        this.errorMessage = reply;
        // Only the first field has to be OK, so a reply of OK followed by '\b' and further text
        // still succeeds.
        if (CUtil.ExtractString(reply, 0, fieldSeparator).equals("OK")) {
            return 0;
        }
        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
        return 94;
    }

    /**
     * Subcommand 4 takes no arguments and returns codes 81 to 84; fieldSeparator is used only to
     * split the reply.
     */
    int newPage(StringP errorMessage) {
        char fieldSeparator = '\b';

        boolean success = sendMessage("62", "4", 1);
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error sending HDC NewPage request!";
            return 81;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error receiving HDC NewPage request answer or timeout occurred!";
            return 82;
        }

        if (!answerCode.equals("63")) {
            errorMessage.m_str = "Invalid answer received to HDC NewPage request!";
            return 83;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        this.errorMessage = reply;
        if (CUtil.ExtractString(reply, 0, fieldSeparator).equals("OK")) {
            return 0;
        }
        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
        return 84;
    }

    /**
     * Subcommand 6 carries only the font name. Its codes 101 to 104 are the same ones that
     * frameRect, drawLine, drawEllipse, getTextHeight, drawText and getTextWidth return; only the
     * message text tells them apart.
     */
    int setFontName(String fontName, StringP errorMessage) {
        char fieldSeparator = '\b';
        String fieldSeparatorText = String.valueOf(fieldSeparator);

        boolean success = sendMessage("62",
                "6" + fieldSeparatorText + fontName,
                1);
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error sending HDC SetFont request!";
            return 101;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error receiving HDC SetFont request answer or timeout occurred!";
            return 102;
        }

        if (!answerCode.equals("63")) {
            errorMessage.m_str = "Invalid answer received to HDC SetFont request!";
            return 103;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        this.errorMessage = reply;
        if (CUtil.ExtractString(reply, 0, fieldSeparator).equals("OK")) {
            return 0;
        }
        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
        return 104;
    }

    /**
     * Subcommand 7 sends the rectangle as left, top, right and bottom, in that order.
     */
    int frameRect(CRect rect, StringP errorMessage) {
        char fieldSeparator = '\b';
        String fieldSeparatorText = String.valueOf(fieldSeparator);

        boolean success = sendMessage("62",
                "7" + fieldSeparatorText + CUtil.IntToString(rect.getLeft()) + fieldSeparatorText + CUtil.IntToString(rect.getTop()) + fieldSeparatorText + CUtil.IntToString(rect.getRight()) + fieldSeparatorText + CUtil.IntToString(rect.getBottom()),
                1);
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error sending HDC FramRect request!";
            return 101;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error receiving HDC FramRect request answer or timeout occurred!";
            return 102;
        }

        if (!answerCode.equals("63")) {
            errorMessage.m_str = "Invalid answer received to HDC FramRect request!";
            return 103;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        this.errorMessage = reply;
        if (CUtil.ExtractString(reply, 0, fieldSeparator).equals("OK")) {
            return 0;
        }
        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
        return 104;
    }

    /**
     * Subcommand 9 sends the five integers in parameter order: left, top, width, height and color.
     */
    int drawLine(int left, int top, int width, int height, int color, StringP errorMessage) {
        char fieldSeparator = '\b';
        String fieldSeparatorText = String.valueOf(fieldSeparator);

        boolean success = sendMessage("62",
                "9" + fieldSeparatorText + CUtil.IntToString(left) + fieldSeparatorText + CUtil.IntToString(top) + fieldSeparatorText + CUtil.IntToString(width) + fieldSeparatorText + CUtil.IntToString(height) + fieldSeparatorText + CUtil.IntToString(color),
                1);
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error sending HDC DrawLine request!";
            return 101;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error receiving HDC DrawLine request answer or timeout occurred!";
            return 102;
        }

        if (!answerCode.equals("63")) {
            errorMessage.m_str = "Invalid answer received to HDC DrawLine request!";
            return 103;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        this.errorMessage = reply;
        if (CUtil.ExtractString(reply, 0, fieldSeparator).equals("OK")) {
            return 0;
        }
        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
        return 104;
    }

    /**
     * Subcommand 8 sends the bounding rectangle in the same order as frameRect.
     */
    int drawEllipse(CRect rect, StringP errorMessage) {
        char fieldSeparator = '\b';
        String fieldSeparatorText = String.valueOf(fieldSeparator);

        boolean success = sendMessage("62",
                "8" + fieldSeparatorText + CUtil.IntToString(rect.getLeft()) + fieldSeparatorText + CUtil.IntToString(rect.getTop()) + fieldSeparatorText + CUtil.IntToString(rect.getRight()) + fieldSeparatorText + CUtil.IntToString(rect.getBottom()),
                1);
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error sending HDC Ellipse request!";
            return 101;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error receiving HDC Ellipse request answer or timeout occurred!";
            return 102;
        }

        if (!answerCode.equals("63")) {
            errorMessage.m_str = "Invalid answer received to HDC Ellipse request!";
            return 103;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        this.errorMessage = reply;
        if (CUtil.ExtractString(reply, 0, fieldSeparator).equals("OK")) {
            return 0;
        }
        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
        return 104;
    }

    /**
     * Subcommand 10 sends the text and the weight. On OK, the second reply field is parsed with
     * CUtil.StringToInt into height; on any failure, height is left untouched. Example: the reply
     * OK, '\b', 24 sets height.value to 24.
     */
    int getTextHeight(String text, int weight, IntP height, StringP errorMessage) {
        char fieldSeparator = '\b';
        String fieldSeparatorText = String.valueOf(fieldSeparator);

        boolean success = sendMessage("62",
                "10" + fieldSeparatorText + text + fieldSeparatorText + CUtil.IntToString(weight),
                1);
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error sending HDC GetTextHeight request!";
            return 101;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error receiving HDC GetTextHeight request answer or timeout occurred!";
            return 102;
        }

        if (!answerCode.equals("63")) {
            errorMessage.m_str = "Invalid answer received to HDC GetTextHeight request!";
            return 103;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        this.errorMessage = reply;
        if (CUtil.ExtractString(reply, 0, fieldSeparator).equals("OK")) {
            height.value = CUtil.StringToInt(CUtil.ExtractString(reply, 1, fieldSeparator));
            return 0;
        }
        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
        return 104;
    }

    /**
     * Subcommand 11 sends the text, then the rectangle's left, top, right and bottom, then the
     * flags formatted as a long.
     */
    int drawText(String text, CRect rect, long flags, StringP errorMessage) {
        char fieldSeparator = '\b';
        String fieldSeparatorText = String.valueOf(fieldSeparator);

        boolean success = sendMessage("62",
                "11" + fieldSeparatorText + text + fieldSeparatorText + CUtil.IntToString(rect.getLeft()) + fieldSeparatorText + CUtil.IntToString(rect.getTop()) + fieldSeparatorText + CUtil.IntToString(rect.getRight()) + fieldSeparatorText + CUtil.IntToString(rect.getBottom()) + fieldSeparatorText + CUtil.LongToString(flags),
                1);
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error sending HDC DrawText request!";
            return 101;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error receiving HDC DrawText request answer or timeout occurred!";
            return 102;
        }

        if (!answerCode.equals("63")) {
            errorMessage.m_str = "Invalid answer received to HDC DrawText request!";
            return 103;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        this.errorMessage = reply;
        if (CUtil.ExtractString(reply, 0, fieldSeparator).equals("OK")) {
            return 0;
        }
        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
        return 104;
    }

    /**
     * Subcommand 13 uses the same exchange as getTextHeight and writes the second reply field into
     * width.
     */
    int getTextWidth(String text, int weight, IntP width, StringP errorMessage) {
        char fieldSeparator = '\b';
        String fieldSeparatorText = String.valueOf(fieldSeparator);

        boolean success = sendMessage("62",
                "13" + fieldSeparatorText + text + fieldSeparatorText + CUtil.IntToString(weight),
                1);
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error sending HDC GetTextWidth request!";
            return 101;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error receiving HDC GetTextWidth request answer or timeout occurred!";
            return 102;
        }

        if (!answerCode.equals("63")) {
            errorMessage.m_str = "Invalid answer received to HDC GetTextWidth request!";
            return 103;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        this.errorMessage = reply;
        if (CUtil.ExtractString(reply, 0, fieldSeparator).equals("OK")) {
            width.value = CUtil.StringToInt(CUtil.ExtractString(reply, 1, fieldSeparator));
            return 0;
        }
        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
        return 104;
    }

    /**
     * Sends subcommand 12 with the path, the size of the uncompressed file, the position and the
     * size, then streams the file with sendImageFile. A negative sendImageFile result, meaning the
     * server did not answer OK, triggers another pass that resends the subcommand first. A
     * positive result fails at once with 102. Only after a 0 does it read the drawing answer 63.
     */
    int drawImage(String filePath, int left, int top, int width, int height, StringP errorMessage) {
        char fieldSeparator = '\b';
        String fieldSeparatorText = String.valueOf(fieldSeparator);

        // Example: with params.retries equal to 2, attempts takes the values 2, 1 and 0, so the
        // loop makes at most three passes.
        int attempts = this.params.retries;
        errorMessage.m_str = "";

        int sendResult = -1;
        while (attempts >= 0) {
            boolean success = sendMessage("62",
                    "12" + fieldSeparatorText + filePath + fieldSeparatorText + CUtil.LongToString(CUtil.GetFileSize(filePath)) + fieldSeparatorText + CUtil.LongToString(left) + fieldSeparatorText + CUtil.LongToString(top) + fieldSeparatorText + CUtil.LongToString(width) + fieldSeparatorText + CUtil.LongToString(height),
                    1);
            if (!success) {
                disconnect();
                errorMessage.m_str = "Error sending HDC DrawImage request!";
                return 101;
            }

            // sendImageFile leaves its own error text in errorMessage, and the failure branches
            // below prefix that text.
            sendResult = sendImageFile(filePath, errorMessage);
            // Each pass uses up one attempt before its result is checked.
            attempts--;
            if (sendResult < 0) {
                continue;
            }
            if (sendResult > 0) {
                disconnect();
                errorMessage.m_str = "Error sending HDC DrawImage request!\r\n" + errorMessage.m_str;
                return 102;
            }
            break;
        }

        // A nonzero result reaches this line only when every pass returned a negative value.
        if (sendResult != 0) {
            disconnect();
            errorMessage.m_str = "Error sending HDC DrawImage request!\r\n" + errorMessage.m_str;
            return 103;
        }

        // Clears the text that sendImageFile left behind before the drawing answer is read.
        errorMessage.m_str = "";

        boolean receiveSuccess = receiveAnswer();
        if (!receiveSuccess) {
            disconnect();
            errorMessage.m_str = "Error receiving HDC DrawImage request answer or timeout occurred!";
            return 104;
        }

        if (!answerCode.equals("63")) {
            errorMessage.m_str = "Invalid answer received to HDC DrawImage request!";
            return 105;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        this.errorMessage = reply;
        if (CUtil.ExtractString(reply, 0, fieldSeparator).equals("OK")) {
            return 0;
        }
        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
        return 106;
    }

    /**
     * Subcommand 2 takes no arguments and returns codes 61 to 64.
     */
    int finishDocument(StringP errorMessage) {
        char fieldSeparator = '\b';

        boolean success = sendMessage("62", "2", 1);
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error sending HDC FinishDocument request!";
            return 61;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error receiving HDC FinishDocument request answer or timeout occurred!";
            return 62;
        }

        if (!answerCode.equals("63")) {
            errorMessage.m_str = "Invalid answer received to HDC FinishDocument request!";
            return 63;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        this.errorMessage = reply;
        if (CUtil.ExtractString(reply, 0, fieldSeparator).equals("OK")) {
            return 0;
        }
        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
        return 64;
    }

    /**
     * Subcommand 3. On OK, reply fields 1 to 4 fill ppiX, ppiY, horzSize and vertSize in that
     * order. It returns codes 71 to 74 and leaves the outputs untouched on failure.
     */
    int getDeviceCaps(IntP ppiX, IntP ppiY, IntP horzSize, IntP vertSize, StringP errorMessage) {
        char fieldSeparator = '\b';

        boolean success = sendMessage("62", "3", 1);
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error sending HDC GetDeviceCaps request!";
            return 71;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            errorMessage.m_str = "Error receiving HDC GetDeviceCaps request answer or timeout occurred!";
            return 72;
        }

        if (!answerCode.equals("63")) {
            errorMessage.m_str = "Invalid answer received to HDC GetDeviceCaps request!";
            return 73;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        this.errorMessage = reply;
        if (CUtil.ExtractString(reply, 0, fieldSeparator).equals("OK")) {
            ppiX.value = CUtil.StringToInt(CUtil.ExtractString(reply, 1, fieldSeparator));
            ppiY.value = CUtil.StringToInt(CUtil.ExtractString(reply, 2, fieldSeparator));
            horzSize.value = CUtil.StringToInt(CUtil.ExtractString(reply, 3, fieldSeparator));
            vertSize.value = CUtil.StringToInt(CUtil.ExtractString(reply, 4, fieldSeparator));
            return 0;
        }
        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
        return 74;
    }

    /**
     * Sends subcommand 0 and then code 90 without waiting for any answer, pauses 500 ms and drops
     * the link. It returns -1 or -2 if either send fails.
     */
    int resetHdc() {
        boolean success = sendMessage("62", "0", 1);
        if (!success) {
            disconnect();
            return -1;
        }

        success = sendMessage("90", "", 1);
        if (!success) {
            disconnect();
            return -2;
        }

        CUtil.Sleep(500);
        disconnect();
        return 0;
    }

    /**
     * Stores every connection argument on the instance so that reconnect can replay them later. It
     * then runs identify over TCP for type 3 or Bluetooth for type 4; any other type returns 1
     * without opening anything. Only after the database login in sendConnectionRequest returns 0
     * does it mark the client connected and start the keep-alive thread. On failure, the
     * errorMessage field is copied into the caller's StringP and the identify or login code is
     * returned.
     */
    int connect2(MISCommParameters connectionParams, CDadosCarregados.DBType dbType, String odbcDriver,
                 String dataSource, String userId, String password, int oledbInt1, String oledbString1,
                 int oledbInt2, String oledbString2, boolean firstFlag, boolean secondFlag,
                 StringP errorMessage) {
        this.resultData = "";
        this.errorMessage = "";
        this.params = connectionParams;
        this.timeout = connectionParams.timeout;
        this.dbType = dbType;
        this.odbcDriver = odbcDriver;
        this.dataSource = dataSource;
        this.userId = userId;
        this.password = password;
        this.oledbInt1 = oledbInt1;
        this.oledbString1 = oledbString1;
        this.oledbInt2 = oledbInt2;
        this.oledbString2 = oledbString2;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        // statusCharA and statusCharB are reset to '0' at the start of every session-opening
        // method.
        this.statusCharA = '0';
        this.statusCharB = '0';

        int identifyResult;
        if (connectionParams.connectionType == 3) {
            identifyResult = identify(connectionParams.retries, false);
        } else if (connectionParams.connectionType == 4) {
            identifyResult = identify(connectionParams.retries, true);
        } else {
            return 1;
        }

        // identify closes the link itself on its failure paths, so no disconnect is needed here.
        if (identifyResult != 0) {
            errorMessage.m_str = this.errorMessage;
            return identifyResult;
        }

        identifyResult = sendConnectionRequest(dbType, odbcDriver, dataSource, userId, password,
                oledbInt1, oledbString1, oledbInt2, oledbString2, firstFlag, secondFlag);

        // identify left the link open, so a failed login must close it here.
        if (identifyResult != 0) {
            disconnect();
            errorMessage.m_str = this.errorMessage;
            return identifyResult;
        }

        // Set only after the login succeeds, so isConnected stays false through a half-open
        // handshake.
        this.connected = true;
        startKeepAliveThread();
        return 0;
    }

    /**
     * Builds the '\b'-separated login payload, whose first field is a DBType ordinal. The OLEDB
     * layout carries oledbInt1, oledbString1, oledbInt2, the data source, the user, the encrypted
     * password, the encrypted oledbString2 and the two flags as 1 or 0. It expects answer 12: OK
     * gives 0, NOTOK gives 54 with the text after its first five characters in errorMessage, and
     * anything else gives 55. A send or receive failure disconnects (51, 52); a wrong code returns
     * 53 and leaves the link open.
     */
    int sendConnectionRequest(CDadosCarregados.DBType dbType, String odbcDriver, String dataSource,
                              String userId, String password, int oledbInt1, String oledbString1,
                              int oledbInt2, String oledbString2, boolean firstFlag, boolean secondFlag) {
        char fieldSeparator = '\b';
        String fieldSeparatorText = String.valueOf(fieldSeparator);
        String firstFlagStr = firstFlag ? "1" : "0";
        String secondFlagStr = secondFlag ? "1" : "0";

        boolean success;
        if (dbType == CDadosCarregados.DBType.OLEDB) {
            String message = CUtil.IntToString(CDadosCarregados.DBType.OLEDB.ordinal())
                    + fieldSeparatorText + CUtil.IntToString(oledbInt1)
                    + fieldSeparatorText + oledbString1
                    + fieldSeparatorText + CUtil.IntToString(oledbInt2)
                    + fieldSeparatorText + dataSource
                    + fieldSeparatorText + userId
                    + fieldSeparatorText + CUtil.EncryptString(password, gApplicationKeysPasswordEncryptKey, true)
                    + fieldSeparatorText + CUtil.EncryptString(oledbString2, gApplicationKeysPasswordEncryptKey, true)
                    + fieldSeparatorText + firstFlagStr
                    + fieldSeparatorText + secondFlagStr;

            success = sendMessage("19",
                    message,
                    1);
        } else {
            // Any dbType other than OLEDB, null included, is sent with the ODBC ordinal, followed
            // by the driver, data source, user, encrypted password and the two flags.
            String message = CUtil.IntToString(CDadosCarregados.DBType.ODBC.ordinal())
                    + fieldSeparatorText + odbcDriver
                    + fieldSeparatorText + dataSource
                    + fieldSeparatorText + userId
                    + fieldSeparatorText + CUtil.EncryptString(password, gApplicationKeysPasswordEncryptKey, true)
                    + fieldSeparatorText + firstFlagStr
                    + fieldSeparatorText + secondFlagStr;

            success = sendMessage("19",
                    message,
                    1);
        }

        if (!success) {
            disconnect();
            this.errorMessage = "Error sending ODBC connection request!";
            return 51;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            this.errorMessage = "Error receiving ODBC connection request answer or timeout occurred!";
            return 52;
        }

        if (!this.answerCode.equals("12")) {
            this.errorMessage = "Invalid answer received to ODBC connection request!";
            return 53;
        }

        // Example: a reply of NOTOKbad login puts bad login into errorMessage and returns 54.
        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        if (reply.equals("OK")) {
            return 0;
        } else if (CUtil.StringLeft(reply, 5).equals("NOTOK")) {
            this.errorMessage = CUtil.StringMid(reply, 5);
            return 54;
        } else {
            return 55;
        }
    }

    /**
     * Starts the background pinger and always returns true. The flags are set before the thread
     * starts, so a waitForThreadStop issued right after this call already sees threadRunning and
     * waits for the thread to notice stopRequested.
     */
    boolean startKeepAliveThread() {
        // One keep-alive thread at a time: they share the running flag.
        if (this.threadRunning) waitForThreadStop();
        // Must be cleared before the thread starts; otherwise its idle loop would exit on its
        // first check.
        this.stopRequested = false;
        this.threadRunning = true;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                keepAliveLoop(CODBC_Client.this);
            }
        });
        thread.start();
        try {
            // Raising the priority past the maximum throws IllegalArgumentException, which is
            // ignored, so the thread keeps its original priority.
            thread.setPriority(thread.getPriority() + 1);
        } catch (IllegalArgumentException ignore) {
        }
        return true;
    }

    /**
     * Runs on the keep-alive thread. It first idles in 1000 short sleeps of
     * params.timeout*1000/4000 ms each, checking stopRequested before each one; with a 30 second
     * timeout, integer division makes each sleep 7 ms, about 7 s in all. It then sends a ping
     * every quarter of the timeout and exits when asked to stop or when a ping fails.
     */
    void keepAliveLoop(CODBC_Client client) {
        // Stay idle for a while before starting to ping the server
        for (int i = 0; i < 1000; i++) {
            // Clearing threadRunning before returning is what allows waitForThreadStop to report
            // success.
            if (client.stopRequested) {
                client.threadRunning = false;
                return;
            }

            CUtil.Sleep(client.params.timeout * 1000 / 4000);
        }

        boolean exiting = false;
        while (true) {
            // pingServer goes through sendMessage, so it takes ioLock and clears connected when it
            // fails.
            boolean sendOk = client.pingServer();
            if (!sendOk) {
                // disconnect() waits for this thread to stop, so it first says it has.
                client.threadRunning = false;
                client.disconnect();
                break;
            }

            for (int i = 0; i < 10; i++) {
                if (client.stopRequested) {
                    exiting = true;
                    break;
                }

                // Each step is params.timeout*1000/40 ms; with a 30 second timeout, that is 750
                // ms, or 7.5 s between pings.
                CUtil.Sleep(client.params.timeout * 1000 / (4 * 10));
            }

            if (exiting) {
                break;
            }
        }

        // Both exits from the ping loop reach this line; on the failed-ping path, the flag is
        // already false.
        client.threadRunning = false;
    }

    /**
     * Stops the keep-alive thread first, so it cannot write to streams that are being closed, then
     * closes the socket for types 3 and 4 and clears connected. The link is closed even if the
     * thread did not stop within the wait limit.
     */
    void disconnect() {
        waitForThreadStop();
        if (this.params.connectionType == 3 || this.params.connectionType == 4) {
            closeConnection();
        }

        this.connected = false;
    }

    /**
     * Runs one query and loads its result into resultData, resultRows, rowCount and the row
     * cursor. The keep-alive thread stays stopped for the whole exchange and is restarted through
     * finishRead on the paths that return 0, 1, -3, -4 and -6; paths that disconnect leave it
     * stopped. Other results are 2 for the injection check, a reconnect code, -1 when the resend
     * fails, and -2 or -5 when a read fails.
     */
    int executeQuery(String query) {
        // If the thread does not stop within waitForThreadStop's limit, the link is rebuilt from
        // the saved connect2 arguments before the query is sent.
        if (!waitForThreadStop()) {
            disconnect();

            int reconnectResult = reconnect(new StringP(""));
            if (reconnectResult != 0) {
                return reconnectResult;
            }
        }

        // The previous result is cleared first, so an early return leaves rowIndex at -1 and
        // hasRow false.
        this.resultData = "";
        this.errorMessage = "";
        this.rowIndex = -1;
        this.rowCount = -1;
        this.endOfRows = true;

        // Checks each semicolon in turn. One preceded by an even number of single quotes lies
        // outside any string literal, and the query is rejected with 2. After an accepted
        // semicolon, the scan skips past the next quote and resumes at the next semicolon after
        // it. Example: SELECT 'a;b' has one quote before its semicolon, so the scan continues in
        // b', skips that quote and finds no more semicolons. SELECT 1; SELECT 2 has no quote
        // before its semicolon and is rejected.
        if (this.checkSqlInjection) {
            String tempQuery = query;
            int pos = tempQuery.indexOf(';');
            while (pos >= 0) {
                String beforeSemicolon = CUtil.StringLeft(tempQuery, pos);
                int quoteCount = CUtil.CountChars(beforeSemicolon, '\'');
                if (quoteCount % 2 == 0) {
                    this.errorMessage = "Unauthorized SQL Injection detected!";
                    return 2;
                }

                tempQuery = CUtil.StringMid(tempQuery, pos + 1);
                pos = tempQuery.indexOf('\'');
                if (pos >= 0) {
                    tempQuery = CUtil.StringMid(tempQuery, pos + 1);
                    pos = tempQuery.indexOf(';');
                }
            }
        }

        // Code 13 carries the query text. On a failed send, the link is rebuilt once and the send
        // is repeated.
        boolean success = sendMessage("13", query, 1);
        if (!success) {
            disconnect();

            int reconnectResult = reconnect(new StringP(""));
            if (reconnectResult != 0) {
                return reconnectResult;
            }

            success = sendMessage("13", query, 1);
            if (!success) {
                disconnect();
                return -1;
            }
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            return -2;
        }

        // The first answer must be code 15, whose payload is either NOTOK with error text or OK
        // followed by the row count.
        if (!this.answerCode.equals("15")) {
            finishRead();
            return -3;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        if (CUtil.StringLeft(reply, 5).equals("NOTOK")) {
            this.errorMessage = CUtil.StringMid(reply, 5);
            finishRead();
            return 1;
        }

        if (!CUtil.StringLeft(reply, 2).equals("OK")) {
            finishRead();
            return -4;
        }

        // Example: a payload of OK3 sets rowCount to 3 and endOfRows to false.
        this.rowCount = CUtil.StringToInt(CUtil.StringMid(reply, 2));
        this.endOfRows = this.rowCount <= 0;
        this.resultRows = new String[0];
        List<String> rows = new ArrayList<String>();

        success = receiveAnswer();
        if (!success) {
            disconnect();
            return -5;
        }

        // recordIndex 0 is the column header and records 1 to rowCount become rows. Records past
        // the announced count are read and dropped, so the stream stays in step until the closing
        // 17.
        int recordIndex = 0;
        while (true) {
            // Any code other than 14 (a record) or 17 ends the read with -6.
            if (!this.answerCode.equals("14") && !this.answerCode.equals("17")) {
                finishRead();
                return -6;
            }

            // "17" marks the end of the result set
            if (this.answerCode.equals("17")) {
                break;
            }

            // The first record holds the column header line
            if (recordIndex < this.rowCount + 1) {
                if (recordIndex == 0) {
                    this.resultData = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
                } else {
                    rows.add(CUtil.EncodedByteAToString(this.buffer, this.dataLength));
                }
            }

            recordIndex++;

            success = receiveAnswer();
            if (!success) {
                disconnect();
                return -5;
            }
        }

        // If the server stopped early, rowCount shrinks to the number of rows received. Example:
        // OK3 followed by the header, two records and 17 leaves rowCount at 2.
        if (rows.size() < this.rowCount) {
            this.rowCount = rows.size();
        }
        this.resultRows = rows.toArray(new String[0]);

        // prepareRows places the cursor on row 0 when at least one row exists.
        prepareRows();
        finishRead();
        return 0;
    }

    /**
     * Ends a read exchange by restarting the keep-alive thread; it always returns true.
     */
    boolean finishRead() {
        return startKeepAliveThread();
    }

    /**
     * Logs out of a connected session. It stops the pinger, sends code 16 and then code 90 without
     * reading any answers, waits 500 ms and disconnects. It returns 0 at once when not connected,
     * and -1 or -2 when a send fails.
     */
    int closeSession() {
        if (!isConnected()) {
            return 0;
        }

        waitForThreadStop();

        boolean success = sendMessage("16", "", 1);
        if (!success) {
            disconnect();
            return -1;
        }

        success = sendMessage("90", "", 1);
        if (!success) {
            disconnect();
            return -2;
        }

        CUtil.Sleep(500);
        disconnect();
        return 0;
    }

    /**
     * Sets stopRequested and polls threadRunning up to 4000 times, sleeping
     * params.timeout*1000/3000 ms before each check; with a 30 second timeout, each step is 10 ms
     * and the whole wait is at most 40 s. Even with no thread running, one sleep happens before
     * the first check. Returns false if threadRunning is still set after the last step;
     * stopRequested stays set either way.
     */
    boolean waitForThreadStop() {
        int i;
        this.stopRequested = true;

        for (i = 0; i < 4000; i++) {
            CUtil.Sleep(this.params.timeout * 1000 / 3000);
            if (!this.threadRunning) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns a text payload into bytes and sends it as one frame under ioLock. With encoded equal
     * to 1, the text goes through CUtil.StringToEncodedByteA and the byte count of the result is
     * the length. Otherwise CUtil.StringToByteA is used with the string's character count. Any
     * failed send marks the client as not connected.
     */
    boolean sendMessage(String code, String payload, int encoded) {
        this.ioLock.lock();
        boolean sent;
        if (encoded == 1) {
            byte[] encodedBytes = CUtil.StringToEncodedByteA(payload);
            sent = sendPacket(code, encodedBytes, encodedBytes.length, this.params.retries);
        } else {
            sent = sendPacket(code, CUtil.StringToByteA(payload), payload.length(), this.params.retries);
        }
        this.ioLock.unlock();
        if (!sent) {
            this.connected = false;
        }
        return sent;
    }

    /**
     * Wraps payloadLength bytes of payload in a frame and writes it. When AES256 is selected and
     * the payload is not empty, the bytes are first replaced by their encryption under sessionKey,
     * so the length field gives the encrypted size. Types other than 3 and 4 send nothing and
     * return false.
     */
    boolean sendPacket(String code, byte[] payload, int payloadLength, int retries) {
        int totalSize;
        if (this.params.encryptionType == MISCommParameters.MIS_EncryptionType.AES256 && payloadLength > 0) {
            ByteAP encryptedPayload = new ByteAP(null);
            IntP encryptedLength = new IntP(0);
            CUtil.EncryptAES(this.sessionKey, payload, payloadLength, encryptedPayload, encryptedLength, false, true, true, this.random);
            payload = encryptedPayload.value;
            payloadLength = encryptedLength.value;
        }

        if (this.params.connectionType != 3 && this.params.connectionType != 4) {
            return false;
        }

        // Frame: 22, two-character code, length field, payload, 23
        int headerSize;
        byte[] frameBuffer;
        // Under 10000 bytes, the header is 7 bytes: 22 at index 0, the code at 1 and 2, and a
        // 4-character length from CUtil.MakeNumLength at 3 to 6. Example: a 5-byte payload with
        // code 13 gives a 13-byte frame, with the payload at 7 to 11 and 23 at 12.
        if (payloadLength < 10000) {
            totalSize = payloadLength + 7 + 1;
            headerSize = 2 + 1 + 4;
            frameBuffer = new byte[totalSize];
            frameBuffer[0] = 22;
            CUtil.CopyStringToByteA(code, 2, frameBuffer, 1);
            String lengthText = CUtil.MakeNumLength(payloadLength, 4);
            CUtil.CopyStringToByteA(lengthText, 4, frameBuffer, 3);
        } else {
            // A leading 5 announces a nine-digit length field
            totalSize = payloadLength + 13 + 1;
            // The long header is 13 bytes: 22, the code, the marker byte 5 at index 3 and a
            // 9-character length at 4 to 12, so the payload starts at 13. A 20000-byte payload
            // makes a 20014-byte frame.
            headerSize = 2 + 1 + 1 + 9;
            frameBuffer = new byte[totalSize];
            frameBuffer[0] = 22;
            CUtil.CopyStringToByteA(code, 2, frameBuffer, 1);
            frameBuffer[3] = 5;
            String lengthText = CUtil.MakeNumLength(payloadLength, 9);
            CUtil.CopyStringToByteA(lengthText, 9, frameBuffer, 4);
        }

        if (payloadLength > 0) {
            System.arraycopy(payload, 0, frameBuffer, headerSize, payloadLength);
        }

        // totalSize always equals headerSize + payloadLength + 1, so the closing 23 fills the last
        // byte.
        frameBuffer[headerSize + payloadLength] = 23;
        return writeSocket(frameBuffer, headerSize + payloadLength + 1);
    }

    /**
     * Reads frames until one arrives whose code is neither 99 nor 96, or until a read fails,
     * leaving its code in answerCode and its payload in buffer and dataLength. Bytes before the
     * opening 22, and between the payload and the closing 23, are skipped. Types other than 3 and
     * 4 return false without reading.
     */
    boolean receiveAnswer() {
        boolean readOk = false;

        if (this.params.connectionType == 3 || this.params.connectionType == 4) {
            while (true) {
                readOk = waitForByte((byte) 22);
                if (!readOk) {
                    break;
                }

                readOk = readFully(2, this.answerCodeBuffer, 0);
                if (!readOk) {
                    break;
                }

                this.answerCode = CUtil.ByteAToString(this.answerCodeBuffer, 2);
                // A zero byte where the first code character should be is treated as a broken
                // frame.
                if (this.answerCodeBuffer[0] == 0) {
                    readOk = false;
                    break;
                }

                // The first length byte decides the format: 5 announces nine digits, and any other
                // value is the first of four.
                readOk = readFully(1, this.lengthFieldBuffer, 0);
                if (!readOk) {
                    break;
                }

                String lengthText;
                if (this.lengthFieldBuffer[0] == 5) {
                    // The nine digits overwrite the marker byte at index 0.
                    readOk = readFully(9, this.lengthFieldBuffer, 0);
                    if (!readOk) {
                        break;
                    }
                    lengthText = CUtil.ByteAToString(this.lengthFieldBuffer, 9);
                } else {
                    // Reading to offset 1 keeps the byte already read as the first of the four
                    // digits. Example: the bytes '0', '0', '4' and '2' give the text 0042 and a
                    // length of 42.
                    readOk = readFully(3, this.lengthFieldBuffer, 1);
                    if (!readOk) {
                        break;
                    }
                    lengthText = CUtil.ByteAToString(this.lengthFieldBuffer, 4);
                }

                // A zero in the first length position also rejects the frame.
                if (this.lengthFieldBuffer[0] == 0) {
                    readOk = false;
                    break;
                }

                // dataLength takes the announced size before the payload is read.
                int replyLength = CUtil.StringToInt(lengthText);
                this.dataLength = replyLength;
                if (replyLength > 0) {
                    readOk = readPayload(replyLength);
                    if (!readOk) {
                        break;
                    }
                } else {
                    // An empty payload leaves a zero byte at the front of buffer.
                    this.dataLength = 0;
                    this.buffer[0] = 0;
                }

                // Any bytes between the payload and the closing marker are discarded by
                // waitForByte.
                readOk = waitForByte((byte) 23);
                if (!readOk) {
                    break;
                }

                // "99" asks to wait and read again, "96" is a ping reply to skip
                if (!this.answerCode.equals("99")) {
                    if (!this.answerCode.equals("96")) {
                        break;
                    }
                } else {
                    // Sleeps params.timeout*100 ms before reading the next frame; that is 3 s with
                    // a 30 second timeout.
                    CUtil.Sleep(this.params.timeout * 100);
                }
            }
        }

        // Runs after the loop, so skipped 99 and 96 frames are never decrypted; the next frame
        // simply overwrites their payloads.
        if (readOk && this.params.encryptionType == MISCommParameters.MIS_EncryptionType.AES256) {
            decryptBuffer();
        }

        return readOk;
    }

    /**
     * Sends an empty code 96 frame and does not wait for any answer.
     */
    boolean pingServer() {
        return sendMessage("96", "", 1);
    }

    /**
     * Reads one byte into target[0]. End of stream, a zero-byte read and an IOException, including
     * a socket read timeout, all give false.
     */
    boolean readByte(byte[] target) {
        try {
            int bytesRead = this.inputStream.read(target, 0, 1);
            return bytesRead == 1;
        } catch (IOException ignore) {
            return false;
        }
    }

    /**
     * Discards bytes until one equals expected. It has no byte limit of its own and ends only on a
     * match or a failed read.
     */
    boolean waitForByte(byte expected) {
        byte[] oneByte = new byte[1];
        while (true) {
            boolean readOk = readByte(oneByte);
            if (!readOk) {
                return false;
            }
            if (oneByte[0] == expected) {
                return true;
            }
        }
    }

    /**
     * Replaces the first dataLength bytes of buffer with their decryption under sessionDecryptKey,
     * updates dataLength and writes a zero byte after the plain text. An empty payload is left as
     * it is.
     */
    void decryptBuffer() {
        if (this.dataLength == 0) {
            return;
        }

        ByteAP decryptedBuffer = new ByteAP(null);
        IntP decryptedLength = new IntP(0);
        CUtil.DecryptAES(this.sessionDecryptKey, this.buffer, this.dataLength, decryptedBuffer, decryptedLength, false, true, true);
        System.arraycopy(decryptedBuffer.value, 0, this.buffer, 0, decryptedLength.value);
        this.dataLength = decryptedLength.value;
        this.buffer[this.dataLength] = 0;
    }

    /**
     * Grows buffer to length + 100 bytes when needed, using a new empty array, so any bytes
     * already in buffer are lost. A buffer that is already large enough is kept unchanged.
     */
    void ensureBufferCapacity(int length) {
        int required = length + 100;
        if (required > this.bufferCapacity) {
            this.bufferCapacity = required;
            this.buffer = new byte[this.bufferCapacity];
        }
    }

    /**
     * Reads length bytes into buffer from index 0, in rounds that at most double the amount
     * received. It grows buffer with Arrays.copyOf, so earlier bytes survive and 100 spare bytes
     * always follow the target. Example with capacity 10000 and length 25000: the rounds end at
     * 9900, then 19800 (buffer grows to 19900), then 25000 (buffer grows to 25100). Returns false
     * as soon as one round cannot be filled.
     */
    private boolean readPayload(int length) {
        int received = 0;
        while (received < length) {
            // The long arithmetic keeps 2 * received from overflowing an int for very large
            // payloads.
            int target = (int) Math.min((long) length, Math.max((long) this.bufferCapacity - 100, 2L * received));
            // This happens only at the start with a buffer of 100 bytes or less, where both
            // candidates are 0; target then jumps straight to length.
            if (target <= received) {
                target = length;
            }
            if (target + 100 > this.bufferCapacity) {
                this.bufferCapacity = target + 100;
                this.buffer = Arrays.copyOf(this.buffer, this.bufferCapacity);
            }
            if (!readFully(target - received, this.buffer, received)) {
                return false;
            }
            received = target;
        }
        return true;
    }

    /**
     * Opens the link and fills inputStream and outputStream, returning false with a message in
     * errorMessage on any failure. For Bluetooth, it takes the adapter from CDadosCarregados and
     * connects through CUtil.ConnectBluetoothSocket with CDadosCarregados.BT_SPP_UUID. For TCP, it
     * resolves the address, connects plainly or through CUtil.CreateTlsSocket, and sets linger and
     * the read timeout from params.timeout.
     */
    boolean openConnection(boolean useBluetooth) {
        BluetoothDevice device;
        InetSocketAddress socketAddress;

        if (useBluetooth) {
            BluetoothAdapter adapter = CDadosCarregados.m_defaultBluetoothAdapter;
            if (adapter == null) {
                this.errorMessage = "Error retrieving Bluetooth Adapter instance!";
                return false;
            }
            if (!adapter.isEnabled()) {
                this.errorMessage = "Bluetooth Adapter is disabled!";
                return false;
            }

            // Upper-cases, turns dashes into colons and trims, so a lower-case, dash-separated
            // address still passes checkBluetoothAddress.
            String address = this.params.serverAddress.toUpperCase().replace('-', ':').trim();
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                this.errorMessage = "Invalid Bluetooth MAC address!";
                return false;
            }

            device = adapter.getRemoteDevice(address);
            if (device == null) {
                this.errorMessage = "Error connecting to Bluetooth device!";
                return false;
            }

            StringP errorMessage = new StringP("");
            BluetoothSocket socket = CUtil.ConnectBluetoothSocket(adapter, device, CDadosCarregados.BT_SPP_UUID, errorMessage);
            if (socket == null) {
                this.errorMessage = "Error connecting to Bluetooth device!\r\n" + errorMessage.m_str;
                return false;
            }

            this.bluetoothSocket = socket;
            try {
                this.outputStream = this.bluetoothSocket.getOutputStream();
            } catch (IOException e) {
                this.errorMessage = "Unable to retrieve socket Output Stream!\r\n" + e.getMessage();
                // closeConnection is called because bluetoothSocket is already set at this point.
                closeConnection();
                return false;
            }

            try {
                this.inputStream = this.bluetoothSocket.getInputStream();
            } catch (IOException e) {
                try {
                    this.outputStream.close();
                } catch (IOException ignore) {
                }
                this.errorMessage = "Unable to retrieve socket Input Stream!\r\n" + e.getMessage();
                closeConnection();
                return false;
            }
        } else {
            // Parse a dotted IPv4 address without a name lookup when possible
            byte[] ipBytes = new byte[4];
            int index = 0;
            int dotPos = this.params.serverAddress.indexOf('.');
            boolean ipParsed = false;
            // Each of the four parts must be nonempty, numeric and between 0 and 255, and the last
            // part is everything after the third dot. If any part fails, ipParsed stays false and
            // the whole text goes to InetAddress.getByName instead.
            if (dotPos > 0) {
                String octetText = CUtil.StringLeft(this.params.serverAddress, dotPos);
                if (!octetText.equals("") && CUtil.IsNumeric(octetText, octetText.length()) && CUtil.StringToInt(octetText) >= 0 && CUtil.StringToInt(octetText) <= 255) {
                    // Values above 127 become negative in the byte cast, and
                    // InetAddress.getByAddress reads them back as the same unsigned octet.
                    ipBytes[0] = (byte) CUtil.StringToInt(octetText);
                    index = dotPos;
                    dotPos = this.params.serverAddress.indexOf('.', index + 1);
                    if (dotPos > 0) {
                        octetText = CUtil.StringMid(this.params.serverAddress, index + 1, dotPos - index - 1);
                        if (!octetText.equals("") && CUtil.IsNumeric(octetText, octetText.length()) && CUtil.StringToInt(octetText) >= 0 && CUtil.StringToInt(octetText) <= 255) {
                            ipBytes[1] = (byte) CUtil.StringToInt(octetText);
                            index = dotPos;
                            dotPos = this.params.serverAddress.indexOf('.', index + 1);
                            if (dotPos > 0) {
                                octetText = CUtil.StringMid(this.params.serverAddress, index + 1, dotPos - index - 1);
                                if (!octetText.equals("") && CUtil.IsNumeric(octetText, octetText.length()) && CUtil.StringToInt(octetText) >= 0 && CUtil.StringToInt(octetText) <= 255) {
                                    ipBytes[2] = (byte) CUtil.StringToInt(octetText);
                                    index = dotPos;
                                    octetText = CUtil.StringMid(this.params.serverAddress, index + 1);
                                    if (!octetText.equals("") && CUtil.IsNumeric(octetText, octetText.length()) && CUtil.StringToInt(octetText) >= 0 && CUtil.StringToInt(octetText) <= 255) {
                                        ipBytes[3] = (byte) CUtil.StringToInt(octetText);
                                        ipParsed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (ipParsed) {
                try {
                    socketAddress = new InetSocketAddress(InetAddress.getByAddress(ipBytes), this.params.port);
                } catch (Exception e) {
                    this.errorMessage = "Unable to connect to host!\r\n" + e.getMessage();
                    return false;
                }
            } else {
                try {
                    socketAddress = new InetSocketAddress(InetAddress.getByName(this.params.serverAddress), this.params.port);
                } catch (Exception e) {
                    this.errorMessage = "Unable to connect to host!\r\n" + e.getMessage();
                    return false;
                }
            }

            try {
                // The TLS branch passes the timeout, the certificate checks, the fingerprint lists
                // and the client certificate from params to CUtil.CreateTlsSocket.
                if (this.params.encryptionType == MISCommParameters.MIS_EncryptionType.TLS) {
                    this.tcpSocket = CUtil.CreateTlsSocket(socketAddress, this.params.timeout, this.params.serverCertificateIgnoreUntrusted, this.params.serverCertificateIgnoreInvalidName, this.params.serverCertificateFingerPrintList, this.params.serverPublicKeyFingerPrintList, this.params.clientCertificate, this.params.clientCertificatePassword);
                } else {
                    Socket socket = new Socket();
                    this.tcpSocket = socket;
                    // params.timeout is in seconds, so it is multiplied by 1000 for the connect
                    // timeout in milliseconds.
                    socket.connect(socketAddress, this.params.timeout * 1000);
                }
            } catch (Exception e) {
                this.errorMessage = "Unable to connect to host!\r\n" + e.getMessage();
                // The field is cleared, so a later closeConnection does not try to close a socket
                // that failed to connect.
                this.tcpSocket = null;
                return false;
            }

            try {
                // Linger takes seconds and SO_TIMEOUT takes milliseconds. The read timeout makes a
                // stalled read throw, and readFully and readByte turn that into false.
                this.tcpSocket.setSoLinger(true, this.params.timeout);
                this.tcpSocket.setSoTimeout(this.params.timeout * 1000);
            } catch (SocketException e) {
                this.errorMessage = "Unable to set socket timeout!\r\n" + e.getMessage();
                closeConnection();
                return false;
            }

            try {
                this.outputStream = this.tcpSocket.getOutputStream();
            } catch (IOException e) {
                this.errorMessage = "Unable to retrieve socket Output Stream!\r\n" + e.getMessage();
                closeConnection();
                return false;
            }

            try {
                this.inputStream = this.tcpSocket.getInputStream();
            } catch (IOException e) {
                try {
                    this.outputStream.close();
                } catch (IOException ignore) {
                }
                this.errorMessage = "Unable to retrieve socket Input Stream!\r\n" + e.getMessage();
                closeConnection();
                return false;
            }
        }

        return true;
    }

    /**
     * Writes the first length bytes in one call. Any exception, including one from a null stream,
     * returns false and stores the text in errorMessage.
     */
    boolean writeSocket(byte[] data, int length) {
        try {
            this.outputStream.write(data, 0, length);
            return true;
        } catch (Exception e) {
            this.errorMessage = "Error writing to socket!\r\n" + e.getMessage();
            return false;
        }
    }

    /**
     * Reads exactly count bytes into target starting at offset, looping over partial reads. A read
     * that adds nothing, whether it returns 0 or -1 or throws, makes the call return false, so a
     * timeout or a closed stream ends it instead of spinning.
     */
    boolean readFully(int count, byte[] target, int offset) {
        int totalRead = 0;

        try {
            // The first attempt sits outside the loop. Its failure just counts as zero bytes, and
            // the loop then makes one more try before giving up.
            totalRead = this.inputStream.read(target, totalRead + offset, count - totalRead);
        } catch (Exception ignore) {
        }

        if (totalRead < 0) {
            totalRead = 0;
        }

        while (totalRead < count) {
            int bytesReadNow = 0;
            try {
                bytesReadNow = this.inputStream.read(target, totalRead + offset, count - totalRead);
            } catch (Exception ignore) {
            }

            if (bytesReadNow < 0) {
                bytesReadNow = 0;
            }

            int newTotal = totalRead + bytesReadNow;
            if (totalRead == newTotal) {
                return false;
            }

            totalRead = newTotal;
        }

        return true;
    }

    /**
     * Closes both streams and whichever socket is set, ignoring every exception, then clears the
     * socket fields. With neither socket set, it returns at once; it always returns true.
     */
    boolean closeConnection() {
        if (this.tcpSocket == null && this.bluetoothSocket == null) {
            return true;
        }
        try {
            this.outputStream.close();
        } catch (Exception ignore) {
        }
        try {
            this.inputStream.close();
        } catch (Exception ignore) {
        }
        // For a Bluetooth link, tcpSocket is null, so these calls throw into their empty catch
        // blocks.
        try {
            this.tcpSocket.shutdownInput();
        } catch (Exception ignore) {
        }
        try {
            this.tcpSocket.shutdownOutput();
        } catch (Exception ignore) {
        }
        Socket socket = this.tcpSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignore) {
            }
            this.tcpSocket = null;
        }
        BluetoothSocket btSocket = this.bluetoothSocket;
        if (btSocket != null) {
            try {
                btSocket.close();
            } catch (Exception ignore) {
            }
            this.bluetoothSocket = null;
        }
        return true;
    }

    /**
     * Tells whether new connection arguments match the stored ones: connection type, database
     * type, user, password, data source, the OLEDB fields or the ODBC driver, and
     * params.misPassword. Type 1 also compares port, timeout, retries, timewait, baudRate, parity,
     * dataBits, stopBits and communicationType. Type 2 compares those plus dialPhone. All other
     * types compare port, serverAddress, timeout, retries, timewait and communicationType.
     * firstFlag and secondFlag are not compared.
     */
    boolean isSameConnection(MISCommParameters connectionParams, CDadosCarregados.DBType dbType, String odbcDriver, String dataSource, String userId, String password, int oledbInt1, String oledbString1, int oledbInt2, String oledbString2) {
        if (this.params.connectionType != connectionParams.connectionType) {
            return false;
        }
        if (this.dbType != dbType) {
            return false;
        }
        if (!this.userId.equals(userId)) {
            return false;
        }
        if (!this.password.equals(password)) {
            return false;
        }
        if (!this.dataSource.equals(dataSource)) {
            return false;
        }
        // The OLEDB fields are compared only for OLEDB, and the driver only for the other types,
        // matching the two login layouts in sendConnectionRequest.
        if (dbType == CDadosCarregados.DBType.OLEDB) {
            if (this.oledbInt1 != oledbInt1) {
                return false;
            }
            if (!this.oledbString1.equals(oledbString1)) {
                return false;
            }
            if (this.oledbInt2 != oledbInt2) {
                return false;
            }
            if (!this.oledbString2.equals(oledbString2)) {
                return false;
            }
        } else if (!this.odbcDriver.equals(odbcDriver)) {
            return false;
        }

        if (!this.params.misPassword.equals(connectionParams.misPassword)) {
            return false;
        }

        if (connectionParams.connectionType == 1) {
            if (this.params.port != connectionParams.port) {
                return false;
            }
            if (this.params.timeout != connectionParams.timeout) {
                return false;
            }
            if (this.params.retries != connectionParams.retries) {
                return false;
            }
            if (this.params.timewait != connectionParams.timewait) {
                return false;
            }
            if (this.params.baudRate != connectionParams.baudRate) {
                return false;
            }
            if (!this.params.parity.equals(connectionParams.parity)) {
                return false;
            }
            if (this.params.dataBits != connectionParams.dataBits) {
                return false;
            }
            if (this.params.stopBits != connectionParams.stopBits) {
                return false;
            }
            if (!this.params.communicationType.equals(connectionParams.communicationType)) {
                return false;
            }
        } else if (connectionParams.connectionType == 2) {
            if (this.params.port != connectionParams.port) {
                return false;
            }
            if (!this.params.dialPhone.equals(connectionParams.dialPhone)) {
                return false;
            }
            if (this.params.timeout != connectionParams.timeout) {
                return false;
            }
            if (this.params.retries != connectionParams.retries) {
                return false;
            }
            if (this.params.timewait != connectionParams.timewait) {
                return false;
            }
            if (this.params.baudRate != connectionParams.baudRate) {
                return false;
            }
            if (!this.params.parity.equals(connectionParams.parity)) {
                return false;
            }
            if (this.params.dataBits != connectionParams.dataBits) {
                return false;
            }
            if (this.params.stopBits != connectionParams.stopBits) {
                return false;
            }
            if (!this.params.communicationType.equals(connectionParams.communicationType)) {
                return false;
            }
        } else {
            if (this.params.port != connectionParams.port) {
                return false;
            }
            if (!this.params.serverAddress.equals(connectionParams.serverAddress)) {
                return false;
            }
            if (this.params.timeout != connectionParams.timeout) {
                return false;
            }
            if (this.params.retries != connectionParams.retries) {
                return false;
            }
            if (this.params.timewait != connectionParams.timewait) {
                return false;
            }
            if (!this.params.communicationType.equals(connectionParams.communicationType)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Places the cursor on row 0 and returns true when rowCount is positive; otherwise it sets
     * rowIndex to -1 and endOfRows to true.
     */
    boolean prepareRows() {
        if (this.rowCount <= 0) {
            this.rowIndex = -1;
            this.endOfRows = true;
            return false;
        }
        this.endOfRows = false;
        this.rowIndex = 0;
        return true;
    }

    /**
     * Closes any live session, then replays connect2 with the arguments stored by the last
     * connect2 and returns its code.
     */
    int reconnect(StringP errorMessage) {
        if (isConnected()) {
            closeSession();
        }

        return connect2(this.params, this.dbType, this.odbcDriver, this.dataSource, this.userId, this.password, this.oledbInt1, this.oledbString1, this.oledbInt2, this.oledbString2, this.firstFlag, this.secondFlag, errorMessage);
    }

    /**
     * True while a cursor position exists. It stays true after nextRow reports the end, because
     * rowIndex stays on the last row.
     */
    boolean hasRow() {
        return this.rowIndex >= 0;
    }

    /**
     * Advances the cursor by one. Example with rowCount 2 after prepareRows: the first call moves
     * to index 1 and returns true; the second returns false with endOfRows set and rowIndex still
     * at 1.
     */
    boolean nextRow() {
        if (this.rowCount <= 0) {
            this.rowIndex = -1;
            this.endOfRows = true;
            return false;
        }

        if (this.rowIndex < this.rowCount - 1) {
            this.rowIndex++;
            this.endOfRows = false;
            return true;
        }

        this.endOfRows = true;
        return false;
    }

    boolean isConnected() {
        return this.connected;
    }

    String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Returns field number index of the current row, splitting on char 5; without a current row,
     * it returns an empty string.
     */
    String getResultField(int index) {
        if (!hasRow()) {
            return "";
        }
        return CUtil.ExtractString(this.resultRows[this.rowIndex], index, (char) 5);
    }

    /**
     * Counts the char 5 separators in the header line and adds one; for example, three names
     * joined by two separators give 3. An empty header gives 0 instead of 1.
     */
    int getResultColumnCount() {
        int count = CUtil.CountChars(this.resultData, (char) 5) + 1;
        if (count == 1 && this.resultData.equals("")) {
            count = 0;
        }
        return count;
    }

    int getRowCount() {
        return this.rowCount;
    }

    boolean isEndOfRows() {
        return this.endOfRows;
    }

    String[] getResultRows() {
        return this.resultRows;
    }

    /**
     * Runs only the identify handshake with the given parameters, over TCP or Bluetooth. It
     * returns 1 for other types and identify's code otherwise, copying the message into the
     * StringP on failure. No database login or keep-alive thread follows.
     */
    int testConnection(MISCommParameters connectionParams, StringP errorMessage) {
        this.resultData = "";
        this.errorMessage = "";
        this.params = connectionParams;
        this.timeout = connectionParams.timeout;
        this.statusCharA = '0';
        this.statusCharB = '0';

        int result;
        if (connectionParams.connectionType == 3) {
            result = identify(connectionParams.retries, false);
        } else if (connectionParams.connectionType == 4) {
            result = identify(connectionParams.retries, true);
        } else {
            return 1;
        }

        if (result != 0) {
            errorMessage.m_str = this.errorMessage;
            return result;
        }

        return 0;
    }

    /**
     * Opens the link and runs two exchanges on code 01, each expecting answer 02. The first sends
     * the encryption type and a random challenge; the server's OK reply holds its hash of that
     * challenge, its own challenge and key material, which the client checks and uses. The second
     * sends the client's answer with product, terminal, licence and settings. Transport failures
     * retry by recursion, with 250 ms pauses, up to retries more times. A NOTOK reply (8) or a
     * password mismatch (9) ends the call at once.
     */
    int identify(int retries, boolean useBluetooth) {
        if (!openConnection(useBluetooth)) {
            // Return codes: 14 when the link cannot be opened, 5 when a send fails, 6 when no
            // answer arrives, 7 for a wrong answer code, 8 when the server refuses and 9 when the
            // password check fails. With retries equal to 2, a failing step is tried three times
            // in all.
            if (retries > 0) {
                CUtil.Sleep(250);
                return identify(retries - 1, useBluetooth);
            }
            return 14;
        }

        // Each attempt, including a retry, gets a fresh challenge.
        String clientChallenge = CUtil.GetSecureRandomHex(this.random, 32);
        String fieldSeparatorText = String.valueOf('\b');
        // The fields are an empty first field, 4, the encryption type's ordinal and the challenge,
        // all split by '\b'.
        String message1 = fieldSeparatorText + "4"
                + fieldSeparatorText + CUtil.IntToString(this.params.encryptionType.ordinal())
                + fieldSeparatorText + clientChallenge;

        // The first identification exchange always travels unencrypted
        MISCommParameters.MIS_EncryptionType savedType = this.params.encryptionType;
        this.params.encryptionType = MISCommParameters.MIS_EncryptionType.NONE;

        if (!sendMessage("01", message1, 0)) {
            // The saved type is restored on every path out of the first exchange, so the caller's
            // params keep their setting.
            this.params.encryptionType = savedType;
            closeConnection();
            if (retries > 0) {
                CUtil.Sleep(250);
                return identify(retries - 1, useBluetooth);
            }
            this.errorMessage = "Unable to send identification!";
            return 5;
        }

        if (!receiveAnswer()) {
            this.params.encryptionType = savedType;
            closeConnection();
            if (retries > 0) {
                CUtil.Sleep(250);
                return identify(retries - 1, useBluetooth);
            }
            this.errorMessage = "Didn't receive answer to identification request!";
            return 6;
        }

        // Restored before the answer-code check, so every later exit path sees the caller's
        // original setting.
        this.params.encryptionType = savedType;
        if (!this.answerCode.equals("02")) {
            closeConnection();
            if (retries > 0) {
                CUtil.Sleep(250);
                return identify(retries - 1, useBluetooth);
            }
            this.errorMessage = "Invalid answer received to identification request!";
            return 7;
        }

        // Identification replies are read with CUtil.ByteAToString, matching the raw bytes
        // sendMessage sends with encoded set to 0.
        String reply = CUtil.ByteAToString(this.buffer, this.dataLength);
        if (!CUtil.StringLeft(reply, 2).equals("OK")) {
            closeConnection();
            if (CUtil.StringLeft(reply, 5).equalsIgnoreCase("NOTOK")) {
                reply = CUtil.StringMid(reply, 5);
            }
            this.errorMessage = "Identification process failed!\r\n" + reply;
            return 8;
        }

        // Reply layout after OK: characters 2 to 65 hold the server's hash of the client
        // challenge, 66 to 129 the server's challenge and 130 to 193 the key material, each a
        // 64-character field.
        byte[] passwordBytes = CUtil.StringToEncodedByteA(this.params.misPassword);
        if (this.params.encryptionType == MISCommParameters.MIS_EncryptionType.AES256) {
            // The key is the password bytes hashed under the decoded key material, passed once
            // more through CUtil.HexToString. Both sessionKey and sessionDecryptKey receive it.
            String encryptionKeyHex = CUtil.HashWithKey(passwordBytes, passwordBytes.length, CUtil.HexToString(CUtil.StringMid(reply, 130, 64), false));
            encryptionKeyHex = CUtil.HexToString(encryptionKeyHex, false);
            this.sessionKey = encryptionKeyHex;
            this.sessionDecryptKey = encryptionKeyHex;
        }

        // The same keyed hash computed locally must match the server's, compared without regard to
        // case. On a mismatch, an empty 02 frame is sent, the link is closed and 9 is returned
        // without retrying.
        String passwordCheckHex = CUtil.HashWithKey(passwordBytes, passwordBytes.length, CUtil.HexToString(clientChallenge, false));
        if (!passwordCheckHex.equalsIgnoreCase(CUtil.StringMid(reply, 2, 64))) {
            sendMessage("02", "", 0);
            closeConnection();
            this.errorMessage = "Authentication process failed!\r\nInvalid password.";
            return 9;
        }

        String serverChallengeAnswerHex = CUtil.HashWithKey(passwordBytes, passwordBytes.length, CUtil.HexToString(CUtil.StringMid(reply, 66, 64), false));

        String message2 = fieldSeparatorText + "4";

        // The second message goes out under the restored encryption setting, so with AES256 it
        // already travels encrypted with the new session key.
        message2 += fieldSeparatorText + this.params.product
                + fieldSeparatorText + CUtil.LongToString(this.params.nTerminal)
                + fieldSeparatorText + this.params.licenseValidationCode
                + fieldSeparatorText + this.params.version
                + fieldSeparatorText + serverChallengeAnswerHex
                + fieldSeparatorText + "2"
                + fieldSeparatorText + CUtil.IntToString(this.params.timeout)
                + fieldSeparatorText + CUtil.IntToString(this.params.retries)
                + fieldSeparatorText;

        if (!sendMessage("01", message2, 0)) {
            closeConnection();
            if (retries > 0) {
                CUtil.Sleep(250);
                return identify(retries - 1, useBluetooth);
            }
            this.errorMessage = "Unable to send identification!";
            return 5;
        }

        if (!receiveAnswer()) {
            closeConnection();
            if (retries > 0) {
                CUtil.Sleep(250);
                return identify(retries - 1, useBluetooth);
            }
            this.errorMessage = "Didn't receive answer to identification request!";
            return 6;
        }

        if (!this.answerCode.equals("02")) {
            closeConnection();
            if (retries > 0) {
                CUtil.Sleep(250);
                return identify(retries - 1, useBluetooth);
            }
            this.errorMessage = "Invalid answer received to identification request!";
            return 7;
        }

        reply = CUtil.ByteAToString(this.buffer, this.dataLength);
        if (!CUtil.StringLeft(reply, 2).equals("OK")) {
            closeConnection();
            if (CUtil.StringLeft(reply, 5).equalsIgnoreCase("NOTOK")) {
                reply = CUtil.StringMid(reply, 5);
            }
            this.errorMessage = "Identification process failed!\r\n" + reply;
            return 8;
        }

        return 0;
    }

    /**
     * Compresses the file with CUtil.CompressFile into a sibling file with the .LZM suffix,
     * keeping the keep-alive thread running meanwhile, then stops the thread and streams the
     * compressed bytes. Chunks of up to 1000 bytes go out as code 04 frames, followed by code 05
     * with the chunk count, and the server must answer 06 with OK. Most failures also send a code
     * 97 frame with a short text. The compressed file is deleted on every path. Returns 0, -1 for
     * an answer other than OK, or a positive code.
     */
    int sendImageFile(String filePath, StringP errorMessage) {
        startKeepAliveThread();

        String compressedPath = filePath + ".LZM";
        String result = CUtil.CompressFile(2, filePath, compressedPath);
        errorMessage.m_str = result;
        if (!result.equals("")) {
            // Error text from the compressor goes to the server only after the pinger stops, so
            // its frame cannot interleave with a ping.
            waitForThreadStop();
            sendMessage("97", "Error compressing file! " + result, 1);
            new File(compressedPath).delete();
            return 211;
        }

        waitForThreadStop();

        FileInputStream fileStream;
        try {
            fileStream = new FileInputStream(compressedPath);
        } catch (Exception e) {
            errorMessage.m_str = "Error opening image file to send to server!\r\n" + e.toString();
            new File(compressedPath).delete();
            return 201;
        }

        int chunkCount;
        byte[] imageBuffer = new byte[1000];
        int readCount;
        try {
            readCount = fileStream.read(imageBuffer, 0, 1000);
            chunkCount = 0;
            while (readCount > 0) {
                // sendPacket is called directly, so these frames skip ioLock and the text
                // encoding; the keep-alive thread was already stopped.
                boolean write = sendPacket("04", imageBuffer, readCount, this.params.retries);
                if (!write) {
                    sendMessage("97", "Error sending data to server!", 1);
                    fileStream.close();
                    errorMessage.m_str = "Error sending image file to server!";
                    new File(compressedPath).delete();
                    return 204;
                }

                chunkCount++;
                readCount = fileStream.read(imageBuffer, 0, 1000);

                // Sleeps params.timewait*10 ms after each chunk; for example, timewait 5 gives 50
                // ms, or about half a second for a file sent in 10 chunks.
                CUtil.Sleep(this.params.timewait * 10);
            }

            fileStream.close();
        } catch (Exception e) {
            errorMessage.m_str = "Error reading image file to send to server!\r\n" + e.toString();
            try {
                fileStream.close();
            } catch (Exception ignore) {
            }
            new File(compressedPath).delete();
            return 211;
        }

        new File(compressedPath).delete();

        // Example: 2500 compressed bytes go out as chunks of 1000, 1000 and 500, so the count sent
        // is 3.
        String countText = CUtil.IntToString(chunkCount);

        boolean sent = sendMessage("05", countText, 1);
        if (!sent) {
            sendMessage("97", "Error sending data to server!", 1);
            errorMessage.m_str = "Error sending image file to server!";
            return 205;
        }

        if (!receiveAnswer()) {
            sendMessage("97", "Error receiving answer from server!", 1);
            errorMessage.m_str = "Error sending image file to server!";
            return 206;
        }

        // Code 37 carries the server's error text, which is appended to the message.
        if (this.answerCode.equals("37")) {
            errorMessage.m_str = "Error sending image file to server!\r\n" + CUtil.EncodedByteAToString(this.buffer, this.dataLength);
            sendMessage("97", "Server replied with an error!", 1);
            return 207;
        }

        if (!this.answerCode.equals("06")) {
            sendMessage("97", "Error receiving confirmation from server!", 1);
            errorMessage.m_str = "Error sending image file to server!\r\nDidn't receive confirmation!";
            return 208;
        }

        // StringLeft with dataLength keeps no more characters than the number of bytes received.
        String ack = CUtil.StringLeft(CUtil.EncodedByteAToString(this.buffer, this.dataLength), this.dataLength);
        if (!ack.equals("OK")) {
            sendMessage("97", "Server replied with an error!", 1);
            errorMessage.m_str = "Error sending image file to server!";
            return -1;
        }

        return 0;
    }

    /**
     * Runs a one-shot session: identify, send the script as code 24 and read answer 25, then log
     * off with 90, pause 500 ms and disconnect. A reply starting with 0 is a failure whose
     * remaining text goes into the StringP (-4); any other reply clears the StringP and returns 0.
     * No keep-alive thread is started. Failures from identify return its code without copying a
     * message. Other results are -1 for a failed send, -2 for a failed read and -3 for a wrong
     * code.
     */
    int executeScript(MISCommParameters connectionParams, String script, StringP errorMessage) {
        this.resultData = "";
        this.errorMessage = "";
        this.params = connectionParams;
        this.timeout = connectionParams.timeout;
        this.statusCharA = '0';
        this.statusCharB = '0';

        int result;
        if (connectionParams.connectionType == 3) {
            result = identify(connectionParams.retries, false);
        } else if (connectionParams.connectionType == 4) {
            result = identify(connectionParams.retries, true);
        } else {
            return 1;
        }

        if (result != 0) {
            return result;
        }

        boolean success = sendMessage("24", script, 1);
        if (!success) {
            disconnect();
            return -1;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            return -2;
        }

        while (this.answerCode.equals("96")) {
            success = receiveAnswer();
            if (!success) {
                disconnect();
                return -2;
            }
        }

        if (!this.answerCode.equals("25")) {
            disconnect();
            return -3;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        if (CUtil.StringLeft(reply, 1).equals("0")) {
            errorMessage.m_str = CUtil.StringMid(reply, 1);
            disconnect();
            return -4;
        }

        errorMessage.m_str = "";

        sendMessage("90", "", 1);
        CUtil.Sleep(500);
        disconnect();
        return 0;
    }

    /**
     * Uses the same one-shot flow as executeScript, with code 26 carrying destinationTerminal and
     * answer 27. On success, the text after the first reply character goes into the StringP.
     * Before identify sends params.product, it overwrites that field with a fixed value, and the
     * change remains in the caller's MISCommParameters.
     */
    int executeCommand(MISCommParameters connectionParams, String destinationTerminal, StringP errorMessage) {
        this.resultData = "";
        this.errorMessage = "";
        this.params = connectionParams;
        this.params.product = "9263";
        this.timeout = connectionParams.timeout;
        this.statusCharA = '0';
        this.statusCharB = '0';

        int result;
        if (connectionParams.connectionType == 3) {
            result = identify(connectionParams.retries, false);
        } else if (connectionParams.connectionType == 4) {
            result = identify(connectionParams.retries, true);
        } else {
            return 1;
        }

        if (result != 0) {
            return result;
        }

        boolean success = sendMessage("26", destinationTerminal, 1);
        if (!success) {
            disconnect();
            return -1;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            return -2;
        }

        while (this.answerCode.equals("96")) {
            success = receiveAnswer();
            if (!success) {
                disconnect();
                return -2;
            }
        }

        if (!this.answerCode.equals("27")) {
            disconnect();
            return -3;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        if (CUtil.StringLeft(reply, 1).equals("0")) {
            errorMessage.m_str = CUtil.StringMid(reply, 1);
            disconnect();
            return -4;
        }

        errorMessage.m_str = CUtil.StringMid(reply, 1);

        sendMessage("90", "", 1);
        CUtil.Sleep(500);
        disconnect();
        return 0;
    }

    /**
     * Asks for the server's date and time without the identify handshake. It opens the link, sends
     * DATETIME as code 32 in raw bytes and expects code 33, whose payload goes into
     * dateTimeString. No session key is derived here, so AES256 is switched to NONE, and the
     * product and licence code are cleared; these changes persist in the caller's
     * MISCommParameters. Returns 1 for other link types, 2 when the link cannot open, and 4 to 6
     * for send, receive and answer-code failures.
     */
    int getServerDateTime(MISCommParameters connectionParams, StringP dateTimeString) {
        this.resultData = "";
        this.errorMessage = "";
        this.params = connectionParams;
        this.params.product = "";
        this.params.licenseValidationCode = "";
        if (this.params.encryptionType == MISCommParameters.MIS_EncryptionType.AES256) {
            this.params.encryptionType = MISCommParameters.MIS_EncryptionType.NONE;
        }
        this.timeout = connectionParams.timeout;
        this.statusCharA = '0';
        this.statusCharB = '0';

        if (connectionParams.connectionType == 3) {
            if (!openConnection(false)) {
                return 2;
            }
        } else if (connectionParams.connectionType == 4) {
            if (!openConnection(true)) {
                return 2;
            }
        } else {
            return 1;
        }

        boolean sent = sendMessage("32", "DATETIME", 0);
        if (!sent) {
            disconnect();
            return 4;
        }

        boolean received = receiveAnswer();
        if (!received) {
            disconnect();
            return 5;
        }

        if (!this.answerCode.equals("33")) {
            disconnect();
            return 6;
        }

        dateTimeString.m_str = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        disconnect();
        return 0;
    }

    /**
     * Runs a one-shot session while holding a screen-dim wake lock when given a Context with a
     * PowerManager, releasing the lock on every return. After identify, it sends code 28 with the
     * user id, login parameter, domain, password, the flag as 1 or 0 and the destination terminal,
     * split by '\b'. It then expects answer 29 whose first field is OK. The second reply field
     * goes into the StringP on both success and failure. Returns 1, identify's code, or -1 to -4.
     */
    int sendTextCommand(MISCommParameters connectionParams, String userId, String loginParam, String domain, String password, boolean unicodeFlag, int destinationTerminal, StringP errorMessage, Context context) {
        this.resultData = "";
        this.errorMessage = "";
        this.params = connectionParams;
        this.timeout = connectionParams.timeout;
        this.statusCharA = '0';
        this.statusCharB = '0';

        PowerManager.WakeLock wakeLock = null;
        if (context != null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // ON_AFTER_RELEASE keeps the screen on a little longer after release. A failed
                // acquire is ignored, and the exchange proceeds anyway.
                wakeLock = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "ExecuteShellCommand");
                try {
                    wakeLock.acquire();
                } catch (Exception ignore) {
                }
            }
        }

        int result;
        if (this.params.connectionType == 3) {
            result = identify(this.params.retries, false);
        } else if (this.params.connectionType == 4) {
            result = identify(this.params.retries, true);
        } else {
            if (wakeLock != null) {
                wakeLock.release();
            }
            return 1;
        }

        if (result != 0) {
            if (wakeLock != null) {
                wakeLock.release();
            }
            return result;
        }

        char fieldSeparator = '\b';
        String fieldSeparatorText = String.valueOf(fieldSeparator);

        boolean success = sendMessage("28",
                userId
                        + fieldSeparatorText + loginParam
                        + fieldSeparatorText + domain
                        + fieldSeparatorText + password
                        + fieldSeparatorText + (unicodeFlag ? "1" : "0")
                        + fieldSeparatorText + CUtil.IntToString(destinationTerminal),
                1);
        if (!success) {
            disconnect();
            if (wakeLock != null) {
                wakeLock.release();
            }
            return -1;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            if (wakeLock != null) {
                wakeLock.release();
            }
            return -2;
        }

        while (this.answerCode.equals("96")) {
            success = receiveAnswer();
            if (!success) {
                disconnect();
                if (wakeLock != null) {
                    wakeLock.release();
                }
                return -2;
            }
        }

        if (!this.answerCode.equals("29")) {
            disconnect();
            if (wakeLock != null) {
                wakeLock.release();
            }
            return -3;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        if (!CUtil.ExtractString(reply, 0, fieldSeparator).equals("OK")) {
            errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);
            disconnect();
            if (wakeLock != null) {
                wakeLock.release();
            }
            return -4;
        }

        errorMessage.m_str = CUtil.ExtractString(reply, 1, fieldSeparator);

        sendMessage("90", "", 1);
        CUtil.Sleep(500);
        disconnect();
        if (wakeLock != null) {
            wakeLock.release();
        }
        return 0;
    }

    /**
     * Uses the same one-shot flow and wake-lock handling as sendTextCommand, with code 20 and
     * answer 21. The payload is 1 or 0 for waitForResponse, then a 10-character destination field
     * from CUtil.MakeNumLength, then the command with no separator. A reply starting with 0 fails
     * and returns its remaining text; on success, that text is returned only when waitForResponse
     * is true, and otherwise the StringP is left as given.
     */
    int executeShellCommand(MISCommParameters connectionParams, boolean waitForResponse, int destinationTerminal, String command, StringP errorMessage, Context context) {
        this.resultData = "";
        this.errorMessage = "";
        this.params = connectionParams;
        this.timeout = connectionParams.timeout;
        this.statusCharA = '0';
        this.statusCharB = '0';

        PowerManager.WakeLock wakeLock = null;
        if (context != null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_DIM_WAKE_LOCK, "ExecuteShellCommand");
                try {
                    wakeLock.acquire();
                } catch (Exception ignore) {
                }
            }
        }

        int result;
        if (this.params.connectionType == 3) {
            result = identify(this.params.retries, false);
        } else if (this.params.connectionType == 4) {
            result = identify(this.params.retries, true);
        } else {
            if (wakeLock != null) {
                wakeLock.release();
            }
            return 1;
        }

        if (result != 0) {
            if (wakeLock != null) {
                wakeLock.release();
            }
            return result;
        }

        boolean success;
        if (waitForResponse) {
            String message = "1" + CUtil.MakeNumLength(destinationTerminal, 10) + command;
            success = sendMessage("20", message, 1);
        } else {
            String message = "0" + CUtil.MakeNumLength(destinationTerminal, 10) + command;
            success = sendMessage("20", message, 1);
        }

        if (!success) {
            disconnect();
            if (wakeLock != null) {
                wakeLock.release();
            }
            return -1;
        }

        success = receiveAnswer();
        if (!success) {
            disconnect();
            if (wakeLock != null) {
                wakeLock.release();
            }
            return -2;
        }

        while (this.answerCode.equals("96")) {
            success = receiveAnswer();
            if (!success) {
                disconnect();
                if (wakeLock != null) {
                    wakeLock.release();
                }
                return -2;
            }
        }

        if (!this.answerCode.equals("21")) {
            disconnect();
            if (wakeLock != null) {
                wakeLock.release();
            }
            return -3;
        }

        String reply = CUtil.EncodedByteAToString(this.buffer, this.dataLength);
        if (CUtil.StringLeft(reply, 1).equals("0")) {
            errorMessage.m_str = CUtil.StringMid(reply, 1);
            disconnect();
            if (wakeLock != null) {
                wakeLock.release();
            }
            return -4;
        }

        if (waitForResponse) {
            errorMessage.m_str = CUtil.StringMid(reply, 1);
        }

        sendMessage("90", "", 1);
        CUtil.Sleep(500);
        disconnect();
        if (wakeLock != null) {
            wakeLock.release();
        }
        return 0;
    }

    /**
     * On garbage collection, asks a still-running keep-alive thread to stop before the superclass
     * finalizer runs.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (this.threadRunning) {
                waitForThreadStop();
            }
        } finally {
            super.finalize();
        }
    }
}
