package com.solronix.finecaddie.packet;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * What the app and the device send each other over the UART service, one frame per BLE write:
 * <pre>
 *   STX (0x02) | command | length | payload (0..16 bytes) | checksum (low byte of command + length + payload)
 * </pre>
 * Commands:
 * <ul>
 * <li>VERSION 0x10: the app asks (payload 0); the device answers with its firmware version (u16 LE).</li>
 * <li>SCORE_LIST 0x20: the app asks (payload 0); the device answers with how many score cards it holds.</li>
 * <li>SCORE_FILE 0x21: the app asks for score card n (payload n); the device sends it as a file.</li>
 * <li>UPDATE 112: the app announces course or firmware files (payload 0); the device acks.</li>
 * <li>A file, either way: FILE_BEGIN 0x71 (size u32 LE, then the name), FILE_DATA 0x72 (the bytes,
 * in order), FILE_END 0x73 (CRC-32 of the bytes, u32 LE). The device acks a file it took.</li>
 * <li>ACK 0x7F: the command confirmed, then a status (0 ok).</li>
 * </ul>
 * After a firmware file ("firmware.bin", whose first two bytes are its version, u16 LE) the device
 * answers VERSION with its new version.
 */
public class PacketBuilder {
    public static final byte STX = 0x02;
    public static final int MAX_PAYLOAD = 16;
    public static final byte CMD_VERSION = 0x10;
    public static final byte CMD_SCORE_LIST = 0x20;
    public static final byte CMD_SCORE_FILE = 0x21;
    public static final byte CMD_UPDATE = 112;
    public static final byte CMD_FILE_BEGIN = 0x71;
    public static final byte CMD_FILE_DATA = 0x72;
    public static final byte CMD_FILE_END = 0x73;
    public static final byte CMD_ACK = 0x7F;
    public static final String FIRMWARE_FILE = "firmware.bin";

    public static byte[] buildPacket(byte cmd, byte param) {
        return buildPacket(cmd, new byte[]{param});
    }

    public static byte[] buildPacket(byte cmd, byte[] payload) {
        if (payload.length > MAX_PAYLOAD) {
            throw new IllegalArgumentException("payload over " + MAX_PAYLOAD + " bytes");
        }
        byte[] packet = new byte[payload.length + 4];
        packet[0] = STX;
        packet[1] = cmd;
        packet[2] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 3, payload.length);
        packet[packet.length - 1] = checksum(packet);
        return packet;
    }

    /** The frames that carry a file: FILE_BEGIN, FILE_DATA in order, FILE_END. */
    public static List<byte[]> buildFile(String name, byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream begin = new ByteArrayOutputStream();
        begin.write(le32(data.length), 0, 4);
        begin.write(nameBytes, 0, Math.min(nameBytes.length, MAX_PAYLOAD - 4));
        packets.add(buildPacket(CMD_FILE_BEGIN, begin.toByteArray()));
        for (int i = 0; i < data.length; i += MAX_PAYLOAD) {
            byte[] chunk = new byte[Math.min(MAX_PAYLOAD, data.length - i)];
            System.arraycopy(data, i, chunk, 0, chunk.length);
            packets.add(buildPacket(CMD_FILE_DATA, chunk));
        }
        packets.add(buildPacket(CMD_FILE_END, le32(crc32(data))));
        return packets;
    }

    public static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    public static byte[] le32(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static long readLe32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL) | (bytes[offset + 1] & 0xFFL) << 8 | (bytes[offset + 2] & 0xFFL) << 16 | (bytes[offset + 3] & 0xFFL) << 24;
    }

    private static byte checksum(byte[] packet) {
        int sum = 0;
        for (int i = 1; i < packet.length - 1; i++) {
            sum += packet[i];
        }
        return (byte) sum;
    }

    /** One received frame. */
    public static class Packet {
        public final byte cmd;
        public final byte[] payload;

        Packet(byte cmd, byte[] payload) {
            this.cmd = cmd;
            this.payload = payload;
        }
    }

    /** Takes received bytes as they come and gives back the whole frames; a frame whose checksum fails is dropped. */
    public static class Reader {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        public List<Packet> feed(byte[] bytes) {
            buffer.write(bytes, 0, bytes.length);
            byte[] data = buffer.toByteArray();
            List<Packet> packets = new ArrayList<>();
            int start = 0;
            while (start < data.length) {
                if (data[start] != STX) {
                    start++;
                    continue;
                }
                if (data.length - start < 4 || data.length - start < (data[start + 2] & 0xFF) + 4) {
                    break;
                }
                int length = data[start + 2] & 0xFF;
                byte[] packet = new byte[length + 4];
                System.arraycopy(data, start, packet, 0, packet.length);
                if (length <= MAX_PAYLOAD && checksum(packet) == packet[packet.length - 1]) {
                    byte[] payload = new byte[length];
                    System.arraycopy(packet, 3, payload, 0, length);
                    packets.add(new Packet(packet[1], payload));
                    start += packet.length;
                } else {
                    start++;
                }
            }
            buffer.reset();
            buffer.write(data, start, data.length - start);
            return packets;
        }
    }

    /** Puts a file back together from its frames. */
    public static class FileReceiver {
        public String name;
        private long size;
        private ByteArrayOutputStream data;

        /** Returns the file's bytes once FILE_END arrives and its CRC matches, else null. */
        public byte[] accept(Packet packet) {
            if (packet.cmd == CMD_FILE_BEGIN) {
                size = readLe32(packet.payload, 0);
                name = new String(packet.payload, 4, packet.payload.length - 4, StandardCharsets.US_ASCII);
                data = new ByteArrayOutputStream();
            } else if (packet.cmd == CMD_FILE_DATA && data != null) {
                data.write(packet.payload, 0, packet.payload.length);
            } else if (packet.cmd == CMD_FILE_END && data != null) {
                byte[] bytes = data.toByteArray();
                data = null;
                if (bytes.length == size && crc32(bytes) == readLe32(packet.payload, 0)) {
                    return bytes;
                }
            }
            return null;
        }
    }
}
