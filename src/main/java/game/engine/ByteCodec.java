package game.engine;

import android.content.Context;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;
import java.util.zip.CRC32;

import game.jewelxmas.GameState;

/**
 * Byte, file and dialog helpers shared by the engine and the game: big-endian numbers in byte
 * arrays, checksums, the sync packets' nonce cipher and hex packing, the exchange with the game's
 * server, and the dialogs that the game thread posts to GameView's handler.
 */
public class ByteCodec {

	/** The game's server; the shipped value points at the stand-in on this machine. */
	public static String serverAddress = "http://localhost:8765";

	private static SecureRandom random = new SecureRandom();
	private static byte[] key = null;

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/** Writes the decimal digits of value from buf[0] and returns their count. */
	public static int intToChars(int value, char[] buf) {
		String digits = Integer.toString(value);
		int n = Math.min(digits.length(), buf.length);
		digits.getChars(0, n, buf, 0);
		return n;
	}

	/** Reads a static field by reflection; null when it is missing or unreadable. */
	public static Object getFieldValue(Class<?> owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			return null;
		}
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static String getStackTrace(Throwable t) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	public static void writeLog(String text) {
		Log.e("game", text);
	}

	/** The IMEI, or 18 zeros when the device gives none. */
	public static String getDeviceId(Context context) {
		try {
			String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			if (id != null && id.length() > 0)
				return id.length() > 18 ? id.substring(0, 18) : id;
		} catch (Exception e) {
		}
		return "000000000000000000";
	}

	public static String getDeviceId() {
		return GameState.deviceId;
	}

	/** A stable per-device text, the key of the trial record. */
	public static String getLastMessage(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static byte[] getBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** The trial record's cipher: a repeating xor with the key, so it is its own inverse. */
	public static void encode(byte[] data, byte[] key) {
		for (int i = 0; key.length > 0 && i < data.length; i++)
			data[i] ^= key[i % key.length] + i;
	}

	public static void decode(byte[] data, byte[] key) {
		encode(data, key);
	}

	/** The stored strings are left as they are stored. */
	public static void decode(byte[] out, byte[] key, int len) {
	}

	/** Image headers are left as they are stored. */
	public static void decrypt(byte[] data, byte[] key, int len) {
	}

	/** A private file of the app, or null when it cannot be read. */
	public static byte[] readFile(String name) {
		try (InputStream in = new FileInputStream(new File(GameState.mainActivity.getFilesDir(), name))) {
			return readAll(in);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	public static boolean fileExists(String name) {
		return new File(GameState.mainActivity.getFilesDir(), name).exists();
	}

	/** Fills into from the file when it exists, else leaves it as it is. */
	public static void readBytes(String name, byte[] into) {
		byte[] data = readFile(name);
		if (data != null)
			System.arraycopy(data, 0, into, 0, Math.min(data.length, into.length));
	}

	/** The int stored in the file, or 0. */
	public static int readInt(String name) {
		byte[] data = readFile(name);
		return data == null || data.length < 4 ? 0 : readInt(data, 0);
	}

	public static void writeIntFile(int value, String name) {
		byte[] data = new byte[4];
		writeInt(value, data, 0);
		GameState.gameData.writeFile(name, data);
	}

	/** The ImageCache, which serves the scenes' bitmaps and layouts, with the image loaded in it. */
	public static ImageCache loadBitmap(String path, boolean usePackagedFormat) {
		ImageCache cache = ImageCache.getInstance();
		cache.loadBitmap(path, usePackagedFormat);
		return cache;
	}

	/** The frame rate that the game thread keeps to. */
	public static void setFps(int fps) {
		GameState.targetFps = fps;
	}

	public static void onOutOfMemory(String name, byte[] data, int tries) {
		GameState.collectGarbage();
	}

	public static void setKey(byte[] value) {
		key = value;
	}

	public static void applyKey(byte[] value) {
		key = value;
	}

	public static void reset() {
		key = null;
	}

	public static boolean isValid() {
		return key != null;
	}

	/** No licence server answers here, so no copy is verified. */
	public static boolean verify(Context context) {
		return false;
	}

	public static int writeInt(int value, byte[] b, int off) {
		b[off] = (byte) (value >> 24);
		b[off + 1] = (byte) (value >> 16);
		b[off + 2] = (byte) (value >> 8);
		b[off + 3] = (byte) value;
		return 4;
	}

	public static int readInt(byte[] b, int off) {
		return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | (b[off + 3] & 255);
	}

	/** The packets' ints are fixed 4-byte ints. */
	public static int writeVarInt(int value, byte[] b, int off) {
		return writeInt(value, b, off);
	}

	public static int writeShort(int value, byte[] b, int off) {
		b[off] = (byte) (value >> 8);
		b[off + 1] = (byte) value;
		return 2;
	}

	public static int readShort(byte[] b, int off) {
		return (b[off] & 255) << 8 | (b[off + 1] & 255);
	}

	public static int writeChar(char c, byte[] b, int off) {
		return writeShort(c, b, off);
	}

	public static char readChar(byte[] b, int off) {
		return (char) readShort(b, off);
	}

	public static byte charToByte(char c) {
		return (byte) c;
	}

	public static int hash(byte[] b, int off, int len) {
		CRC32 crc = new CRC32();
		crc.update(b, off, len);
		return (int) crc.getValue();
	}

	/** Mixes the key into the 4 checksum bytes in place. */
	public static void scramble(byte[] checksum, byte[] key) {
		for (int i = 0; i < 4; i++)
			checksum[i] = (byte) ((checksum[i] ^ key[3 - i]) + key[i] * 31);
	}

	public static int checksum(byte[] b, int off, int len) {
		return hash(b, off, len);
	}

	public static int checksum(byte[] b, int len) {
		return hash(b, 0, len);
	}

	public static int hashRange(byte[] b, int off, int len) {
		return hash(b, off, len);
	}

	/** The checksum of b[0..len) that closes every packet both ways. */
	public static int computeChecksum(byte[] b, int len) {
		return hash(b, 0, len);
	}

	public static void fillRandom(byte[] nonce) {
		random.nextBytes(nonce);
	}

	/** Encrypts buf[0..len) in place with a key stream drawn from the nonce. */
	public static void writeNonce(byte[] buf, byte[] nonce, int len) {
		Random stream = new Random(readInt(nonce, 0));
		for (int i = 0; i < len; i++)
			buf[i] ^= stream.nextInt(256);
	}

	public static void decryptBlock(byte[] buf, byte[] nonce, int len) {
		writeNonce(buf, nonce, len);
	}

	/** n bytes as 2n hex chars. */
	public static void encodeChars(byte[] b, char[] chars, int n) {
		for (int i = 0; i < n; i++) {
			chars[2 * i] = Character.forDigit((b[i] >> 4) & 15, 16);
			chars[2 * i + 1] = Character.forDigit(b[i] & 15, 16);
		}
	}

	/** nBytes bytes from the hex chars that start at charOff. */
	public static void unpackChars(char[] chars, int charOff, byte[] dst, int nBytes) {
		for (int i = 0; i < nBytes; i++)
			dst[i] = (byte) (Character.digit(chars[charOff + 2 * i], 16) << 4 | Character.digit(chars[charOff + 2 * i + 1], 16));
	}

	public static void writeCheck(char[] chars, byte[] dst, int nBytes) {
		unpackChars(chars, 0, dst, nBytes);
	}

	/** The length of the hex reply in the buffer. */
	public static int scanLength(char[] chars, int requestLength) {
		int n = 0;
		while (n < chars.length && Character.digit(chars[n], 16) >= 0)
			n++;
		return n;
	}

	/** Sends raw bytes; the reply, empty when there is nothing new, or null on failure. */
	public static byte[] sendRequest(byte[] b, int off, int len) {
		return post("/news", b, off, len);
	}

	/**
	 * Sends chars[0..len) and leaves the reply's chars in their place, closed by a 0 when it is
	 * shorter than the buffer; a failure leaves an empty reply.
	 */
	public static void processOutput(char[] chars, int len) {
		byte[] request = new String(chars, 0, len).getBytes(StandardCharsets.US_ASCII);
		byte[] reply = post("/sync", request, 0, request.length);
		int n = reply == null ? 0 : Math.min(reply.length, chars.length);
		for (int i = 0; i < n; i++)
			chars[i] = (char) reply[i];
		if (n < chars.length)
			chars[n] = 0;
	}

	private static byte[] post(String path, byte[] b, int off, int len) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(serverAddress + path).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(b, off, len);
			}
			if (c.getResponseCode() != 200)
				return null;
			try (InputStream in = c.getInputStream()) {
				return readAll(in);
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Only the tag-90 reply calls this, and it keeps no news flag. */
	public static void clearNewsFlag() {
	}

	private static void postDialog(int kind, String message, String initialText, int mode, int cancelCode,
			int buttonCount) {
		GameView.DialogInfo info = new GameView.DialogInfo();
		info.kind = kind;
		info.message = message;
		info.initialText = initialText;
		info.mode = mode;
		info.cancelCode = cancelCode;
		info.buttonCount = buttonCount;
		Message m = GameState.gameEngine.handler.obtainMessage();
		m.arg1 = 1000;
		m.obj = info;
		GameState.gameEngine.handler.sendMessage(m);
	}

	/** YES sends yesCode, NO sends noCode. */
	public static void showQuestion(String message, int yesCode, int noCode) {
		postDialog(0, message, "", yesCode, noCode, 0);
	}

	public static void showMessage(String message, int okCode) {
		postDialog(1, message, "", okCode, 0, 0);
	}

	/** A message that saves and stops the game; its OK closes it. */
	public static void showMessage(String message, boolean retry) {
		postDialog(4, message, "", retry ? 1 : 0, 0, 0);
	}

	/** A text entry with OK (okCode and the text) and CANCEL (cancelCode). */
	public static void showInput(String message, String initial, int okCode, int cancelCode) {
		postDialog(2, message, initial, okCode, cancelCode, 2);
	}

	public static void showNameInput(String message, String initial, int okCode) {
		postDialog(2, message, initial, okCode, 0, 1);
	}

	/** Saves and finishes on the main thread, since the game thread cannot join itself. */
	public static void exitGame() {
		Message m = GameState.gameEngine.handler.obtainMessage();
		m.arg1 = 2000;
		GameState.gameEngine.handler.sendMessage(m);
	}
}
