/*
 * Answers the app's station requests over HTTP on loopback, with one server carrying every
 * station. A station's playlist names a stream on this same server. The stream is endless
 * uncompressed WAV silence: 8000 samples/s × 2 bytes × 8 bits = 128 kbit/s. The status page is
 * built from the listeners seen, and any track name gets a one-second tone.
 */
package com.fenvetor.alabama;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the real radio stations' servers, whose addresses are unknown. Used only by the
 * start command and the tests, never by the app's own code: the app's station arrays name
 * http://127.0.0.1:51322/Radio1322NN.pls, and this server answers there on loopback.
 *
 * It acts as one SHOUTCAST v1 server that carries every station:
 * - GET /Radio1322NN.pls      the station's PLS playlist, naming its stream on this server;
 * - GET /Radio1322NN/stream   an endless stream of silence (WAV, 8 kHz 16-bit mono = 128 kbit/s);
 *                             each open stream counts as a listener;
 * - GET /7.html               the SHOUTCAST v1 status line computed from the listeners seen;
 * - GET /tracks/NAME          a one-second WAV file (440 Hz tone) for downloads and ringtones;
 * - anything else             404.
 */
public class StationServer
{
	private static final int SAMPLE_RATE = 8000;
	private static final int BYTES_PER_SAMPLE = 2;
	private static final int BITRATE_KBPS = SAMPLE_RATE * BYTES_PER_SAMPLE * 8 / 1000;
	private static final int MAX_LISTENERS = 32;
	private static final Pattern PLAYLIST_PATH = Pattern.compile("/Radio(\\d{6})\\.pls");
	private static final Pattern STREAM_PATH = Pattern.compile("/Radio(\\d{6})/stream");

	private final int requestedPort;
	private HttpServer server;
	private ExecutorService executor;
	private volatile boolean running;
	private volatile String songTitle = "";

	private int currentListeners;
	private int peakListeners;
	private final Set<String> uniqueListeners = new HashSet<String>();
	private final Map<String, Integer> requestCounts = new HashMap<String, Integer>();

	/**
	 * @param port the port to listen on; 0 picks a free one (see getPort)
	 */
	public StationServer(int port)
	{
		requestedPort = port;
	}

	public static void main(String[] args) throws IOException
	{
		StationServer station = new StationServer(Integer.parseInt(args[0]));
		station.start();
		System.out.println("Station server on http://127.0.0.1:" + station.getPort() + "/");
	}

	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "StationServer");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException
			{
				try {
					serve(exchange);
				}
				finally {
					exchange.close();
				}
			}
		});
		running = true;
		server.start();
	}

	public void stop()
	{
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/**
	 * The song title that /7.html reports.
	 */
	public void setSongTitle(String title)
	{
		songTitle = title;
	}

	/**
	 * How many GET requests were made for the path (e.g. "/7.html").
	 */
	public synchronized int getRequestCount(String path)
	{
		Integer n = requestCounts.get(path);
		return n == null ? 0 : n.intValue();
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		if(!"GET".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		synchronized(this) {
			requestCounts.put(path, getRequestCount(path) + 1);
		}
		Matcher playlist = PLAYLIST_PATH.matcher(path);
		Matcher stream = STREAM_PATH.matcher(path);
		if(playlist.matches()) {
			String id = playlist.group(1);
			send(exchange, "audio/x-scpls", ("[playlist]\n"
					+ "File1=http://127.0.0.1:" + getPort() + "/Radio" + id + "/stream\n"
					+ "Title1=Station " + id + "\n"
					+ "Length1=-1\n"
					+ "NumberOfEntries=1\n"
					+ "Version=2\n").getBytes(StandardCharsets.UTF_8));
		}
		else if(stream.matches()) {
			stream(exchange);
		}
		else if("/7.html".equals(path)) {
			String line;
			synchronized(this) {
				// The second field, stream status, is always 1 here. A SHOUTCAST server reports 0
				// when no source is connected.
				line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
						+ uniqueListeners.size() + "," + BITRATE_KBPS + "," + songTitle;
			}
			send(exchange, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
		}
		else if(path.startsWith("/tracks/") && path.length() > "/tracks/".length()) {
			byte[] samples = new byte[SAMPLE_RATE * BYTES_PER_SAMPLE];
			for(int i = 0; i < SAMPLE_RATE; i++) {
				short v = (short)(Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 8000);
				samples[2 * i] = (byte)v;
				samples[2 * i + 1] = (byte)(v >> 8);
			}
			byte[] header = wavHeader(samples.length);
			byte[] file = new byte[header.length + samples.length];
			System.arraycopy(header, 0, file, 0, header.length);
			System.arraycopy(samples, 0, file, header.length, samples.length);
			send(exchange, "audio/wav", file);
		}
		else {
			exchange.sendResponseHeaders(404, -1);
		}
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Sends silence in real time until the client goes away or the server stops; the client is
	 * a listener meanwhile.
	 */
	private void stream(HttpExchange exchange) throws IOException
	{
		synchronized(this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// A live stream has no length: the header gives the largest data size.
			out.write(wavHeader(0xFFFFFFFF - 36));
			byte[] tenthOfASecond = new byte[SAMPLE_RATE * BYTES_PER_SAMPLE / 10];
			while(running) {
				out.write(tenthOfASecond);
				out.flush();
				Thread.sleep(100);
			}
		}
		catch(IOException e) {
			// the listener went away
		}
		catch(InterruptedException e) {
			// the server stops
		}
		finally {
			synchronized(this) {
				currentListeners--;
			}
		}
	}

	/**
	 * A RIFF/WAVE header for 16-bit mono PCM at SAMPLE_RATE with dataSize bytes of samples.
	 */
	private static byte[] wavHeader(int dataSize)
	{
		int byteRate = SAMPLE_RATE * BYTES_PER_SAMPLE;
		byte[] h = new byte[44];
		putAscii(h, 0, "RIFF");
		putInt(h, 4, 36 + dataSize);
		putAscii(h, 8, "WAVE");
		putAscii(h, 12, "fmt ");
		putInt(h, 16, 16);
		putShort(h, 20, 1); // PCM
		putShort(h, 22, 1); // mono
		putInt(h, 24, SAMPLE_RATE);
		putInt(h, 28, byteRate);
		putShort(h, 32, BYTES_PER_SAMPLE);
		putShort(h, 34, 16);
		putAscii(h, 36, "data");
		putInt(h, 40, dataSize);
		return h;
	}

	private static void putAscii(byte[] b, int at, String s)
	{
		for(int i = 0; i < s.length(); i++) {
			b[at + i] = (byte)s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int at, int v)
	{
		putShort(b, at, v);
		putShort(b, at + 2, v >>> 16);
	}

	private static void putShort(byte[] b, int at, int v)
	{
		b[at] = (byte)v;
		b[at + 1] = (byte)(v >>> 8);
	}
}
