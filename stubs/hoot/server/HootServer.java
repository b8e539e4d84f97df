// Stand-in for the app's JSON server and the S3 bucket that keeps the audio, neither of which can
// be had here: one small in-process server at Hoot.BASE_URL that keeps real state in memory.
// Tests and the start run it (HootServer.start() ... stop()).
package hoot.server;

import hoot.json.reqest.CreateUserRequest;
import hoot.json.reqest.GetMessagesRequest;
import hoot.json.reqest.SendMessageRequest;
import hoot.json.response.CreateUserResponse;
import hoot.json.response.ErrorResponse;
import hoot.json.response.GetMessagesResponse;
import hoot.json.response.JsonResponse;
import hoot.json.response.ReceivedMessage;
import hoot.json.response.Response;
import hoot.json.response.SendMessageResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

import com.jalvito.hoot.Hoot;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HootServer {

	private static class User {
		long id;
		String number, name, pushServiceKey;
		final List<Delivery> inbox = new ArrayList<Delivery>();
	}

	private static class Delivery {
		ReceivedMessage message;
		boolean fetched;
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;
	/** Users by their number, digits only. Ids are the position in the list plus one. */
	private final Map<String, User> usersByNumber = new HashMap<String, User>();
	private final List<User> users = new ArrayList<User>();
	/** The bucket: object bytes by request path, "/<bucket>/<key>". */
	private final Map<String, byte[]> objects = new HashMap<String, byte[]>();
	private long lastMessageId;

	private HootServer() throws IOException {
		int port = new URL(Hoot.BASE_URL).getPort();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public static HootServer start() {
		try {
			HootServer s = new HootServer();
			s.server.start();
			return s;
		} catch (IOException e) {
			throw new RuntimeException("Could not start HootServer at " + Hoot.BASE_URL, e);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String method = ex.getRequestMethod();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.startsWith("/json/")) {
				send(ex, 200, "application/json", mapper.writeValueAsBytes(json(path.substring(6), body)));
			} else if (method.equals("PUT")) {
				// Only the body is kept; S3 also stores the PUT's Content-Type and metadata and
				// returns them on GET, where this stub always answers application/octet-stream.
				objects.put(path, body);
				String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
				ex.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
				send(ex, 200, null, new byte[0]);
			} else if (method.equals("GET")) {
				byte[] data = objects.get(path);
				if (data == null) {
					// A missing key gets a plain-text 404 here, where S3 answers 404 with an XML
					// NoSuchKey error.
					send(ex, 404, "text/plain", ("No object " + path).getBytes("UTF-8"));
				} else {
					send(ex, 200, "application/octet-stream", data);
				}
			} else {
				// DELETE, HEAD and other methods get 405 here, though S3 supports DELETE and HEAD
				// on objects.
				send(ex, 405, "text/plain", ("Not allowed: " + method).getBytes("UTF-8"));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private Response<? extends JsonResponse> json(String name, byte[] body) {
		try {
			if (name.equals("CreateUser")) {
				return createUser(mapper.readValue(body, CreateUserRequest.class));
			} else if (name.equals("SendMessage")) {
				return sendMessage(mapper.readValue(body, SendMessageRequest.class));
			} else if (name.equals("GetMessages")) {
				return getMessages(mapper.readValue(body, GetMessagesRequest.class));
			}
			return error("Unknown request: " + name);
		} catch (IOException e) {
			return error("Bad request: " + e.getMessage());
		}
	}

	/** Another phone signs up; gives its user id. */
	public synchronized long addUser(String number, String name) {
		return createUser(new CreateUserRequest("0.1", "apid-" + number, number, name, "Android", "35")).getResponse().getUserId();
	}

	/** Another phone sends a message. */
	public synchronized void send(long senderId, String messageUrl, long seconds, String... recipients) {
		sendMessage(new SendMessageRequest(senderId, messageUrl, new Date(), recipients, seconds));
	}

	/** What the server holds, for tests to check. */
	public synchronized String userName(String number) {
		User user = usersByNumber.get(digits(number));
		return user == null ? null : user.name;
	}

	public synchronized List<ReceivedMessage> inbox(String number) {
		List<ReceivedMessage> messages = new ArrayList<ReceivedMessage>();
		for (Delivery d : usersByNumber.get(digits(number)).inbox) {
			messages.add(d.message);
		}
		return messages;
	}

	public synchronized byte[] object(String path) {
		return objects.get(path);
	}

	private Response<CreateUserResponse> createUser(CreateUserRequest req) {
		String key = digits(req.getPhoneNumber());
		if (key.isEmpty()) {
			return error("No phone number");
		}
		User user = usersByNumber.get(key);
		if (user == null) {
			user = new User();
			users.add(user);
			user.id = users.size();
			usersByNumber.put(key, user);
		}
		user.number = req.getPhoneNumber();
		user.name = req.getUserName();
		user.pushServiceKey = req.getPushServiceKey();
		return new Response<CreateUserResponse>(new CreateUserResponse(user.id, user.pushServiceKey));
	}

	private Response<SendMessageResponse> sendMessage(SendMessageRequest req) {
		User sender = user(req.getSenderId());
		if (sender == null) {
			return error("Unknown sender: " + req.getSenderId());
		}
		String[] recipients = req.getRecipients() == null ? new String[0] : req.getRecipients();
		Set<String> notInSystem = new LinkedHashSet<String>();
		Set<User> reached = new LinkedHashSet<User>();
		for (String number : recipients) {
			User user = usersByNumber.get(digits(number));
			if (user == null) {
				notInSystem.add(number);
			} else if (reached.add(user)) {
				List<String> others = new ArrayList<String>();
				for (String other : recipients) {
					if (!digits(other).equals(digits(number))) {
						others.add(other);
					}
				}
				Delivery d = new Delivery();
				d.message = new ReceivedMessage(sender.number, others.toArray(new String[0]),
						req.getSentTime(), req.getMessageUrl(), req.getSeconds());
				user.inbox.add(d);
			}
		}
		return new Response<SendMessageResponse>(new SendMessageResponse(String.valueOf(++lastMessageId), notInSystem));
	}

	private Response<GetMessagesResponse> getMessages(GetMessagesRequest req) {
		User user = user(req.getUserId());
		if (user == null) {
			return error("Unknown user: " + req.getUserId());
		}
		List<ReceivedMessage> found = new ArrayList<ReceivedMessage>();
		for (Delivery d : user.inbox) {
			if (!req.isLookForUnsent() || !d.fetched) {
				found.add(d.message);
				d.fetched = true;
			}
		}
		return new Response<GetMessagesResponse>(new GetMessagesResponse(found.toArray(new ReceivedMessage[0])));
	}

	private User user(Long id) {
		return id == null || id < 1 || id > users.size() ? null : users.get((int) (id - 1));
	}

	private static <T extends JsonResponse> Response<T> error(String msg) {
		return new Response<T>(new ErrorResponse(msg));
	}

	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}
}
