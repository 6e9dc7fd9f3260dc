/*
 * Stand-in for the object storages this service can use (MinIO, Aliyun OSS, Huawei OBS, Tencent COS),
 * which can't be had here: a small HTTP/1.1 object store answering the bucket and object calls their
 * SDKs send (bucket exists, create bucket, bucket location and ACL, put object with its user
 * metadata, get, head and delete object), path-style (/bucket/key) and host-style
 * (bucket.some.host/key). Objects are kept on disk with an MD5 ETag. No signature is checked.
 * Header names are written as given (some SDKs read Content-Length in that case only).
 *
 * JDK only, no build:  java stubs/ObjectStoreStub.java [folder, data/objects] [port ...]  (default 9000)
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Serves S3-style bucket and object calls from a folder tree, one thread per connection, and
 * differs from the real stores as noted below.
 */
public class ObjectStoreStub {

	record Response(int status, Map<String, String> headers, byte[] body) {
	}

	static Path root;

	public static void main(String[] args) throws IOException {
		root = Paths.get(args.length > 0 ? args[0] : "data/objects").toAbsolutePath();
		Files.createDirectories(root);
		String[] ports = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[] { "9000" };
		for (String port : ports) {
			ServerSocket server = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getLoopbackAddress());
			System.out.println("Object store stand-in on 127.0.0.1:" + port + ", objects in " + root);
			new Thread(() -> {
				while (true) {
					try {
						Socket socket = server.accept();
						new Thread(() -> serve(socket)).start();
					} catch (IOException e) {
						return;
					}
				}
			}).start();
		}
	}

	static void serve(Socket socket) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			String requestLine;
			while ((requestLine = line(in)) != null && !requestLine.isEmpty()) {
				String[] request = requestLine.split(" ");
				Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
					int colon = header.indexOf(':');
					headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
				}
				if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
					out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
				byte[] body = body(in, headers);
				Response response = handle(request[0], URI.create(request[1]), headers, body);
				StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " X\r\n");
				response.headers.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
				for (String name : new String[] { "x-amz-request-id", "x-oss-request-id", "x-obs-request-id", "x-cos-request-id" }) {
					head.append(name).append(": stub\r\n");
				}
				head.append("Content-Length: ").append(response.body.length).append("\r\n\r\n");
				out.write(head.toString().getBytes(StandardCharsets.UTF_8));
				if (!request[0].equals("HEAD")) {
					out.write(response.body);
				}
				out.flush();
			}
		} catch (Exception e) {
			System.err.println("connection ended: " + e);
		}
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				return null;
			}
			if (b != '\r') {
				bytes.write(b);
			}
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	static byte[] body(InputStream in, Map<String, String> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"))) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
					size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
				bytes.write(in.readNBytes(size));
				line(in);
			}
			while (!line(in).isEmpty()) {
				// trailers
			}
			return bytes.toByteArray();
		}
		return in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
	}

	static Response handle(String method, URI uri, Map<String, String> headers, byte[] body) throws IOException {
		String host = headers.getOrDefault("Host", "").replaceAll(":\\d+$", "");
		String path = uri.getPath().substring(1);
		if (host.contains(".") && !host.matches("[\\d.]+")) {
			path = host.substring(0, host.indexOf('.')) + "/" + path;
		}
		int slash = path.indexOf('/');
		String bucket = slash < 0 ? path : path.substring(0, slash);
		String key = slash < 0 ? "" : path.substring(slash + 1);
		Path bucketDir = root.resolve(URLEncoder.encode(bucket, StandardCharsets.UTF_8));
		String query = String.valueOf(uri.getQuery());
		System.out.println(method + " " + bucket + " /" + key + " ?" + query);
		if (key.isEmpty()) {
			return bucket(method, query, bucketDir);
		}
		if (!Files.isDirectory(bucketDir)) {
			return error(404, "NoSuchBucket");
		}
		return object(method, bucketDir.resolve(URLEncoder.encode(key, StandardCharsets.UTF_8)), headers, body);
	}

	static Response bucket(String method, String query, Path bucketDir) throws IOException {
		if (method.equals("PUT")) {
			Files.createDirectories(bucketDir);
			return new Response(200, Map.of(), new byte[0]);
		}
		if (!Files.isDirectory(bucketDir)) {
			return error(404, "NoSuchBucket");
		}
		if (query.contains("location")) {
			return xml(200, "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"></LocationConstraint>");
		}
		if (query.contains("acl")) {
			return xml(200, "<AccessControlPolicy><Owner><ID>stub</ID><DisplayName>stub</DisplayName></Owner>"
					+ "<AccessControlList><Grant>private</Grant></AccessControlList></AccessControlPolicy>");
		}
		// A GET on a bucket gives an empty 200 body here, not the ListBucketResult XML that S3
		// returns.
		return new Response(200, Map.of(), new byte[0]);
	}

	static Response object(String method, Path object, Map<String, String> headers, byte[] body) throws IOException {
		Path metaFile = object.resolveSibling(object.getFileName() + ".meta");
		if (method.equals("PUT")) {
			Properties meta = new Properties();
			headers.forEach((name, value) -> {
				if (name.toLowerCase().matches("x-(amz|oss|obs|cos)-meta-.*")) {
					meta.setProperty(name.toLowerCase(), value);
				}
			});
			Files.write(object, body);
			try (OutputStream out = Files.newOutputStream(metaFile)) {
				meta.store(out, null);
			}
			return new Response(200, Map.of("ETag", etag(body)), new byte[0]);
		}
		if (!Files.isRegularFile(object)) {
			return error(404, "NoSuchKey");
		}
		// Deleting a missing key gives 404 NoSuchKey here, where S3 answers 204.
		if (method.equals("DELETE")) {
			Files.delete(object);
			Files.deleteIfExists(metaFile);
			return new Response(204, Map.of(), new byte[0]);
		}
		// A Range header is ignored: the whole object comes back with 200, where S3 answers 206
		// with only the requested bytes.
		byte[] content = Files.readAllBytes(object);
		Properties meta = new Properties();
		try (InputStream in = Files.newInputStream(metaFile)) {
			meta.load(in);
		}
		Map<String, String> answer = new LinkedHashMap<>();
		meta.forEach((name, value) -> answer.put((String) name, (String) value));
		answer.put("ETag", etag(content));
		// Content-Type is always application/octet-stream here, whatever was sent on PUT, unlike
		// S3, which returns the stored type.
		answer.put("Content-Type", "application/octet-stream");
		answer.put("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Files.getLastModifiedTime(object).toInstant().atZone(ZoneOffset.UTC)));
		return new Response(200, answer, content);
	}

	static String etag(byte[] content) {
		try {
			return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content)) + "\"";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Response error(int status, String code) {
		return xml(status, "<Error><Code>" + code + "</Code><Message>" + code + "</Message>"
				+ "<RequestId>stub</RequestId><HostId>stub</HostId></Error>");
	}

	static Response xml(int status, String body) {
		return new Response(status, Map.of("Content-Type", "application/xml"),
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
	}
}
