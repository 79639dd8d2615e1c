/*
 * Stand-in for the Naver Cloud text-to-speech service (Clova Voice premium, POST
 * /tts-premium/v1/tts) that NaverTtsStreamer calls: a small server on loopback that answers as the
 * service does, speaking the text with Debian's espeak-ng (package espeak-ng). The request is a form
 * with speaker, volume, speed, pitch (-5..5), emotion (0..3), emotion-strength (0..2),
 * sampling-rate (8000/16000/24000/48000), format and text, and the two API-key headers; the answer
 * is a 16-bit mono WAV at the asked rate, or a JSON error with status 400/401. Only format=wav, the
 * one the code asks for, is served. Point the code at it with the system property
 * elvator.naver.server = getUrl(). Run alone: java com.elvator.stubs.NaverTtsServer [port].
 */
package com.elvator.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NaverTtsServer {
	/** The service's speakers, by the language of their voice (espeak-ng's voice name). */
	private static final Map<String, String> VOICES = new HashMap<>();

	static {
		for (String speaker : new String[] {"nara", "nminsang", "nsinu", "njinho"}) {
			VOICES.put(speaker, "ko");
		}
		for (String speaker : new String[] {"clara", "matt"}) {
			VOICES.put(speaker, "en-us");
		}
		for (String speaker : new String[] {"nnaomi", "nsayuri"}) {
			VOICES.put(speaker, "ja");
		}
		for (String speaker : new String[] {"meimei", "liangliang"}) {
			VOICES.put(speaker, "cmn");
		}
		for (String speaker : new String[] {"carmen", "jose"}) {
			VOICES.put(speaker, "es");
		}
	}

	private static final List<String> RATES = Arrays.asList("8000", "16000", "24000", "48000");

	private final HttpServer server;

	public NaverTtsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/tts-premium/v1/tts", this::synthesize);
		server.start();
	}

	/** The base URL, such as http://127.0.0.1:39123, for the property elvator.naver.server. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void synthesize(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				error(exchange, 405, "405", "Method Not Allowed");
				return;
			}
			String keyId = exchange.getRequestHeaders().getFirst("X-NCP-APIGW-API-KEY-ID");
			String key = exchange.getRequestHeaders().getFirst("X-NCP-APIGW-API-KEY");
			if (keyId == null || keyId.isEmpty() || key == null || key.isEmpty()) {
				error(exchange, 401, "200", "Authentication Failed");
				return;
			}
			Map<String, String> form = UpdateMarketServer.form(exchange);
			String voice = VOICES.get(form.get("speaker"));
			String text = form.get("text");
			String rate = form.getOrDefault("sampling-rate", "24000");
			if (voice == null) {
				error(exchange, 400, "VS05", "Invalid speaker");
			} else if (text == null || text.trim().isEmpty()) {
				error(exchange, 400, "VS04", "Text is empty");
			} else if (!"wav".equals(form.get("format"))) {
				error(exchange, 400, "VS06", "Unsupported format");
			} else if (!RATES.contains(rate)) {
				error(exchange, 400, "VS07", "Invalid sampling-rate");
			} else {
				int speed = number(form, "speed", -5, 5);
				int volume = number(form, "volume", -5, 5);
				int pitch = number(form, "pitch", -5, 5);
				number(form, "emotion", 0, 3);
				number(form, "emotion-strength", 0, 2);
				byte[] wav = wav(speak(voice, text, speed, volume, pitch), Integer.parseInt(rate));
				exchange.getResponseHeaders().set("Content-Type", "audio/wav");
				exchange.sendResponseHeaders(200, wav.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(wav);
				}
			}
		} catch (IllegalArgumentException e) {
			error(exchange, 400, "VS01", e.getMessage());
		} catch (Exception e) {
			error(exchange, 500, "500", "Internal Server Error");
		}
	}

	/** A whole number in [min, max], 0 when not sent. */
	private static int number(Map<String, String> form, String name, int min, int max) {
		String value = form.get(name);
		int n;
		try {
			n = value == null ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid " + name);
		}
		if (n < min || n > max) {
			throw new IllegalArgumentException("Invalid " + name);
		}
		return n;
	}

	/**
	 * The text spoken by espeak-ng: 16-bit mono samples at 22050 Hz. As the service, a negative
	 * speed is faster (-5 is 1.5 times), a negative pitch is higher, a negative volume softer.
	 */
	private static short[] speak(String voice, String text, int speed, int volume, int pitch) throws Exception {
		File file = File.createTempFile("naver-tts", ".wav");
		Process process = new ProcessBuilder("espeak-ng", "-b", "1", "-w", file.getPath(), "-v", voice,
				"-s", String.valueOf(Math.round(175 * (1 - 0.1 * speed))),
				"-a", String.valueOf(Math.round(100 * (1 + 0.1 * volume))),
				"-p", String.valueOf(Math.round(50 * (1 - 0.1 * pitch))))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try (OutputStream in = process.getOutputStream()) {
			in.write(text.getBytes(StandardCharsets.UTF_8));
		}
		int exit = process.waitFor();
		byte[] out = Files.readAllBytes(file.toPath());
		file.delete();
		if (exit != 0) {
			throw new IOException("espeak-ng failed");
		}
		// Skip the RIFF chunks up to "data".
		ByteBuffer buffer = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
		int pos = 12;
		while (pos + 8 <= out.length && !new String(out, pos, 4, StandardCharsets.US_ASCII).equals("data")) {
			pos += 8 + buffer.getInt(pos + 4);
		}
		pos += 8;
		short[] samples = new short[Math.max(0, (out.length - pos) / 2)];
		buffer.position(Math.min(pos, out.length));
		buffer.asShortBuffer().get(samples);
		return samples;
	}

	/** A WAV file (44-byte header) of the samples resampled from 22050 Hz to rate. */
	private static byte[] wav(short[] samples, int rate) {
		int count = (int) ((long) samples.length * rate / 22050);
		ByteBuffer out = ByteBuffer.allocate(44 + count * 2).order(ByteOrder.LITTLE_ENDIAN);
		out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + count * 2);
		out.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
		out.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
		out.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(count * 2);
		for (int i = 0; i < count; i++) {
			double at = (double) i * 22050 / rate;
			int a = (int) at;
			int b = Math.min(a + 1, samples.length - 1);
			out.putShort((short) Math.round(samples[a] + (samples[b] - samples[a]) * (at - a)));
		}
		return out.array();
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		byte[] body = ("{\"error\":{\"errorCode\":\"" + code + "\",\"message\":\"" + message + "\"}}")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		NaverTtsServer server = new NaverTtsServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Naver TTS stand-in at " + server.getUrl());
	}
}
