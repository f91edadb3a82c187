/*
 * CameraStandIn: a stand-in for the IP camera the app talks to, a device that cannot be had here,
 * so that the app's camera code has something to connect to. It is not that camera and does not
 * know how it really behaves: it answers the requests the app sends, in the shape the app's own
 * code parses. Plain JDK, Java 8.
 *
 * Authentication: a request whose permition is not lowercase hex HMAC-SHA1 (empty key) of
 * nonce + ":" + user + ":" + password, for a nonce issued lately (the last 256), gets
 * "401 Unauthorized" with the body "<Nonce>" + 64 hex chars + "</Nonce>". Raw-socket clients
 * retry on the same connection without an HTTP version on the request line; HttpClient may
 * reconnect. Every reply goes out in one write.
 *
 *   GET  /raw/av0_1, /raw/av0_2   200, then frames: 32-byte little-endian header (AA 55 A5 5A,
 *                                 length at 8, packed time at 12, type at 20, size code at 21,
 *                                 fps at 22) + payload. Video: one Annex-B access unit per frame
 *                                 (SPS/PPS/SEI kept with the next slice), type 0x80 if it holds an
 *                                 IDR slice, else 0x81, at the file's fps, the file looped. Audio
 *                                 (with a PCM file): type 0xAA, size 0x90, one 164-byte IMA ADPCM
 *                                 block per frame (320 samples, 40 ms), or setAudioFrameBlocks(n).
 *   GET  /rom/private/video.asp, sys.asp   200, body "key=value\r\n" per setting.
 *   POST /config/saveenv          body key=value pairs (split on & and CR/LF) go into the settings.
 *   POST /control/control         body hmove0=N, vmove0=N or zoom0=N is printed and kept.
 *   GET  /raw/alarm               200; the connection then gets a 40-byte frame (type 0xF1,
 *                                 bytes 36-39 the tag) per sendAlarm("VIMV" or "ALMI").
 *   POST /raw/talk                200; then reads header + ADPCM packets (type 0xAA) and counts
 *                                 packets and decoded samples.
 *
 * Settings (defaults): deviceid=STANDIN0001 (or -Ddeviceid), vsize0_1=<w>x<h> from the SPS, vfps0_1=<file fps>,
 * vbitrate0_1=<the file's kbit/s>. No vsize0_2, so the app asks for av0_1 (it takes vsize0_2 only
 * when the value holds "<option", DownLoadDeviceFromDDNS.getDeviceSetting).
 * Streams start 200 ms after the 200 OK: raw clients read the reply with one read of up to 4 KiB
 * and would swallow frames sent along with it.
 *
 * IMA ADPCM block, both ways: predictor s16 LE, step index, a zero byte, then 160 bytes of
 * nibbles, low nibble first, giving 320 samples (the header is the state before the block).
 *
 * Size code (byte 21): the app maps it to a constant only (AipcStreamHead.parseSize) and never to
 * pixels; the decoder scales to the view. The code is the nearest by |dw|+|dh| to the stream's
 * SPS size in this table (sizes assumed from the names): A0 CIF 352x288, A1 H2CIF 704x288,
 * A2 V2CIF_N 352x480, A4 DCIF 528x384, A5 D1_N 704x480, A6 D1 704x576, A7 VGA 640x480,
 * A8 QVGA 320x240. A 160x120 stream gets A8. A8 if the SPS can't be read.
 *
 * Run: java -cp <classes> [-Dfps=10] [-Ddeviceid=ID] standin.CameraStandIn port user password h264file [pcmfile]
 *      (port 0 picks a free one); lines VIMV or ALMI on standard input send alarms; it goes on
 *      serving after standard input ends. One line is printed per thing served.
 * Tests: new CameraStandIn(0, "admin", "pw", h264, null); setAudioFrameBlocks; start() returns the port; sendAlarm,
 *      getSettings, getMoves, getTalkPackets, getTalkSamples; stop().
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CameraStandIn {
	private static final int MAGIC = 0xAA55A55A;
	private static final int[] STEPS = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28,
			31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190,
			209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963,
			1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660,
			4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
			15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
	private static final int[] INDEX_STEP = { -1, -1, -1, -1, 2, 4, 6, 8 };
	private static final int[][] SIZES = { { 0xA0, 352, 288 }, { 0xA1, 704, 288 },
			{ 0xA2, 352, 480 }, { 0xA4, 528, 384 }, { 0xA5, 704, 480 }, { 0xA6, 704, 576 },
			{ 0xA7, 640, 480 }, { 0xA8, 320, 240 } };

	private final int requestedPort;
	private final String user, password;
	private final List<byte[]> units = new ArrayList<byte[]>(); // access units
	private final List<Boolean> idr = new ArrayList<Boolean>();
	private final List<byte[]> audioBlocks = new ArrayList<byte[]>(); // empty without a PCM file
	private final int sizeCode;
	private int fileFps = 10;
	private int audioFrameBlocks = 1;

	private final Map<String, String> settings = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private final List<String> moves = new CopyOnWriteArrayList<String>();
	private final List<OutputStream> alarmOuts = new CopyOnWriteArrayList<OutputStream>();
	private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
	private final ArrayDeque<String> nonces = new ArrayDeque<String>();
	private final AtomicInteger talkPackets = new AtomicInteger();
	private final AtomicLong talkSamples = new AtomicLong();
	private final SecureRandom random = new SecureRandom();
	private volatile boolean running;
	private ServerSocket server;
	private Thread acceptThread;

	public CameraStandIn(int port, String user, String password, File h264, File pcm) throws IOException {
		this.requestedPort = port;
		this.user = user;
		this.password = password;
		byte[] stream = Files.readAllBytes(h264.toPath());
		int[] wh = splitAccessUnits(stream);
		if (units.isEmpty())
			throw new IOException("no H.264 access units in " + h264);
		sizeCode = sizeCode(wh);
		if (pcm != null)
			encodeAudio(Files.readAllBytes(pcm.toPath()));
		settings.put("deviceid", "STANDIN0001");
		settings.put("vsize0_1", wh == null ? "" : wh[0] + "x" + wh[1]);
		settings.put("vfps0_1", "10");
		settings.put("vbitrate0_1", "" + Math.max(1, stream.length * 8L * 10 / units.size() / 1000));
	}

	/** Frames per second the file is played at (default 10); call before start(). */
	public void setFileFps(int fps) {
		fileFps = Math.max(1, fps);
		settings.put("vfps0_1", "" + fileFps);
	}

	/** ADPCM blocks sent in one audio frame (default 1, a 164-byte payload); call before start(). */
	public void setAudioFrameBlocks(int blocks) {
		audioFrameBlocks = Math.max(1, blocks);
	}

	/** Binds (port 0 picks a free port), starts accepting, returns the bound port. */
	public synchronized int start() throws IOException {
		server = new ServerSocket(requestedPort);
		running = true;
		acceptThread = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket s = server.accept();
						s.setTcpNoDelay(true);
						sockets.add(s);
						Thread t = new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}, "camera-conn");
						t.setDaemon(true);
						t.start();
					} catch (IOException e) {
						if (running)
							log("accept failed: " + e);
					}
				}
			}
		}, "camera-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
		log("listening, " + units.size() + " access units, size code "
				+ Integer.toHexString(sizeCode).toUpperCase() + ", " + audioBlocks.size() + " audio blocks");
		return getPort();
	}

	public int getPort() {
		return server == null ? -1 : server.getLocalPort();
	}

	public synchronized void stop() {
		running = false;
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
		}
		for (Socket s : sockets)
			close(s);
	}

	/** Sends an alarm frame (tag VIMV or ALMI) to every open alarm connection; returns how many got it. */
	public int sendAlarm(String tag) {
		byte[] payload = new byte[8];
		byte[] t = tag.getBytes();
		System.arraycopy(t, 0, payload, 4, Math.min(4, t.length));
		byte[] f = frame(0xF1, 0, 0, payload);
		int n = 0;
		for (OutputStream out : alarmOuts) {
			try {
				write(out, f);
				n++;
			} catch (IOException e) {
				alarmOuts.remove(out);
			}
		}
		log("alarm " + tag + " sent to " + n + " connection(s)");
		return n;
	}

	/** The live settings map (served by video.asp/sys.asp, written by saveenv). */
	public Map<String, String> getSettings() {
		return settings;
	}

	public List<String> getMoves() {
		return moves;
	}

	public int getTalkPackets() {
		return talkPackets.get();
	}

	public long getTalkSamples() {
		return talkSamples.get();
	}

	// ---- connections

	private void serve(Socket s) {
		OutputStream out = null;
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			out = s.getOutputStream();
			String head;
			while ((head = readHead(in)) != null) {
				String[] line = head.substring(0, head.indexOf("\r\n")).trim().split(" ");
				String method = line[0], target = line.length > 1 ? line[1] : "";
				String path = target.indexOf('?') < 0 ? target : target.substring(0, target.indexOf('?'));
				byte[] body = new byte[contentLength(head)];
				new DataInputStream(in).readFully(body);
				if (!authorized(param(target, "permition"))) {
					String nonce = newNonce();
					log(method + " " + path + ": 401, nonce issued");
					reply(out, "401 Unauthorized", "<Nonce>" + nonce + "</Nonce>");
					continue;
				}
				log(method + " " + path + ": authorized");
				String text = new String(body, "ISO-8859-1");
				if (path.equals("/raw/av0_1") || path.equals("/raw/av0_2")) {
					reply(out, "200 OK", null);
					stream(out, path);
					return;
				} else if (path.equals("/raw/alarm")) {
					reply(out, "200 OK", null);
					if (!alarmOuts.contains(out))
						alarmOuts.add(out);
				} else if (path.equals("/raw/talk")) {
					reply(out, "200 OK", null);
					talk(in);
					return;
				} else if (path.equals("/rom/private/video.asp") || path.equals("/rom/private/sys.asp")) {
					StringBuilder sb = new StringBuilder();
					synchronized (settings) {
						for (Map.Entry<String, String> e : settings.entrySet())
							sb.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
					}
					reply(out, "200 OK", sb.toString());
				} else if (path.equals("/config/saveenv") && method.equals("POST")) {
					for (String kv : text.split("[&\r\n]+")) {
						int eq = kv.indexOf('=');
						if (eq > 0)
							settings.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
					}
					log("saveenv " + text.trim());
					reply(out, "200 OK", "");
				} else if (path.equals("/control/control") && method.equals("POST")) {
					moves.add(text.trim());
					log("move " + text.trim());
					reply(out, "200 OK", "");
				} else {
					reply(out, "404 Not Found", "");
				}
			}
		} catch (IOException e) {
			if (running)
				log("connection ended: " + e);
		} catch (InterruptedException e) {
		} finally {
			if (out != null)
				alarmOuts.remove(out);
			sockets.remove(s);
			close(s);
		}
	}

	private void stream(OutputStream out, String path) throws IOException, InterruptedException {
		Thread.sleep(200); // raw clients take the 200 OK in one read: keep frames out of it
		long start = System.nanoTime(), videoAt = 0, audioAt = 0;
		long videoStep = 1000000000L / fileFps, audioStep = 40000000L; // 320 samples at 8 kHz
		int v = 0, a = 0;
		try {
			while (running) {
				boolean video = audioBlocks.isEmpty() || videoAt <= audioAt;
				long wait = (start + (video ? videoAt : audioAt) - System.nanoTime()) / 1000000;
				if (wait > 0)
					Thread.sleep(wait);
				if (video) {
					int i = v++ % units.size();
					write(out, frame(idr.get(i) ? 0x80 : 0x81, sizeCode, fileFps, units.get(i)));
					videoAt += videoStep;
				} else {
					ByteArrayOutputStream payload = new ByteArrayOutputStream();
					for (int k = 0; k < audioFrameBlocks; k++)
						payload.write(audioBlocks.get(a++ % audioBlocks.size()));
					write(out, frame(0xAA, 0x90, 25, payload.toByteArray()));
					audioAt += audioStep * audioFrameBlocks;
				}
			}
		} finally {
			log(path + " ended after " + v + " video and " + a + " audio frames");
		}
	}

	private void talk(InputStream in) throws IOException {
		DataInputStream d = new DataInputStream(in);
		byte[] h = new byte[32];
		try {
			while (true) {
				int state = 0, c;
				while (state != MAGIC) {
					if ((c = d.read()) < 0)
						return;
					state = (state << 8) | c;
				}
				d.readFully(h, 4, 28);
				int len = le32(h, 8);
				if (len < 0 || len > 65536)
					continue;
				byte[] p = new byte[len];
				d.readFully(p);
				if ((h[20] & 0xFF) != 0xAA)
					continue;
				talkSamples.addAndGet(decodeAdpcm(p).length);
				if (talkPackets.incrementAndGet() % 25 == 0)
					log("talk: " + talkPackets.get() + " packets, " + talkSamples.get() + " samples");
			}
		} finally {
			log("talk ended: " + talkPackets.get() + " packets, " + talkSamples.get() + " samples");
		}
	}

	// ---- HTTP-ish plumbing

	/** Reads up to and including the blank line; null at end of stream. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int last4 = 0, c;
		while ((c = in.read()) >= 0) {
			b.write(c);
			last4 = (last4 << 8) | c;
			if (last4 == 0x0D0A0D0A)
				return b.toString("ISO-8859-1");
			if (b.size() > 65536)
				throw new IOException("request head too long");
		}
		return null;
	}

	private static int contentLength(String head) {
		for (String h : head.split("\r\n"))
			if (h.toLowerCase(Locale.ROOT).startsWith("content-length:"))
				return Integer.parseInt(h.substring(15).trim());
		return 0;
	}

	private static String param(String target, String name) {
		int i = target.indexOf(name + "=");
		if (i < 0)
			return null;
		String v = target.substring(i + name.length() + 1);
		return v.indexOf('&') < 0 ? v : v.substring(0, v.indexOf('&'));
	}

	/** One write: status line, headers, body. A null body (streams) gets no Content-Length. */
	private static void reply(OutputStream out, String status, String body) throws IOException {
		String r = "HTTP/1.1 " + status + "\r\n";
		if (body == null)
			r += "Content-Type: application/octet-stream\r\n\r\n";
		else
			r += "Content-Type: text/plain\r\nContent-Length: " + body.getBytes("ISO-8859-1").length
					+ "\r\n\r\n" + body;
		write(out, r.getBytes("ISO-8859-1"));
	}

	private static void write(OutputStream out, byte[] b) throws IOException {
		synchronized (out) {
			out.write(b);
			out.flush();
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private void log(String s) {
		System.out.println("[camera " + getPort() + "] " + s);
	}

	// ---- authentication

	private String newNonce() {
		byte[] r = new byte[32];
		random.nextBytes(r);
		String n = hex(r);
		synchronized (nonces) {
			nonces.addFirst(n);
			if (nonces.size() > 256)
				nonces.removeLast();
		}
		return n;
	}

	private boolean authorized(String permition) {
		if (permition == null)
			return false;
		synchronized (nonces) {
			for (String n : nonces)
				if (hmacSha1Hex(n + ":" + user + ":" + password).equals(permition))
					return true;
		}
		return false;
	}

	/** HMAC-SHA1 (RFC 2104) with an empty key, which zero-pads to 64 bytes, as lowercase hex. */
	static String hmacSha1Hex(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] ipad = new byte[64], opad = new byte[64];
			Arrays.fill(ipad, (byte) 0x36);
			Arrays.fill(opad, (byte) 0x5c);
			md.update(ipad);
			byte[] inner = md.digest(data.getBytes("UTF-8"));
			md.update(opad);
			return hex(md.digest(inner));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xFF));
		return sb.toString();
	}

	// ---- frames

	/** 32-byte header (little-endian) + payload, as one array. */
	static byte[] frame(int type, int size, int fps, byte[] payload) {
		byte[] f = new byte[32 + payload.length];
		putLe32(f, 0, 0x5AA555AA); // AA 55 A5 5A
		putLe32(f, 8, payload.length);
		Calendar c = Calendar.getInstance();
		putLe32(f, 12, (c.get(Calendar.YEAR) - 2000 & 0x3F) << 26 | (c.get(Calendar.MONTH) + 1) << 22
				| c.get(Calendar.DAY_OF_MONTH) << 17 | c.get(Calendar.HOUR_OF_DAY) << 12
				| c.get(Calendar.MINUTE) << 6 | c.get(Calendar.SECOND));
		f[20] = (byte) type;
		f[21] = (byte) size;
		f[22] = (byte) fps;
		System.arraycopy(payload, 0, f, 32, payload.length);
		return f;
	}

	private static void putLe32(byte[] b, int off, int v) {
		for (int i = 0; i < 4; i++)
			b[off + i] = (byte) (v >> (8 * i));
	}

	private static int le32(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	// ---- H.264

	/**
	 * Fills units/idr: each slice NAL with the non-slice NALs (SPS, PPS, SEI ...) before it. NALs
	 * are found at 00 00 01, taking a zero before it as part of the start code (x264 writes
	 * 00 00 01 before the SEI and the IDR slice). Returns the SPS size or null.
	 */
	private int[] splitAccessUnits(byte[] b) {
		List<Integer> starts = new ArrayList<Integer>(); // index of the byte after 00 00 01
		for (int i = 0; i + 3 < b.length; i++)
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
				starts.add(i + 3);
				i += 2;
			}
		int[] wh = null;
		int auStart = -1;
		for (int k = 0; k < starts.size(); k++) {
			int h = starts.get(k), s = nalStart(b, h);
			int e = k + 1 < starts.size() ? nalStart(b, starts.get(k + 1)) : b.length;
			int type = b[h] & 0x1F;
			if (auStart < 0)
				auStart = s;
			if (type == 7 && wh == null)
				wh = spsSize(Arrays.copyOfRange(b, h, e));
			if (type >= 1 && type <= 5) {
				byte[] au = Arrays.copyOfRange(b, auStart, e);
				if (au.length > 40 * 1024)
					log("warning: access unit of " + au.length + " bytes, over the app's 40 KiB");
				units.add(au);
				idr.add(type == 5);
				auStart = -1;
			}
		}
		return wh;
	}

	/** Where the start code before the NAL header at h begins (00 00 00 01 or 00 00 01). */
	private static int nalStart(byte[] b, int h) {
		return h >= 4 && b[h - 4] == 0 ? h - 4 : h - 3;
	}

	private static int sizeCode(int[] wh) {
		if (wh == null)
			return 0xA8;
		int best = 0;
		for (int i = 1; i < SIZES.length; i++)
			if (Math.abs(SIZES[i][1] - wh[0]) + Math.abs(SIZES[i][2] - wh[1])
					< Math.abs(SIZES[best][1] - wh[0]) + Math.abs(SIZES[best][2] - wh[1]))
				best = i;
		return SIZES[best][0];
	}

	/** Width and height from an SPS NAL (4:2:0 cropping), or null if it has scaling lists. */
	private static int[] spsSize(byte[] nal) {
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (int i = 0, zeros = 0; i < nal.length; i++) {
			if (zeros >= 2 && nal[i] == 3) {
				zeros = 0;
				continue;
			}
			zeros = nal[i] == 0 ? zeros + 1 : 0;
			rbsp.write(nal[i]);
		}
		Bits r = new Bits(rbsp.toByteArray());
		try {
			r.u(8); // NAL header
			int profile = r.u(8);
			r.u(16);
			r.ue();
			if (Arrays.asList(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135).contains(profile)) {
				if (r.ue() == 3)
					r.u(1);
				r.ue();
				r.ue();
				r.u(1);
				if (r.u(1) == 1)
					return null;
			}
			r.ue();
			int poc = r.ue();
			if (poc == 0)
				r.ue();
			else if (poc == 1) {
				r.u(1);
				r.ue();
				r.ue();
				for (int n = r.ue(); n > 0; n--)
					r.ue();
			}
			r.ue();
			r.u(1);
			int w = (r.ue() + 1) * 16, mapUnits = r.ue() + 1, frameMbsOnly = r.u(1);
			int h = mapUnits * 16 * (2 - frameMbsOnly);
			if (frameMbsOnly == 0)
				r.u(1);
			r.u(1);
			if (r.u(1) == 1) {
				int left = r.ue(), right = r.ue(), top = r.ue(), bottom = r.ue();
				w -= 2 * (left + right);
				h -= 2 * (2 - frameMbsOnly) * (top + bottom);
			}
			return new int[] { w, h };
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	/** Bit reader; se() values are only skipped, so ue() serves for them too. */
	private static class Bits {
		final byte[] b;
		int pos;

		Bits(byte[] b) {
			this.b = b;
		}

		int u(int n) {
			int v = 0;
			for (int i = 0; i < n; i++, pos++)
				v = (v << 1) | (b[pos >> 3] >> (7 - (pos & 7)) & 1);
			return v;
		}

		int ue() {
			int zeros = 0;
			while (u(1) == 0)
				zeros++;
			return (1 << zeros) - 1 + u(zeros);
		}
	}

	// ---- IMA ADPCM

	/** Updates state {predictor, index} with one nibble and returns the new sample. */
	private static int imaStep(int nib, int[] st) {
		int step = STEPS[st[1]], delta = step >> 3;
		if ((nib & 4) != 0)
			delta += step;
		if ((nib & 2) != 0)
			delta += step >> 1;
		if ((nib & 1) != 0)
			delta += step >> 2;
		st[0] = Math.max(-32768, Math.min(32767, st[0] + ((nib & 8) != 0 ? -delta : delta)));
		st[1] = Math.max(0, Math.min(88, st[1] + INDEX_STEP[nib & 7]));
		return st[0];
	}

	/** 8 kHz mono s16le PCM into 164-byte blocks of 320 samples (the last one padded with silence). */
	private void encodeAudio(byte[] pcm) {
		int[] st = { 0, 0 };
		int samples = pcm.length / 2;
		for (int off = 0; off < samples; off += 320) {
			byte[] blk = new byte[164];
			blk[0] = (byte) st[0];
			blk[1] = (byte) (st[0] >> 8);
			blk[2] = (byte) st[1];
			for (int i = 0; i < 320; i++) {
				int s = off + i < samples ? (short) ((pcm[2 * (off + i)] & 0xFF) | pcm[2 * (off + i) + 1] << 8) : 0;
				int step = STEPS[st[1]], diff = s - st[0], nib = 0;
				if (diff < 0) {
					nib = 8;
					diff = -diff;
				}
				for (int bit = 4; bit > 0; bit >>= 1, step >>= 1)
					if (diff >= step) {
						nib |= bit;
						diff -= step;
					}
				imaStep(nib, st);
				blk[4 + i / 2] |= (i & 1) == 0 ? nib : nib << 4;
			}
			audioBlocks.add(blk);
		}
	}

	/** Decodes 164-byte blocks (a shorter last block gives fewer samples). */
	static short[] decodeAdpcm(byte[] p) {
		short[] out = new short[(p.length / 164 + 1) * 320];
		int n = 0;
		for (int off = 0; off + 4 < p.length; off += 164) {
			int[] st = { (short) ((p[off] & 0xFF) | p[off + 1] << 8), Math.min(88, p[off + 2] & 0xFF) };
			for (int i = off + 4; i < Math.min(off + 164, p.length); i++) {
				out[n++] = (short) imaStep(p[i] & 0x0F, st);
				out[n++] = (short) imaStep((p[i] >> 4) & 0x0F, st);
			}
		}
		return Arrays.copyOf(out, n);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: CameraStandIn port user password h264file [pcmfile]  (-Dfps=N, default 10; -Ddeviceid=ID, default STANDIN0001)");
			System.exit(2);
		}
		CameraStandIn cam = new CameraStandIn(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]),
				args.length > 4 ? new File(args[4]) : null);
		cam.setFileFps(Integer.parseInt(System.getProperty("fps", "10")));
		cam.settings.put("deviceid", System.getProperty("deviceid", "STANDIN0001"));
		cam.start();
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null) {
			line = line.trim();
			if (line.equals("VIMV") || line.equals("ALMI"))
				cam.sendAlarm(line);
			else if (!line.isEmpty())
				System.out.println("[camera] unknown input '" + line + "', expected VIMV or ALMI");
		}
		cam.acceptThread.join(); // stdin closed: go on serving
	}
}
