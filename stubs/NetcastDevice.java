/*
 * A stand-in for a netcast cast device (the receiver), which these machines don't have. It is not
 * the device: it answers the SDK's multicast search and speaks its session protocol, so that the
 * SDK's own code runs end to end.
 *
 * Run: java stubs/NetcastDevice.java [NAME [PORT [APP...]]]   (defaults: StandIn 8009 echo)
 *
 * Discovery: joins 239.255.255.250 on UDP 1900 and answers each "search-ssdp" with
 * "notify-ssdp-NAME:PORT", sent to the searcher's address at UDP 9738.
 * Session: serves TCP PORT with frames ["namespace",message], where '[', ']' and '\' are escaped by
 * a backslash. On ".meta", create-session of an app it has is answered "OK" with app-meta, of any
 * other app "app-not-exists"; end-session is answered "OK". A message in any other namespace is
 * sent back in that namespace, as a running app that echoes would.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetcastDevice {
	private static final String META = ".meta";

	public static void main(String[] args) throws IOException {
		final String name = args.length > 0 ? args[0] : "StandIn";
		final int port = args.length > 1 ? Integer.parseInt(args[1]) : 8009;
		final List<String> apps = args.length > 2 ? Arrays.asList(args).subList(2, args.length) : List.of("echo");
		try (ServerSocket server = new ServerSocket(port)) {
			new Thread(() -> answerSearches(name, port)).start();
			System.out.println("stand-in device " + name + " on port " + port + " with apps " + apps);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket, apps)).start();
			}
		}
	}

	static void answerSearches(String name, int port) {
		try (MulticastSocket socket = new MulticastSocket(1900)) {
			socket.joinGroup(InetAddress.getByName("239.255.255.250"));
			byte[] notify = ("notify-ssdp-" + name + ":" + port).getBytes(StandardCharsets.UTF_8);
			byte[] buffer = new byte[256];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				if ("search-ssdp".equals(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8))) {
					socket.send(new DatagramPacket(notify, notify.length, packet.getAddress(), 9738));
				}
			}
		} catch (IOException e) {
			System.err.println("discovery stopped: " + e);
		}
	}

	/** Reads frames, unescaping them as they come, and answers each one. */
	static void serve(Socket socket, List<String> apps) {
		try (socket) {
			Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
			OutputStream out = socket.getOutputStream();
			StringBuilder body = null;
			boolean escaped = false;
			int c;
			while ((c = in.read()) != -1) {
				if (body == null) {
					if (c == '[') {
						body = new StringBuilder();
					}
				} else if (escaped) {
					body.append((char) c);
					escaped = false;
				} else if (c == '\\') {
					escaped = true;
				} else if (c == ']') {
					answer(body.toString(), apps, out);
					body = null;
				} else {
					body.append((char) c);
				}
			}
		} catch (IOException e) {
			System.err.println("connection lost: " + e);
		}
	}

	/** body is "namespace",message */
	static void answer(String body, List<String> apps, OutputStream out) throws IOException {
		int comma = body.indexOf(',');
		if (comma <= 2) {
			return;
		}
		String namespace = body.substring(1, comma - 1);
		String message = body.substring(comma + 1);
		System.out.println("IN  [" + namespace + "] " + message);
		if (!META.equals(namespace)) {
			send(out, namespace, message);
			return;
		}
		String cmd = field(message, "cmd");
		if ("create-session".equals(cmd)) {
			String app = field(message, "app-name");
			send(out, META, apps.contains(app)
					? "{\"cmd\":\"~create-session\",\"status\":\"OK\",\"app-meta\":{\"name\":\"" + app
							+ "\",\"title\":\"" + app + "\"}}"
					: "{\"cmd\":\"~create-session\",\"status\":\"app-not-exists\"}");
		} else if ("end-session".equals(cmd)) {
			send(out, META, "{\"cmd\":\"~end-session\",\"status\":\"OK\"}");
		}
	}

	/** The value of a string field in a JSON object, or null. */
	static String field(String json, String key) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	static void send(OutputStream out, String namespace, String message) throws IOException {
		System.out.println("OUT [" + namespace + "] " + message);
		String frame = "[\"" + escape(namespace) + "\"," + escape(message) + "]";
		out.write(frame.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	static String escape(String text) {
		return text.replaceAll("([\\[\\]\\\\])", "\\\\$1");
	}
}
