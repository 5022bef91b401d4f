/*
 * Stand-in for the game's server (the real one cannot be had): a small HTTP server on this machine
 * that answers the game's profile sync (type 2), profile restore (type 3) and news (type 24)
 * requests. It keeps the profiles it is sent per device id in memory and serves the newest item of
 * a folder of news files. Written from the client's calls in game.jewelxmas.DataSyncThread and
 * game.engine.ByteCodec: big-endian ints, a CRC32 checksum closing each packet, the payload
 * encrypted with a key stream drawn from the packet's 4-byte nonce, and hex text for the
 * char-packed requests.
 *
 * Run: java stubs/gameserver/GameServer.java [port, default 8765] [news folder, default news]
 * A news item is a file <id>.properties (UTF-8) with the keys type (0 shows a link button), text,
 * url, title and image (a PNG file in the same folder); the highest id newer than the client's is
 * sent.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.zip.CRC32;

public class GameServer {
    private final Map<String, Map<String, byte[]>> profilesByDevice = new HashMap<>();
    private final Map<String, String> deviceByName = new HashMap<>();
    private final File newsFolder;
    private static final SecureRandom random = new SecureRandom();
    private HttpServer http;

    public GameServer(File newsFolder) {
        this.newsFolder = newsFolder;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new GameServer(new File(args.length > 1 ? args[1] : "news")).start(port);
        System.out.println("game server stand-in on http://localhost:" + port);
    }

    /** Listens on the loopback port (0 picks a free one) and returns the port. */
    public int start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/sync", e -> answer(e, true));
        http.createContext("/news", e -> answer(e, false));
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange e, boolean hex) {
        try {
            byte[] body = e.getRequestBody().readAllBytes();
            byte[] request = hex ? fromHex(new String(body, StandardCharsets.US_ASCII)) : body;
            byte[] reply = open(request) ? (hex ? toHex(handleSync(request)) : handleNews(request)) : null;
            e.sendResponseHeaders(reply == null ? 400 : 200, reply == null || reply.length == 0 ? -1 : reply.length);
            if (reply != null && reply.length > 0)
                try (OutputStream out = e.getResponseBody()) {
                    out.write(reply);
                }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            e.close();
        }
    }

    /** Checks the closing checksum and decrypts the packet in place; false for a bad packet. */
    public static boolean open(byte[] p) {
        if (p == null || p.length < 12 || readInt(p, p.length - 4) != crc(p, p.length - 4))
            return false;
        crypt(p, readInt(p, p.length - 8), p.length - 8);
        return true;
    }

    /** Encrypts the payload and closes it with its nonce and checksum. */
    public static byte[] seal(byte[] payload) {
        byte[] p = new byte[payload.length + 8];
        System.arraycopy(payload, 0, p, 0, payload.length);
        int nonce = random.nextInt();
        crypt(p, nonce, payload.length);
        writeInt(nonce, p, payload.length);
        writeInt(crc(p, payload.length + 4), p, payload.length + 4);
        return p;
    }

    private synchronized byte[] handleSync(byte[] p) {
        int type = readInt(p, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (type == 2) {
            int at = 4, viewLen = p[at];
            at += 1 + 2 * viewLen;
            String name = chars(p, at + 1, p[at]);
            int size = 1 + 2 * viewLen + 1 + 2 * p[at] + 4 + 1 + 1 + 4 + 4 + 18;
            String device = text(p, 4 + size - 18, 18);
            String owner = deviceByName.get(name);
            if (owner != null && !owner.equals(device)) {
                String free = name.length() > 9 ? name.substring(0, 9) : name;
                int n = 2;
                while (deviceByName.containsKey(free + n))
                    n++;
                free += n;
                out.write(5);
                out.write(free.length());
                for (char c : free.toCharArray()) {
                    out.write(c >> 8);
                    out.write(c);
                }
            } else {
                byte[] profile = new byte[size];
                System.arraycopy(p, 4, profile, 0, size);
                profilesByDevice.computeIfAbsent(device, d -> new LinkedHashMap<>()).put(name, profile);
                deviceByName.put(name, device);
                out.write(2);
                byte[] counts = new byte[16];
                counts[0] = (byte) profilesByDevice.get(device).size();
                out.write(counts, 0, 16);
                byte[] total = new byte[4];
                writeInt(deviceByName.size(), total, 0);
                out.write(total, 0, 4);
            }
        } else if (type == 3) {
            // The id field is 16 bytes wide and a shorter id may be followed by stale bytes, so a
            // device matches when the field starts with its id.
            String id = text(p, 4, 16);
            List<byte[]> profiles = new ArrayList<>();
            for (Map.Entry<String, Map<String, byte[]>> device : profilesByDevice.entrySet())
                if (!device.getKey().isEmpty() && id.startsWith(device.getKey()))
                    profiles.addAll(device.getValue().values());
            int count = Math.min(profiles.size(), 7);
            out.write(3);
            byte[] n = new byte[4];
            writeInt(count, n, 0);
            out.write(n, 0, 4);
            for (int i = 0; i < count; i++)
                out.write(profiles.get(i), 0, profiles.get(i).length);
        } else {
            return null;
        }
        return seal(out.toByteArray());
    }

    private byte[] handleNews(byte[] p) throws Exception {
        if (readInt(p, 0) != 24)
            return null;
        int known = readInt(p, 4), newest = known;
        File[] files = newsFolder.listFiles((d, f) -> f.matches("\\d+\\.properties"));
        for (File f : files == null ? new File[0] : files)
            newest = Math.max(newest, Integer.parseInt(f.getName().replace(".properties", "")));
        if (newest == known)
            return new byte[0];
        Properties item = new Properties();
        try (Reader r = new InputStreamReader(Files.newInputStream(new File(newsFolder, newest + ".properties").toPath()), StandardCharsets.UTF_8)) {
            item.load(r);
        }
        String image = item.getProperty("image", "");
        byte[] png = image.isEmpty() ? new byte[0] : Files.readAllBytes(new File(newsFolder, image).toPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(24);
        byte[] b4 = new byte[4];
        writeInt(newest, b4, 0);
        out.write(b4, 0, 4);
        out.write(Integer.parseInt(item.getProperty("type", "0")));
        for (String key : new String[] {"text", "url", "title"}) {
            String s = item.getProperty(key, "");
            out.write(s.length() >> 8);
            out.write(s.length());
            for (char c : s.toCharArray()) {
                out.write(c >> 8);
                out.write(c);
            }
        }
        writeInt(png.length, b4, 0);
        out.write(b4, 0, 4);
        out.write(png, 0, png.length);
        return seal(out.toByteArray());
    }

    static int crc(byte[] b, int len) {
        CRC32 c = new CRC32();
        c.update(b, 0, len);
        return (int) c.getValue();
    }

    static void crypt(byte[] b, int nonce, int len) {
        Random stream = new Random(nonce);
        for (int i = 0; i < len; i++)
            b[i] ^= stream.nextInt(256);
    }

    public static int readInt(byte[] b, int off) {
        return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | (b[off + 3] & 255);
    }

    static void writeInt(int v, byte[] b, int off) {
        for (int i = 0; i < 4; i++)
            b[off + i] = (byte) (v >> (24 - 8 * i));
    }

    private static String chars(byte[] b, int off, int n) {
        char[] c = new char[n];
        for (int i = 0; i < n; i++)
            c[i] = (char) ((b[off + 2 * i] & 255) << 8 | (b[off + 2 * i + 1] & 255));
        return new String(c);
    }

    /** A device id field: its bytes up to the first zero. */
    private static String text(byte[] b, int off, int max) {
        int n = 0;
        while (n < max && b[off + n] != 0)
            n++;
        return new String(b, off, Math.min(n, 16), StandardCharsets.ISO_8859_1);
    }

    public static byte[] fromHex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    public static byte[] toHex(byte[] b) {
        if (b == null)
            return null;
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return s.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
