/*
 * Reads one value from a device by sending a hand-built BER SNMPv1 GetRequest over UDP and parsing
 * replies until one matches. SnmpGetRequest encodes the message inside out with tlv, integer,
 * encodeOid and concat, then loops on receive under one overall deadline. Each datagram goes to
 * decodeResponse, which walks it with the nested Reader and returns null for anything other than
 * the awaited GetResponse, so the loop keeps waiting. valueString turns the value into text. A
 * static AtomicInteger supplies the request ids, shared by all instances and threads.
 */
package com.galmerio.snmpv1;

import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SNMPv1 client of the devices on the Wi-Fi network. SnmpGetRequest sends one GetRequest for one
 * OID over UDP and waits for the GetResponse with the same request id.
 */
public class KxSnmpDiscover {

    // UDP port of the devices' SNMP agents.
    public static int sPort = 161;

    /**
     * Seeded from the low 16 bits of the clock so the ids differ between runs; incrementAndGet
     * gives concurrent requests distinct ids.
     */
    private static final AtomicInteger sRequestId = new AtomicInteger((int) (System.nanoTime() & 0xffff));

    // The Wi-Fi the devices are found on; a GET needs only the address.
    private final WifiManager mWifiManager;

    public KxSnmpDiscover(WifiManager wifiManager) {
        mWifiManager = wifiManager;
    }

    /**
     * Reads one OID from the device at address. Throws SocketTimeoutException when no matching
     * answer comes within timeoutMs, and IOException when the device reports an error (such as
     * noSuchName) or the answer is malformed.
     */
    public KxSnmpResult SnmpGetRequest(String address, String oid, String community, int timeoutMs) throws IOException {
        // The mask clears the sign bit, so the id stays non-negative even after the counter wraps,
        // and the signed decode in decodeResponse reads back the same number.
        int requestId = sRequestId.incrementAndGet() & 0x7fffffff;
        // A single variable binding: a SEQUENCE of the OID and a NULL value (tag 0x05, length 0),
        // because a GET carries no value.
        byte[] varBind = tlv(0x30, concat(tlv(0x06, encodeOid(oid)), new byte[]{0x05, 0x00}));
        // GetRequest PDU (tag 0xA0): request id, error status 0, error index 0, then the binding
        // list as a SEQUENCE around the single binding.
        byte[] pdu = tlv(0xA0, concat(integer(requestId), integer(0), integer(0), tlv(0x30, varBind)));
        // Outer SEQUENCE: version INTEGER 0, meaning SNMPv1, then the community as a UTF-8 OCTET
        // STRING, then the PDU.
        byte[] message = tlv(0x30, concat(integer(0), tlv(0x04, community.getBytes(StandardCharsets.UTF_8)), pdu));

        InetAddress target = InetAddress.getByName(address);
        // One deadline covers every receive, so skipped datagrams cannot stretch the wait beyond
        // timeoutMs.
        long deadline = System.currentTimeMillis() + timeoutMs;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(message, message.length, target, sPort));
            byte[] buffer = new byte[65535];
            while (true) {
                long left = deadline - System.currentTimeMillis();
                // Checked before setSoTimeout, where a value of 0 would mean waiting forever.
                if (left <= 0) {
                    throw new SocketTimeoutException("no SNMP answer from " + address);
                }
                socket.setSoTimeout((int) left);
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                socket.receive(answer);
                KxSnmpResult result = decodeResponse(buffer, answer.getLength(), requestId);
                if (result != null) {
                    return result;
                }
            }
        }
    }

    // The result of a GetResponse with this request id, or null for any other datagram.
    private static KxSnmpResult decodeResponse(byte[] data, int length, int requestId) throws IOException {
        try {
            // A first tag other than 0x30 raises IOException in valueStart instead of returning
            // null, so such a datagram ends the request.
            Reader message = new Reader(data, 0, length).enter(0x30);
            message.next(0x02);                         // version
            message.next(0x04);                         // community
            // Only a GetResponse (0xA2) counts; any other PDU type is skipped.
            if (message.peekTag() != 0xA2) {
                return null;
            }
            Reader pdu = message.enter(0xA2);
            // A late reply to an earlier request carries an older id and is skipped.
            if (pdu.integerValue() != requestId) {
                return null;
            }
            long errorStatus = pdu.integerValue();
            pdu.integerValue();                         // error index
            // A non-zero status, such as 2 for noSuchName, fails the call instead of waiting
            // further.
            if (errorStatus != 0) {
                throw new IOException("SNMP error status " + errorStatus);
            }
            // Enters the binding list and then its first binding, skips the echoed OID and reads
            // the value under whatever tag it carries.
            Reader varBind = pdu.enter(0x30).enter(0x30);
            varBind.next(0x06);
            int tag = varBind.peekTag();
            return new KxSnmpResult(valueString(tag, varBind.next(tag)));
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    private static String valueString(int tag, byte[] value) {
        switch (tag) {
            case 0x04:                                  // OCTET STRING
                return new String(value, StandardCharsets.UTF_8);
            case 0x02:                                  // INTEGER (signed)
                return String.valueOf(signed(value));
            // Read as unsigned: the bytes 00 FF FF FF FF give 4294967295.
            case 0x41: case 0x42: case 0x43:            // Counter, Gauge, TimeTicks (unsigned)
                long n = 0;
                for (byte b : value) {
                    n = (n << 8) | (b & 0xff);
                }
                return String.valueOf(n);
            case 0x06:
                return decodeOid(value);
            // Each byte is printed as an unsigned decimal and the bytes are joined by dots, so
            // 0xFF reads 255, not -1.
            case 0x40:                                  // IpAddress
                StringBuilder ip = new StringBuilder();
                for (byte b : value) {
                    ip.append(ip.length() > 0 ? "." : "").append(b & 0xff);
                }
                return ip.toString();
            default:                                    // NULL and anything else
                return null;
        }
    }

    private static long signed(byte[] value) {
        // Starts at -1 when the top bit is set, so the shifts sign-extend: FF 38 gives -200, and
        // an empty value gives 0.
        long n = value.length > 0 && value[0] < 0 ? -1 : 0;
        for (byte b : value) {
            n = (n << 8) | (b & 0xff);
        }
        return n;
    }

    private static byte[] integer(long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bytes = 1;
        // Adds bytes until the value fits as two's complement: 200 needs 00 C8 because C8 alone
        // would read as -56, while 0 and -1 each take one byte.
        while (bytes < 8 && (value >> (8 * bytes - 1)) != 0 && (value >> (8 * bytes - 1)) != -1) {
            bytes++;
        }
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (value >> (8 * i)));
        }
        return tlv(0x02, out.toByteArray());
    }

    private static byte[] encodeOid(String oid) {
        // A leading dot is dropped, so .1.3.6 and 1.3.6 encode alike.
        String[] arcs = oid.replaceFirst("^\\.", "").split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one byte, 40 × first + second: 1.3 gives 43 (0x2B).
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]);
            int groups = 1;
            // Counts the base-128 digits, and every digit but the last gets bit 0x80: 300 becomes
            // 0x82 0x2C.
            while ((arc >> (7 * groups)) != 0) {
                groups++;
            }
            for (int g = groups - 1; g >= 0; g--) {
                out.write((int) ((arc >> (7 * g)) & 0x7f) | (g > 0 ? 0x80 : 0));
            }
        }
        return out.toByteArray();
    }

    private static String decodeOid(byte[] value) {
        StringBuilder oid = new StringBuilder();
        oid.append(value[0] / 40).append('.').append(value[0] % 40);
        long arc = 0;
        for (int i = 1; i < value.length; i++) {
            // Gathers 7 bits per byte until a byte with bit 0x80 clear ends the arc: 0x82 0x2C
            // gives 300.
            arc = (arc << 7) | (value[i] & 0x7f);
            if ((value[i] & 0x80) == 0) {
                oid.append('.').append(arc);
                arc = 0;
            }
        }
        return oid.toString();
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = value.length;
        // Short form below 128. Otherwise the first byte is 0x80 plus the count of length bytes,
        // and the length follows big-endian: 300 becomes 0x82 0x01 0x2C.
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = length > 0xffff ? 3 : (length > 0xff ? 2 : 1);
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >> (8 * i));
            }
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    // Walks the TLVs of one constructed value.
    private static class Reader {
        private final byte[] data;
        private int pos;
        private final int end;

        Reader(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = end;
        }

        int peekTag() {
            if (pos >= end) {
                throw new IndexOutOfBoundsException();
            }
            return data[pos] & 0xff;
        }

        // The value of the next TLV, which must have the given tag.
        byte[] next(int tag) throws IOException {
            int start = valueStart(tag);
            int length = pos - start;
            byte[] value = new byte[length];
            System.arraycopy(data, start, value, 0, length);
            return value;
        }

        Reader enter(int tag) throws IOException {
            int start = valueStart(tag);
            // The child spans only the value bytes while the parent's pos already sits past them,
            // so the two read independently.
            return new Reader(data, start, pos);
        }

        long integerValue() throws IOException {
            return signed(next(0x02));
        }

        // Reads tag and length, moves pos past the value and returns where the value starts.
        private int valueStart(int tag) throws IOException {
            if (peekTag() != tag) {
                throw new IOException("unexpected SNMP tag " + peekTag());
            }
            pos++;
            // Long form: the low 7 bits say how many length bytes follow, read big-endian.
            int length = data[pos++] & 0xff;
            if (length >= 0x80) {
                int bytes = length & 0x7f;
                length = 0;
                for (int i = 0; i < bytes; i++) {
                    length = (length << 8) | (data[pos++] & 0xff);
                }
            }
            int start = pos;
            pos += length;
            if (pos > end) {
                throw new IndexOutOfBoundsException();
            }
            return start;
        }
    }
}
