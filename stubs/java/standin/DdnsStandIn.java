/*
 * DdnsStandIn: a stand-in for the camera maker's DDNS server, which cannot be had.
 * It is not that service and does not know how it really behaves; it answers only the three UDP
 * requests that com.renlator.videodetector.action.DownLoadDeviceFromDDNS sends, in the shape that
 * code parses:
 *
 *   POST /login                       body user=U&password=P&clientid=...
 *   GET  /deviceinfoandonlinestatus   body user=U&password=P&clientid=...&deviceid=batch<N>
 *   GET  /ipandport                   body domainname=<d>
 *
 * Requests and replies are gb2312 text: "<line>\r\nSeq: n\r\nContent-length: n\r\n...\r\n\r\n<body>".
 * Replies go to the sender's address and port and start "DDNS/1.0 200 OK" on success.
 * - A wrong user or password gets "DDNS/1.0 401 Unauthorized" with the body
 *   "User name or password is incorrect" (loginRegion then reports arg1 2; the device list is empty).
 * - Device list: after "\r\n\r\n" one line per camera of batch N (6 per batch, N from 1), ending "\r\n":
 *   deviceid=..&module=..&ipaddract=..&devicename=..&tcp_port=..&udp_port=..&lan_port=..&internetip=..&onlinestatus=1|0
 *   The app matches fields with contains() in that order, so values may not hold a key name, '&' or '='.
 *   A batch past the end is a 200 with no lines, which ends the app's batch loop.
 * - Domain: body "internetip=<address>&tcp_port=<port>". An unknown domain gets NO reply: the app
 *   treats every reply, even one without "200 OK", as success (DownLoadDeviceFromDDNS.downLoadDomain);
 *   only its 3 s receive timeout reports failure.
 * The app reads replies into 2048-byte (login, list) or 1000-byte (domain) buffers; longer replies
 * are logged with a warning.
 *
 * Accounts file (UTF-8 text; blank lines and lines starting with # are ignored; names without spaces):
 *   account <user> <password>
 *   camera <deviceid> <name> <address> <tcp_port> <online 1|0> <domain or ->
 * Each camera line belongs to the last account line above it. Domains are matched ignoring case.
 *
 * Run: java -cp <classes> standin.DdnsStandIn <port> <accountsfile>   (port 0 picks a free port)
 * Tests: new DdnsStandIn(0, file or text).start(); getPort(); stop().
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DdnsStandIn {
    static final Charset GB2312 = Charset.forName("GB2312");
    static final int PER_BATCH = 6;
    static final String INCORRECT = "User name or password is incorrect";
    static final String[] KEYS = {"deviceid", "module", "ipaddract", "devicename", "tcp_port",
            "udp_port", "lan_port", "internetip", "onlinestatus", "&", "="};

    static class Camera {
        String id, name, address, domain;
        int port, online;
    }

    static class Account {
        String password;
        List<Camera> cameras = new ArrayList<Camera>();
    }

    private final int wantedPort;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Camera> domains = new HashMap<String, Camera>();
    private volatile DatagramSocket socket;
    private Thread thread;

    public DdnsStandIn(int port, File accountsFile) throws IOException {
        this(port, new String(Files.readAllBytes(accountsFile.toPath()), "UTF-8"));
    }

    public DdnsStandIn(int port, String accountsText) throws IOException {
        wantedPort = port;
        BufferedReader in = new BufferedReader(new StringReader(accountsText));
        Account account = null;
        String line;
        for (int n = 1; (line = in.readLine()) != null; n++) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] t = line.split("\\s+");
            for (String v : t) check(v, n);
            if (t[0].equals("account") && t.length == 3) {
                account = new Account();
                account.password = t[2];
                accounts.put(t[1], account);
            } else if (t[0].equals("camera") && t.length == 7 && account != null
                    && (t[5].equals("0") || t[5].equals("1"))) {
                Camera c = new Camera();
                c.id = t[1];
                c.name = t[2];
                c.address = t[3];
                c.port = Integer.parseInt(t[4]);
                c.online = Integer.parseInt(t[5]);
                c.domain = t[6];
                account.cameras.add(c);
                if (!c.domain.equals("-")) domains.put(c.domain.toLowerCase(Locale.ROOT), c);
            } else {
                throw new IllegalArgumentException("accounts line " + n + ": " + line);
            }
        }
    }

    private static void check(String value, int n) {
        for (String k : KEYS) {
            if (value.contains(k)) {
                throw new IllegalArgumentException("accounts line " + n + ": '" + value + "' contains '" + k + "'");
            }
        }
    }

    public synchronized void start() throws SocketException {
        socket = new DatagramSocket(wantedPort);
        thread = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }, "DdnsStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public synchronized void stop() throws InterruptedException {
        if (socket != null) socket.close();
        if (thread != null) thread.join();
    }

    private void serve() {
        byte[] buf = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                return; // closed by stop()
            }
            String request = new String(p.getData(), 0, p.getLength(), GB2312);
            String[] reply = answer(request); // {status, body, log note} or null
            String first = request.split("\r\n", 2)[0];
            String log = "DDNS " + first + " from " + p.getAddress().getHostAddress() + ":" + p.getPort() + " -> ";
            if (reply == null) {
                System.out.println(log + "no reply (unknown domain; the app times out and reports failure)");
                continue;
            }
            String seq = header(request, "Seq");
            byte[] body = reply[1].getBytes(GB2312);
            byte[] out = ("DDNS/1.0 " + reply[0] + "\r\nSeq: " + (seq == null ? "0" : seq)
                    + "\r\nContent-length: " + body.length + "\r\n\r\n" + reply[1]).getBytes(GB2312);
            int limit = first.contains("/ipandport") ? 1000 : 2048;
            try {
                socket.send(new DatagramPacket(out, out.length, p.getAddress(), p.getPort()));
            } catch (IOException e) {
                System.out.println(log + "send failed: " + e);
                continue;
            }
            System.out.println(log + reply[0] + reply[2]
                    + (out.length > limit ? " WARNING: " + out.length + " bytes, the app reads only " + limit : ""));
        }
    }

    /** Returns {status, body, note}, or null for no reply. */
    String[] answer(String request) {
        String first = request.split("\r\n", 2)[0];
        int split = request.indexOf("\r\n\r\n");
        Map<String, String> q = new HashMap<String, String>();
        if (split >= 0) {
            for (String kv : request.substring(split + 4).trim().split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) q.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        String[] words = first.split(" ");
        String path = words.length == 3 && words[2].equals("DDNS/1.0") ? words[0] + " " + words[1] : "";
        Account a = accounts.get(q.get("user"));
        boolean ok = a != null && a.password.equals(q.get("password"));
        String who = " (user " + q.get("user") + ")";
        if (path.equals("POST /login")) {
            return ok ? new String[] {"200 OK", "", who} : new String[] {"401 Unauthorized", INCORRECT, who};
        }
        if (path.equals("GET /deviceinfoandonlinestatus")) {
            if (!ok) return new String[] {"401 Unauthorized", INCORRECT, who};
            String batch = q.get("deviceid");
            int n = 0;
            try {
                if (batch != null && batch.startsWith("batch")) n = Integer.parseInt(batch.substring(5));
            } catch (NumberFormatException e) {
                n = 0;
            }
            if (n < 1) return new String[] {"400 Bad Request", "", who};
            StringBuilder body = new StringBuilder();
            int from = Math.min((n - 1) * PER_BATCH, a.cameras.size());
            int to = Math.min(n * PER_BATCH, a.cameras.size());
            for (Camera c : a.cameras.subList(from, to)) {
                body.append("deviceid=").append(c.id).append("&module=IPCAM&ipaddract=").append(c.address)
                        .append("&devicename=").append(c.name).append("&tcp_port=").append(c.port)
                        .append("&udp_port=").append(c.port).append("&lan_port=").append(c.port)
                        .append("&internetip=").append(c.address).append("&onlinestatus=").append(c.online)
                        .append("\r\n");
            }
            return new String[] {"200 OK", body.toString(), who + " batch " + n + ": " + (to - from) + " devices"};
        }
        if (path.equals("GET /ipandport")) {
            String d = q.get("domainname");
            Camera c = d == null ? null : domains.get(d.toLowerCase(Locale.ROOT));
            if (c == null) return null;
            return new String[] {"200 OK", "internetip=" + c.address + "&tcp_port=" + c.port,
                    " (" + d + " = " + c.address + ":" + c.port + ")"};
        }
        return new String[] {"404 Not Found", "", ""};
    }

    private static String header(String request, String name) {
        int end = request.indexOf("\r\n\r\n");
        for (String h : (end < 0 ? request : request.substring(0, end)).split("\r\n")) {
            int colon = h.indexOf(':');
            if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase(name)) return h.substring(colon + 1).trim();
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java standin.DdnsStandIn <port> <accountsfile>");
            System.exit(2);
        }
        DdnsStandIn s = new DdnsStandIn(Integer.parseInt(args[0]), new File(args[1]));
        s.start();
        System.out.println("DDNS stand-in listening on UDP port " + s.getPort() + ", " + s.accounts.size() + " accounts");
        s.thread.join();
    }
}
