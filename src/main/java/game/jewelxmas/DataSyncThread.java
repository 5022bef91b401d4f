/*
 * Runs a polling worker thread that builds checksummed, nonce-tagged request packets, passes them
 * to ByteCodec and parses the decoded replies into results for other threads to read. Callers
 * queue work with requestLoad, requestSync, requestNews or setInputText, which fill pendingRequest
 * or inputText under requestLock and then set state or fileState to 3. run picks these up every
 * 200 ms, sets them to 1 and dispatches to handleNews, processRequest or fetchNews, each of which
 * ends by storing a result code. Parsed data lands in values, resultText, profiles and resultBytes
 * under resultLock and is read back through copyProfiles, getResultText and readResult once
 * pollState reports the code. sendBlocking is a separate path that builds into the static buffers
 * and waits for an AsyncTask to process them.
 */
package game.jewelxmas;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import game.engine.ByteCodec;

/**
 * Background worker for sync requests. state and fileState run separate handshakes: 0 idle, 3
 * queued, 1 running, then a result code (2 failure, others success). pollState hands state's
 * back once; fileState's stays until the next setInputText.
 */
public class DataSyncThread extends Thread {
    /**
     * Static buffers shared by every instance and written only by buildPacket; sendBlocking holds
     * bufferLock while building, and the BufferFillTask then reads outputChars.
     */
    private static byte[] packetBuffer = new byte[2732];
    private static byte[] nonce = new byte[4];
    private static char[] outputChars = new char[5364];
    private static Lock bufferLock = new ReentrantLock();
    /**
     * Result codes written here besides 2: 10 and 13 for the two sync replies, 12 for a loaded
     * profile list, 20 and 21 for news.
     */
    private AtomicInteger state = new AtomicInteger(0);
    /**
     * Last value reported to callers: 1 as soon as a request is queued, otherwise whatever
     * pollState last returned.
     */
    private int status = 0;
    /**
     * requestLock guards pendingRequest, inputText and inputFlag while they are written or turned
     * into a packet; resultLock guards profiles, resultText, values and resultBytes.
     */
    private Lock requestLock = new ReentrantLock();
    private Lock resultLock = new ReentrantLock();
    private String resultText = "";
    private DataHolder.SaveDataProfile[] profiles = null;
    /**
     * Filled by a tag-2 sync reply: slots 1 to 16 get the 16 bytes after the tag, slot 0 the int
     * that follows them.
     */
    private int[] values = new int[101];
    private SyncRequest pendingRequest = new SyncRequest();
    /**
     * Slot 0 receives the code of a tag-91 reply, slots 1 to 522 the bytes of a tag-90 reply;
     * readResult returns only the latter.
     */
    private byte[] resultBytes = new byte[523];
    /**
     * Result codes written here: 2 on failure, otherwise 90 or 91 after the tag of the reply.
     */
    private AtomicInteger fileState = new AtomicInteger(0);
    public String inputText = "";
    public int inputFlag = 0;
    /**
     * Written by the BufferFillTask thread and polled by sendBlocking, hence volatile.
     */
    private volatile boolean done = false;
    /**
     * Holds each outgoing packet and, after decodeChars, the decrypted reply, so the worker builds
     * and parses one request at a time in it together with charBuffer.
     */
    private byte[] workBuffer = new byte[2700];
    /**
     * Nonce for packets built in workBuffer; decodeChars reuses it for the nonce unpacked from the
     * reply.
     */
    private byte[] seed = new byte[4];
    private char[] charBuffer = new char[5300];
    private boolean failed = false;
    /**
     * Nonce for news packets, reused by verifyChecksum for the nonce of the reply.
     */
    private byte[] tailBytes = new byte[4];
    private byte[] newsBuffer = new byte[18];
    public boolean ready;
    public float progress;

    /**
     * The single queued job: type 2 uses profile, type 3 uses text, type 24 uses intArg, firstByte
     * and secondByte; fields a type does not set keep their previous values.
     */
    public static class SyncRequest {
        public DataHolder.SaveDataProfile profile = null;
        public String text = "";
        public int type = 2;
        public int intArg = 0;
        public byte firstByte = 0;
        public byte secondByte = 0;
    }

    /**
     * Runs processOutput on the static outputChars off the calling thread, then sets done, which
     * ends the wait in sendBlocking.
     */
    private class BufferFillTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            int length = params[0];
            ByteCodec.processOutput(outputChars, length);
            done = true;
            return 0;
        }
    }

    /**
     * Layout: varint 80, 18-byte status field, len+text1 (≤64), len+text2 (≤255), varint intVal,
     * short len+text3 (≤1500), varint type, varint uptime seconds, len+device id (≤31), byte 6,
     * 4-byte nonce, varint checksum over all earlier bytes.
     */
    public static int buildPacket(int type, String text1, String text2, int intVal, String text3) {
        // The return value doubles the byte count: if the checksum field ends at byte 21, nextPos
        // is 21 and 42 is returned, which sendBlocking passes on as the char count of outputChars.
        int pos = 0;
        int fieldLen = ByteCodec.writeVarInt(80, packetBuffer, pos);
        pos += fieldLen;
        // The 18-byte field is zeroed first, so a device id shorter than 18 chars ends up zero
        // padded.
        for (int i = 0; i < 18; i++) {
            packetBuffer[pos + i] = 0;
        }
        for (int i = 0; i < GameState.deviceId.length(); i++) {
            packetBuffer[pos + i] = ByteCodec.charToByte(GameState.deviceId.charAt(i));
        }
        pos += 18;
        byte[] encoded1 = text1.getBytes();
        int len1 = encoded1.length;
        // Each text is clipped to its maximum before its length byte is written, so the prefix
        // always matches the number of bytes copied.
        if (len1 > 64) len1 = 64;
        packetBuffer[pos++] = (byte) len1;
        for (int i = 0; i < len1; i++) {
            packetBuffer[pos + i] = encoded1[i];
        }
        pos += len1;
        byte[] encoded2 = text2.getBytes();
        int len2 = encoded2.length;
        if (len2 > 255) len2 = 255;
        packetBuffer[pos++] = (byte) len2;
        for (int i = 0; i < len2; i++) {
            packetBuffer[pos + i] = encoded2[i];
        }
        pos += len2;
        int varIntLen = ByteCodec.writeVarInt(intVal, packetBuffer, pos);
        pos += varIntLen;
        byte[] encoded3 = text3.getBytes();
        int len3 = encoded3.length;
        if (len3 > 1500) len3 = 1500;
        // text3 can reach 1500 bytes, so its length is written with writeShort instead of one
        // byte; pos advances by whatever width writeShort reports.
        int shortLen = ByteCodec.writeShort(len3, packetBuffer, pos);
        pos += shortLen;
        for (int i = 0; i < len3; i++) {
            packetBuffer[pos + i] = encoded3[i];
        }
        pos += len3;
        pos += ByteCodec.writeVarInt(type, packetBuffer, pos);
        // Uptime since boot in whole seconds, narrowed to int.
        long uptime = SystemClock.elapsedRealtime() / 1000L;
        int upLen = ByteCodec.writeVarInt((int) uptime, packetBuffer, pos);
        pos += upLen;
        byte[] devId = ByteCodec.getDeviceId().getBytes();
        int devLen = devId.length;
        if (devLen > 31) devLen = 31;
        packetBuffer[pos++] = (byte) devLen;
        for (int i = 0; i < devLen; i++) {
            packetBuffer[pos + i] = devId[i];
        }
        pos += devLen;
        packetBuffer[pos++] = 6;
        // A fresh random nonce per packet; writeNonce is given it with the current position, then
        // the same 4 bytes are copied to that position.
        ByteCodec.fillRandom(nonce);
        ByteCodec.writeNonce(packetBuffer, nonce, pos);
        for (int i = 0; i < 4; i++) {
            packetBuffer[pos + i] = nonce[i];
        }
        pos += 4;
        // The checksum covers bytes 0 up to but not including pos, so it must be computed after
        // the nonce is in place.
        int checksum = ByteCodec.computeChecksum(packetBuffer, pos);
        int nextPos = pos + ByteCodec.writeVarInt(checksum, packetBuffer, pos);
        ByteCodec.encodeChars(packetBuffer, outputChars, nextPos);
        return nextPos * 2;
    }

    /**
     * Builds the news request (tag 24, intArg, secondByte then firstByte, nonce, checksum) and
     * sends it synchronously with sendRequest; a null reply sets 2, an empty one 21, a verified
     * one is stored and sets 20, a reply failing its checksum sets 2.
     */
    private void handleNews(SyncRequest request) {
        int pos = 0;
        int vlen = ByteCodec.writeVarInt(24, newsBuffer, pos);
        pos += vlen;
        vlen = ByteCodec.writeVarInt(request.intArg, newsBuffer, pos);
        pos += vlen;
        newsBuffer[pos++] = request.secondByte;
        newsBuffer[pos++] = request.firstByte;
        ByteCodec.fillRandom(tailBytes);
        ByteCodec.writeNonce(newsBuffer, tailBytes, pos);
        for (int i = 0; i < 4; i++) {
            newsBuffer[pos++] = tailBytes[i];
        }
        int checksum = ByteCodec.computeChecksum(newsBuffer, pos);
        pos += ByteCodec.writeVarInt(checksum, newsBuffer, pos);
        byte[] response = ByteCodec.sendRequest(newsBuffer, 0, pos);
        if (response == null) {
            state.set(2);
            GameState.logDebug("News system: some error");
        } else if (response.length == 0) {
            state.set(21);
            GameState.logDebug("News system: Nothing new");
        } else {
            int dataLen = verifyChecksum(response);
            if (dataLen > -1) {
                // After decryption a hash of the payload is written over the nonce slot, and
                // news.dat receives the first length-4 bytes, which drops the trailing checksum.
                int newsHash = ByteCodec.hashRange(response, 0, response.length - 8);
                ByteCodec.writeVarInt(newsHash, response, response.length - 8);
                GameState.gameData.writeFileLength("news.dat", response, response.length - 4);
                // The news code is the int at byte 1 of the decrypted reply.
                int newsCode = ByteCodec.readInt(response, 1);
                ByteCodec.writeIntFile(newsCode, "news_code.dat");
                state.set(20);
            } else {
                state.set(2);
            }
        }
    }

    // Checks the trailing checksum, then decrypts the data in place using the 4 bytes before it.
    private int verifyChecksum(byte[] data) {
        // Example: a 30-byte reply has its checksum at bytes 26 to 29, compared with one computed
        // over bytes 0 to 25; its nonce is at 22 to 25, bytes 0 to 21 are decrypted and 22 is
        // returned.
        int length = data.length;
        int checksum = ByteCodec.readInt(data, length - 4);
        int computed = ByteCodec.computeChecksum(data, length - 4);
        if (checksum != computed) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            tailBytes[i] = data[length - 8 + i];
        }
        int len = length - 8;
        ByteCodec.decryptBlock(data, tailBytes, len);
        return len;
    }

    /**
     * Unpacks the first length-8 chars into out and compares the leading int there with a checksum
     * over length/2-4 bytes; if they match, the first length-16 chars are unpacked again into
     * nonceBuf and (length-16)/2 bytes of out are decrypted. Example: length 100 checks 46 bytes
     * and returns 42; -1 means the checksum did not match.
     */
    private int decodeChars(char[] chars, int length, byte[] out, byte[] nonceBuf) {
        int dataLen = length - 8;
        ByteCodec.unpackChars(chars, dataLen, out, 4);
        int checksum = ByteCodec.readInt(out, 0);
        int halfDataLen = dataLen / 2;
        ByteCodec.writeCheck(chars, out, halfDataLen);
        int computed = ByteCodec.computeChecksum(out, halfDataLen);
        if (checksum != computed) {
            return -1;
        }
        int payloadLen = length - 16;
        ByteCodec.unpackChars(chars, payloadLen, nonceBuf, 4);
        int resultLen = payloadLen / 2;
        ByteCodec.decryptBlock(out, nonceBuf, resultLen);
        return resultLen;
    }

    /**
     * Queues a type-3 load keyed by GameState.deviceId, accepted only when idle; the reply becomes
     * the list read by copyProfiles.
     */
    public boolean requestLoad() {
        if (state.get() != 0) {
            return false;
        }
        requestLock.lock();
        try {
            SyncRequest req = pendingRequest;
            req.type = 3;
            req.text = GameState.deviceId;
            req.profile = null;
        } finally {
            requestLock.unlock();
        }
        // state is set only after pendingRequest is filled and unlocked, so run never dispatches a
        // half-written request.
        state.set(3);
        status = 1;
        return true;
    }

    /**
     * Queues the type-2 sync of a profile, which learns whether its name is taken online. Accepted
     * only when idle.
     */
    public boolean requestSync(DataHolder.SaveDataProfile profile) {
        if (state.get() != 0) {
            return false;
        }
        requestLock.lock();
        try {
            pendingRequest.type = 2;
            pendingRequest.profile = profile;
        } finally {
            requestLock.unlock();
        }
        state.set(3);
        status = 1;
        return true;
    }

    /**
     * Copies up to outProfiles.length entries of the last loaded list into the caller's objects
     * and returns how many; returns 0 when no list is held, as after a failed load.
     */
    public int copyProfiles(DataHolder.SaveDataProfile[] outProfiles) {
        resultLock.lock();
        int count = 0;
        try {
            if (profiles != null) {
                int min = Math.min(profiles.length, outProfiles.length);
                count = min;
                for (int i = 0; i < min; i++) {
                    GameState.gameData.copyProfile(outProfiles[i], profiles[i]);
                }
            }
        } finally {
            resultLock.unlock();
        }
        return count;
    }

    public int getPendingType() {
        return pendingRequest.type;
    }

    /**
     * Builds a type 2 or 3 request in workBuffer and encodes it into charBuffer, returning twice
     * the byte count; any other type builds nothing and returns 0, which makes processRequest
     * return early.
     */
    public int buildRequest(int type, DataHolder.SaveDataProfile profile, String text) {
        if (type == 2) {
            int pos = 0;
            int vlen = ByteCodec.writeVarInt(type, workBuffer, pos);
            pos += vlen;
            // Profile bytes follow the leading type varint; the position after them comes from
            // profileByteSize plus 4, not from the varint length.
            GameState.gameData.writeProfileBytes(profile, workBuffer, pos);
            byte[] nameBytes = new byte[workBuffer[4] * 2];
            for (int i = 0; i < workBuffer[4] * 2; i++) {
                nameBytes[i] = workBuffer[i + 5];
            }
            int payloadLen = GameState.gameData.profileByteSize(profile);
            pos = payloadLen + 4;
            ByteCodec.fillRandom(seed);
            ByteCodec.writeNonce(workBuffer, seed, pos);
            for (int i = 0; i < 4; i++) {
                workBuffer[pos + i] = seed[i];
            }
            pos += 4;
            int checksum = ByteCodec.computeChecksum(workBuffer, pos);
            pos += ByteCodec.writeVarInt(checksum, workBuffer, pos);
            ByteCodec.encodeChars(workBuffer, charBuffer, pos);
            return pos * 2;
        }
        if (type == 3) {
            int pos = 0;
            int vlen = ByteCodec.writeVarInt(type, workBuffer, pos);
            pos += vlen;
            for (int i = 0; i < 16; i++) {
                workBuffer[pos + i] = 0;
            }
            for (int i = 0; i < text.length(); i++) {
                workBuffer[pos + i] = ByteCodec.charToByte(text.charAt(i));
            }
            // The text field is always 16 bytes wide, zero padded.
            pos += 16;
            ByteCodec.fillRandom(seed);
            ByteCodec.writeNonce(workBuffer, seed, pos);
            for (int i = 0; i < 4; i++) {
                workBuffer[pos + i] = seed[i];
            }
            pos += 4;
            int checksum = ByteCodec.computeChecksum(workBuffer, pos);
            pos += ByteCodec.writeVarInt(checksum, workBuffer, pos);
            ByteCodec.encodeChars(workBuffer, charBuffer, pos);
            return pos * 2;
        }
        return 0;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Copies the tag-90 payload, resultBytes 1 to 522, into out, at most 522 bytes or out.length,
     * and returns the count; resultBytes[0] is never returned here.
     */
    public int readResult(byte[] out) {
        resultLock.lock();
        int count;
        try {
            count = Math.min(522, out.length);
            for (int i = 0; i < count; i++) {
                out[i] = resultBytes[i + 1];
            }
        } finally {
            resultLock.unlock();
        }
        return count;
    }

    /**
     * Builds the tag-90 text request in workBuffer: tag, 18-byte zero-padded device id, 16-byte
     * text field, type varint, nonce and checksum, encoded into charBuffer; returns twice the byte
     * count.
     */
    public int buildTextPacket(String text, int type) {
        int pos = 0;
        int vlen = ByteCodec.writeVarInt(90, workBuffer, pos);
        pos += vlen;
        for (int i = 0; i < 18; i++) {
            workBuffer[pos + i] = 0;
        }
        for (int i = 0; i < GameState.deviceId.length(); i++) {
            workBuffer[pos + i] = ByteCodec.charToByte(GameState.deviceId.charAt(i));
        }
        pos += 18;
        // Null or empty text fills the 16-byte field with spaces instead of zeros.
        if (text == null || text.equals("")) {
            for (int i = 0; i < 16; i++) {
                workBuffer[pos + i] = 32;
            }
        } else {
            for (int i = 0; i < 16; i++) {
                workBuffer[pos + i] = 0;
            }
            for (int i = 0; i < text.length(); i++) {
                workBuffer[pos + i] = ByteCodec.charToByte(text.charAt(i));
            }
        }
        pos += 16;
        pos += ByteCodec.writeVarInt(type, workBuffer, pos);
        ByteCodec.fillRandom(seed);
        ByteCodec.writeNonce(workBuffer, seed, pos);
        for (int i = 0; i < 4; i++) {
            workBuffer[pos + i] = seed[i];
        }
        pos += 4;
        int checksum = ByteCodec.computeChecksum(workBuffer, pos);
        pos += ByteCodec.writeVarInt(checksum, workBuffer, pos);
        ByteCodec.encodeChars(workBuffer, charBuffer, pos);
        return pos * 2;
    }

    /**
     * Returns the name decoded from the last tag-5 sync reply, or an empty string after a failed
     * sync.
     */
    public String getResultText() {
        resultLock.lock();
        String text = resultText;
        resultLock.unlock();
        return text;
    }

    /**
     * Queues a type-24 request carrying intVal and the two bytes, accepted only when idle; run
     * routes it to handleNews instead of processRequest.
     */
    public boolean requestNews(int intVal, byte firstByte, byte secondByte) {
        if (state.get() != 0) {
            return false;
        }
        requestLock.lock();
        try {
            SyncRequest req = pendingRequest;
            req.type = 24;
            req.intArg = intVal;
            req.firstByte = firstByte;
            req.secondByte = secondByte;
        } finally {
            requestLock.unlock();
        }
        state.set(3);
        status = 1;
        return true;
    }

    /**
     * Runs a queued type 2 or type 3 request and leaves its result code in state; for any other
     * type nothing is done.
     */
    public void processRequest(SyncRequest request) {
        failed = false;
        if (request.type == 2) {
            int length = 0;
            // Only the packet build runs under requestLock; the exchange and parsing use
            // workBuffer and charBuffer unlocked.
            requestLock.lock();
            try {
                length = buildRequest(2, request.profile, request.text);
            } finally {
                requestLock.unlock();
            }
            if (length == 0) {
                return;
            }
            ByteCodec.processOutput(charBuffer, length);
            boolean isTag2 = false;
            int dataLen = ByteCodec.scanLength(charBuffer, length);
            // A reply shorter than 16 chars would give decodeChars a negative payload length, so
            // it fails at once.
            if (dataLen < 16) {
                failed = true;
            } else if (decodeChars(charBuffer, dataLen, workBuffer, seed) == -1) {
                failed = true;
            } else {
                byte tag = workBuffer[0];
                // Tag 2 fills values and ends with 10, tag 5 carries a name and ends with 13, any
                // other tag fails.
                if (tag == 2 || tag == 5) {
                    resultLock.lock();
                    try {
                        isTag2 = tag == 2;
                        if (isTag2) {
                            int pos = 1;
                            for (int i = 0; i < 16; i++) {
                                values[i + 1] = workBuffer[pos];
                                pos++;
                            }
                            values[0] = ByteCodec.readInt(workBuffer, pos);
                        } else {
                            int startPos = 2;
                            // The name length is a signed byte, so lengths above 127 read as
                            // negative and fail; each char takes two bytes from index 2, so
                            // nameLen 3 reads bytes 2 to 7.
                            byte nameLen = workBuffer[1];
                            if (nameLen < 0) {
                                failed = true;
                            } else {
                                for (int j = 0; j < nameLen; j++) {
                                    charBuffer[j] = ByteCodec.readChar(workBuffer, startPos);
                                    startPos += 2;
                                }
                                resultText = new String(charBuffer, 0, nameLen);
                            }
                        }
                    } finally {
                        resultLock.unlock();
                    }
                } else {
                    failed = true;
                }
            }
            // On failure values 0 to 2 and resultText are cleared before state reports 2.
            if (failed) {
                for (int i = 0; i < 3; i++) {
                    values[i] = 0;
                }
                resultText = "";
                state.set(2);
            } else if (isTag2) {
                state.set(10);
            } else {
                state.set(13);
            }
        }
        if (request.type == 3) {
            int length2 = 0;
            requestLock.lock();
            try {
                length2 = buildRequest(3, null, request.text);
            } finally {
                requestLock.unlock();
            }
            if (length2 == 0) {
                return;
            } else {
                ByteCodec.processOutput(charBuffer, length2);
                int dataLen = ByteCodec.scanLength(charBuffer, length2);
                if (dataLen < 16) {
                    failed = true;
                } else {
                    // The previous list is dropped before decoding, so a failed load leaves
                    // copyProfiles returning 0.
                    resultLock.lock();
                    profiles = null;
                    resultLock.unlock();
                    failed = false;
                    if (decodeChars(charBuffer, dataLen, workBuffer, seed) == -1) {
                        failed = true;
                    } else {
                        byte tag = workBuffer[0];
                        if (tag == 3) {
                            int profileCount = ByteCodec.readInt(workBuffer, 1);
                            int pos = 5;
                            // The count is bounded by the bytes left after the 5-byte header,
                            // rejecting negative or oversized counts before the array is
                            // allocated.
                            if (profileCount < 0 || profileCount > workBuffer.length - pos) {
                                failed = true;
                            } else {
                                resultLock.lock();
                                try {
                                    profiles = new DataHolder.SaveDataProfile[profileCount];
                                    for (int i = 0; i < profileCount; i++) {
                                        profiles[i] = null;
                                    }
                                    // Each profile starts where the previous one ended; parsing
                                    // stops at the first that does not deserialize, leaving the
                                    // remaining slots null while state still reports 12.
                                    for (int i = 0; i < profileCount; i++) {
                                        DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
                                        if (!GameState.gameData.deserializeProfile(profile, workBuffer, pos)) {
                                            break;
                                        }
                                        profiles[i] = profile;
                                        pos += GameState.gameData.profileByteSize(profile);
                                    }
                                } finally {
                                    resultLock.unlock();
                                }
                            }
                        } else {
                            failed = true;
                        }
                    }
                }
                if (failed) {
                    resultLock.lock();
                    profiles = null;
                    resultLock.unlock();
                    state.set(2);
                } else {
                    state.set(12);
                }
            }
        }
    }

    // Builds the packet, hands it to a background task and waits until that task has finished.
    public void sendBlocking(int type, String text1, String text2, int intVal, String text3) {
        int length = 0;
        // The lock is static because packetBuffer, nonce and outputChars are shared by all
        // instances.
        bufferLock.lock();
        try {
            length = buildPacket(type, text1, text2, intVal, text3);
        } finally {
            bufferLock.unlock();
        }
        if (length == 0) {
        } else {
            done = false;
            BufferFillTask task = new BufferFillTask();
            task.execute(length);
            // Sleeps in 100 ms steps until the task sets done; exceptions from sleep are
            // swallowed, so only done ends the wait.
            do {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } while (!done);
            done = false;
        }
    }

    /**
     * Example: state 13 returns 13 and resets state to 0, so each result is seen once; state 3
     * reports 1 without change, and state 1 returns 1 and stays running.
     */
    public int pollState() {
        if (state.get() == 3) {
            status = 1;
            return 1;
        }
        if (state.get() == 0) {
            status = 0;
            return 0;
        }
        int currentState = state.get();
        if (currentState != 1 && currentState != 3) {
            state.set(0);
        }
        status = currentState;
        return currentState;
    }

    /**
     * Runs the file request: builds the tag-90 text packet from inputText and inputFlag, decodes
     * the reply held in charBuffer and sets fileState to 90, 91 or 2.
     */
    public void fetchNews() {
        int length = 0;
        requestLock.lock();
        try {
            length = buildTextPacket(inputText, inputFlag);
        } finally {
            requestLock.unlock();
        }
        if (length == 0) {
        } else {
            int dataLen = ByteCodec.scanLength(charBuffer, length);
            boolean isTag90 = false;
            boolean flag = false;
            // Cleared before decoding, so after a failed fetch readResult returns zeros.
            for (int i = 0; i < 523; i++) {
                resultBytes[i] = 0;
            }
            if (dataLen < 16) {
                flag = true;
            } else {
                if (decodeChars(charBuffer, dataLen, workBuffer, seed) == -1) {
                    flag = true;
                } else {
                    byte tag = workBuffer[0];
                    if (tag == 90 || tag == 91) {
                        resultLock.lock();
                        try {
                            isTag90 = tag == 90;
                            if (isTag90) {
                                int pos = 1;
                                // Tag 90: the 522 bytes after the tag fill resultBytes 1 to 522,
                                // then the news flag is cleared.
                                for (int i = 0; i < 522; i++) {
                                    resultBytes[i + 1] = workBuffer[pos];
                                    pos++;
                                }
                                ByteCodec.clearNewsFlag();
                            } else {
                                // Tag 91: only the low byte of the int at index 1 is kept, in
                                // resultBytes[0].
                                resultBytes[0] = (byte) ByteCodec.readInt(workBuffer, 1);
                            }
                        } finally {
                            resultLock.unlock();
                        }
                    } else {
                        flag = true;
                    }
                }
            }
            if (flag) {
                fileState.set(2);
            } else if (isTag90) {
                fileState.set(90);
            } else {
                fileState.set(91);
            }
        }
    }

    /**
     * Ignored while a file request is queued or running. inputFlag 6 becomes the type field of
     * the tag-90 packet.
     */
    public void setInputText(String text) {
        if (fileState.get() == 3 || fileState.get() == 1) {
            return;
        }
        requestLock.lock();
        try {
            inputText = text;
            inputFlag = 6;
        } finally {
            requestLock.unlock();
        }
        fileState.set(3);
    }

    /**
     * Polls every 200 ms while GameState.loaderActive holds and stops on interrupt; both
     * handshakes are checked on each pass, the request one first, and setting 1 before dispatch
     * keeps new requests refused while one runs.
     */
    @Override
    public void run() {
        while (GameState.loaderActive) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                break;
            }
            if (state.get() == 3) {
                state.set(1);
                if (pendingRequest.type == 24) {
                    handleNews(pendingRequest);
                } else {
                    processRequest(pendingRequest);
                }
            }
            if (fileState.get() == 3) {
                fileState.set(1);
                fetchNews();
            }
        }
    }
}
