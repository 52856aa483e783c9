/*
 * Receives and records print jobs and answers a narrow subset of SNMPv1 for two OIDs, and never
 * prints; where its SNMP side departs from an SNMPv1 agent is noted in the request decoding below.
 */
package standin.printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a network printer: on 127.0.0.1 it takes RAW print jobs
 * on TCP (9100 by default) and answers SNMPv1 GETs on UDP (161 by default) for its host name
 * (.1.3.6.1.4.1.1347.40.10.1.1.5.1) and its front-panel text (Printer MIB
 * .1.3.6.1.2.1.43.16.5.1.2.1.1). Each job's PJL settings (@PJL SET NAME=VALUE) and documents
 * (one per @PJL ENTER LANGUAGE section) are kept in memory (jobs()) and, when a folder is given,
 * written there as job-N.properties and job-N.<language> (job-N-1.<language>, job-N-2.<language>...
 * for several documents). Nothing is printed.
 *
 * By hand: mvn -q exec:java -Dexec.mainClass=standin.printer.StandinPrinter
 *   [-Dexec.args="rawPort snmpPort folder"]  (defaults 9100 161 target/standin-printer;
 *   -Dstandin.hostname=... and -Dstandin.panel=... set the answers).
 */
public class StandinPrinter {

    public static final String OID_HOSTNAME = "1.3.6.1.4.1.1347.40.10.1.1.5.1";
    public static final String OID_FRONT_PANEL = "1.3.6.1.2.1.43.16.5.1.2.1.1";
    private static final byte[] UEL = "\u001B%-12345X".getBytes(StandardCharsets.ISO_8859_1);

    /** One received job: its PJL settings, its documents in order and their languages. */
    public static class Job {
        public final Map<String, String> settings = new LinkedHashMap<String, String>();
        public String language; // the first document's
        public byte[] document;
        public final List<String> languages = new ArrayList<String>();
        public final List<byte[]> documents = new ArrayList<byte[]>();
    }

    private volatile String hostName;
    private volatile String panelText;
    private final File folder;
    private final List<Job> jobs = new ArrayList<Job>();
    private ServerSocket rawSocket;
    private Thread rawThread;
    private DatagramSocket snmpSocket;

    public StandinPrinter(String hostName, String panelText, File folder) {
        this.hostName = hostName;
        this.panelText = panelText;
        this.folder = folder;
    }

    public void setPanelText(String panelText) {
        this.panelText = panelText;
    }

    /** Listens on 127.0.0.1; a port of 0 picks a free one (see rawPort() and snmpPort()). */
    public void start(int rawPort, int snmpPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        rawSocket = new ServerSocket(rawPort, 10, local);
        snmpSocket = new DatagramSocket(snmpPort, local);
        if (folder != null) {
            folder.mkdirs();
        }
        rawThread = thread("standin-raw", () -> {
            while (!rawSocket.isClosed()) {
                try (Socket client = rawSocket.accept()) {
                    receive(client.getInputStream());
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        });
        thread("standin-snmp", () -> {
            byte[] buffer = new byte[1500];
            while (!snmpSocket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    snmpSocket.receive(packet);
                    byte[] answer = answer(buffer, packet.getLength());
                    if (answer != null) {
                        snmpSocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // closed, or a malformed request: no answer
                }
            }
        });
    }

    public int rawPort() {
        return rawSocket.getLocalPort();
    }

    public int snmpPort() {
        return snmpSocket.getLocalPort();
    }

    public void stop() throws IOException {
        rawSocket.close();
        snmpSocket.close();
        // The port stops taking connections only once the thread blocked in accept() has left it.
        try {
            rawThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public List<Job> jobs() {
        synchronized (jobs) {
            return new ArrayList<Job>(jobs);
        }
    }

    private static Thread thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    // A stream holds one or more jobs: UEL, @PJL lines (JOB, SET) up to ENTER LANGUAGE, a document
    // up to the next UEL, again @PJL ENTER LANGUAGE and a document for each further one, and the
    // job ends at @PJL EOJ (or at the end of the stream).
    private void receive(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        Job job = new Job();
        int pos = indexOf(data, UEL, 0);
        while (pos >= 0) {
            pos += UEL.length;
            String language = null;
            while (pos < data.length && language == null) {
                int eol = indexOf(data, new byte[]{'\n'}, pos);
                if (eol < 0) {
                    break;
                }
                String line = new String(data, pos, eol - pos, StandardCharsets.UTF_8).trim();
                pos = eol + 1;
                if (line.startsWith("@PJL ENTER LANGUAGE")) {
                    language = line.substring(line.indexOf('=') + 1).trim();
                } else if (line.startsWith("@PJL SET ") && line.contains("=")) {
                    int eq = line.indexOf('=');
                    job.settings.put(line.substring(9, eq).trim(), line.substring(eq + 1).trim());
                } else if (line.startsWith("@PJL EOJ")) {
                    keep(job);
                    job = new Job();
                    break;
                } else if (!line.startsWith("@PJL")) {
                    break;
                }
            }
            int end = indexOf(data, UEL, pos);
            if (language != null) {
                byte[] document = java.util.Arrays.copyOfRange(data, pos, end < 0 ? data.length : end);
                if (job.document == null) {
                    job.language = language;
                    job.document = document;
                }
                job.languages.add(language);
                job.documents.add(document);
            }
            pos = end;
        }
        keep(job);
    }

    private void keep(Job job) throws IOException {
        if (job.documents.isEmpty()) {
            return;
        }
        int n;
        synchronized (jobs) {
            jobs.add(job);
            n = jobs.size();
        }
        if (folder == null) {
            return;
        }
        StringBuilder props = new StringBuilder("LANGUAGE=" + String.join(",", job.languages) + "\n");
        for (Map.Entry<String, String> e : job.settings.entrySet()) {
            props.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "job-" + n + ".properties"))) {
            out.write(props.toString().getBytes(StandardCharsets.UTF_8));
        }
        for (int i = 0; i < job.documents.size(); i++) {
            String name = "job-" + n + (job.documents.size() == 1 ? "" : "-" + (i + 1));
            try (FileOutputStream out = new FileOutputStream(new File(folder, name + "." + job.languages.get(i).toLowerCase()))) {
                out.write(job.documents.get(i));
            }
        }
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            int j = 0;
            while (j < what.length && data[i + j] == what[j]) {
                j++;
            }
            if (j == what.length) {
                return i;
            }
        }
        return -1;
    }

    // --- SNMPv1: decode a GetRequest, answer a GetResponse (noSuchName for unknown OIDs) ---

    private byte[] answer(byte[] data, int length) {
        int[] p = {0};
        int msgEnd = enter(data, p, 0x30);
        if (msgEnd > length) {
            return null;
        }
        byte[] version = value(data, p, 0x02);
        // The community string is read but never checked, so a request with any community gets an
        // answer, whereas an SNMPv1 agent discards requests whose community it does not accept.
        byte[] community = value(data, p, 0x04);
        // Only a GetRequest PDU is answered: GetNextRequest and SetRequest messages get no reply
        // here, unlike an SNMPv1 agent, which answers each of them with a GetResponse.
        if ((data[p[0]] & 0xff) != 0xA0) {
            return null;
        }
        enter(data, p, 0xA0);
        byte[] requestId = value(data, p, 0x02);
        value(data, p, 0x02);
        value(data, p, 0x02);
        enter(data, p, 0x30);
        enter(data, p, 0x30);
        // Only the first variable binding is read, so the response carries one binding even when
        // the request asks for several, whereas an SNMPv1 agent answers every binding in the
        // request.
        byte[] oidBytes = value(data, p, 0x06);
        String oid = oid(oidBytes);
        String text = OID_HOSTNAME.equals(oid) ? hostName : OID_FRONT_PANEL.equals(oid) ? panelText : null;
        byte[] varValue = text == null ? new byte[]{0x05, 0x00} : tlv(0x04, text.getBytes(StandardCharsets.UTF_8));
        byte[] varBind = tlv(0x30, tlv(0x30, cat(tlv(0x06, oidBytes), varValue)));
        byte[] pdu = tlv(0xA2, cat(tlv(0x02, requestId), tlv(0x02, new byte[]{(byte) (text == null ? 2 : 0)}),
                tlv(0x02, new byte[]{(byte) (text == null ? 1 : 0)}), varBind));
        return tlv(0x30, cat(tlv(0x02, version), tlv(0x04, community), pdu));
    }

    private static int enter(byte[] d, int[] p, int tag) {
        if ((d[p[0]] & 0xff) != tag) {
            throw new IllegalArgumentException("tag " + d[p[0]]);
        }
        p[0]++;
        int len = d[p[0]++] & 0xff;
        if (len >= 0x80) {
            int n = len & 0x7f;
            len = 0;
            while (n-- > 0) {
                len = (len << 8) | (d[p[0]++] & 0xff);
            }
        }
        return p[0] + len;
    }

    private static byte[] value(byte[] d, int[] p, int tag) {
        int end = enter(d, p, tag);
        byte[] v = java.util.Arrays.copyOfRange(d, p[0], end);
        p[0] = end;
        return v;
    }

    private static String oid(byte[] v) {
        StringBuilder s = new StringBuilder().append(v[0] / 40).append('.').append(v[0] % 40);
        long arc = 0;
        for (int i = 1; i < v.length; i++) {
            arc = (arc << 7) | (v[i] & 0x7f);
            if ((v[i] & 0x80) == 0) {
                s.append('.').append(arc);
                arc = 0;
            }
        }
        return s.toString();
    }

    private static byte[] tlv(int tag, byte[] v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (v.length < 0x80) {
            out.write(v.length);
        } else {
            out.write(0x82);
            out.write(v.length >> 8);
            out.write(v.length);
        }
        out.write(v, 0, v.length);
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int raw = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        int snmp = args.length > 1 ? Integer.parseInt(args[1]) : 161;
        File folder = new File(args.length > 2 ? args[2] : "target/standin-printer");
        StandinPrinter printer = new StandinPrinter(System.getProperty("standin.hostname", "STANDIN-PRN01"),
                System.getProperty("standin.panel", "Ready"), folder);
        printer.start(raw, snmp);
        System.out.println("Stand-in printer on 127.0.0.1: RAW " + printer.rawPort() + ", SNMP "
                + printer.snmpPort() + ", jobs in " + folder.getAbsolutePath());
        Thread.currentThread().join();
    }
}
