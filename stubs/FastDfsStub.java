/*
 * Stand-in for a FastDFS server, which can't be had here: one program that is both the tracker and
 * the storage server, on one port, speaking the FastDFS binary protocol as the Java client
 * (org.csource.fastdfs 1.27) sends it for the calls this service makes: store, fetch and update
 * queries, upload, upload appender, append, set and get metadata, query file info, download,
 * delete and active test. Files and their metadata are kept on disk.
 *
 * JDK only, no build:  java stubs/FastDfsStub.java [port, 22122] [folder, data/fastdfs]
 */
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

public class FastDfsStub {

	static final byte RESP = 100, QUIT = 82, ACTIVE_TEST = 111, QUERY_STORE = 101, QUERY_FETCH = 102,
			QUERY_UPDATE = 103, UPLOAD = 11, DELETE = 12, SET_METADATA = 13, DOWNLOAD = 14, GET_METADATA = 15,
			QUERY_FILE_INFO = 22, UPLOAD_APPENDER = 23, APPEND = 24;
	static final byte ENOENT = 2, EINVAL = 22;
	static final String GROUP = "group1", IP = "127.0.0.1", RECORD = "\u0001", FIELD = "\u0002";

	static int port;
	static Path root;

	public static void main(String[] args) throws IOException {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 22122;
		root = Paths.get(args.length > 1 ? args[1] : "data/fastdfs").toAbsolutePath();
		Files.createDirectories(root);
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("FastDFS stand-in on " + IP + ":" + port + ", files in " + root);
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				long length;
				try {
					length = in.readLong();
				} catch (EOFException e) {
					return;
				}
				byte cmd = in.readByte();
				in.readByte();
				if (cmd == QUIT) {
					return;
				}
				byte[] body = new byte[(int) length];
				in.readFully(body);
				Answer answer;
				try {
					answer = handle(cmd, ByteBuffer.wrap(body));
				} catch (java.nio.file.NoSuchFileException e) {
					answer = new Answer(ENOENT, new byte[0]);
				}
				out.writeLong(answer.body.length);
				out.writeByte(RESP);
				out.writeByte(answer.status);
				out.write(answer.body);
				out.flush();
			}
		} catch (IOException e) {
			System.err.println("connection ended: " + e);
		}
	}

	record Answer(byte status, byte[] body) {
		static Answer ok(byte[]... parts) {
			ByteBuffer buffer = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
			Arrays.stream(parts).forEach(buffer::put);
			return new Answer((byte) 0, buffer.array());
		}
	}

	static Answer handle(byte cmd, ByteBuffer body) throws IOException {
		switch (cmd) {
		case ACTIVE_TEST:
			return Answer.ok();
		case QUERY_STORE:
			return Answer.ok(fixed(GROUP, 16), fixed(IP, 15), longBytes(port), new byte[1]);
		case QUERY_FETCH:
		case QUERY_UPDATE:
			return Answer.ok(fixed(GROUP, 16), fixed(IP, 15), longBytes(port));
		case UPLOAD:
		case UPLOAD_APPENDER: {
			body.get();
			long size = body.getLong();
			String ext = text(body, 6).trim();
			String name = "M00/00/00/" + UUID.randomUUID().toString().replace("-", "") + (ext.isEmpty() ? "" : "." + ext);
			Path file = root.resolve(name);
			Files.createDirectories(file.getParent());
			Files.write(file, rest(body, size));
			return Answer.ok(fixed(GROUP, 16), name.getBytes(StandardCharsets.UTF_8));
		}
		case APPEND: {
			int nameLength = (int) body.getLong();
			long size = body.getLong();
			Path file = existing(text(body, nameLength));
			Files.write(file, rest(body, size), StandardOpenOption.APPEND);
			return Answer.ok();
		}
		case DELETE: {
			Path file = existing(groupAndName(body));
			Files.delete(file);
			Files.deleteIfExists(metadataFile(file));
			return Answer.ok();
		}
		case SET_METADATA: {
			int nameLength = (int) body.getLong();
			int metadataLength = (int) body.getLong();
			byte flag = body.get();
			text(body, 16);
			Path file = existing(text(body, nameLength));
			Map<String, String> metadata = flag == 'M' ? readMetadata(file) : new LinkedHashMap<>();
			metadata.putAll(parse(text(body, metadataLength)));
			StringBuilder packed = new StringBuilder();
			metadata.forEach((k, v) -> packed.append(packed.length() == 0 ? "" : RECORD).append(k).append(FIELD).append(v));
			Files.writeString(metadataFile(file), packed);
			return Answer.ok();
		}
		case GET_METADATA: {
			Path file = existing(groupAndName(body));
			Path metadata = metadataFile(file);
			return Answer.ok(Files.exists(metadata) ? Files.readAllBytes(metadata) : new byte[0]);
		}
		case DOWNLOAD: {
			long offset = body.getLong();
			long count = body.getLong();
			byte[] content = Files.readAllBytes(existing(groupAndName(body)));
			int end = count == 0 ? content.length : (int) Math.min(content.length, offset + count);
			return Answer.ok(Arrays.copyOfRange(content, (int) Math.min(offset, end), end));
		}
		case QUERY_FILE_INFO: {
			Path file = existing(groupAndName(body));
			CRC32 crc = new CRC32();
			crc.update(Files.readAllBytes(file));
			return Answer.ok(longBytes(Files.size(file)), longBytes(Files.getLastModifiedTime(file).toMillis() / 1000),
					longBytes(crc.getValue()), fixed(IP, 16));
		}
		default:
			return new Answer(EINVAL, new byte[0]);
		}
	}

	static Path existing(String name) throws IOException {
		Path file = root.resolve(name).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			throw new java.nio.file.NoSuchFileException(name);
		}
		return file;
	}

	static Path metadataFile(Path file) {
		return file.resolveSibling(file.getFileName() + ".meta");
	}

	static Map<String, String> readMetadata(Path file) throws IOException {
		Path metadata = metadataFile(file);
		return Files.exists(metadata) ? parse(Files.readString(metadata)) : new LinkedHashMap<>();
	}

	static Map<String, String> parse(String packed) {
		Map<String, String> metadata = new LinkedHashMap<>();
		for (String record : packed.split(RECORD)) {
			String[] field = record.split(FIELD, 2);
			if (field.length == 2) {
				metadata.put(field[0], field[1]);
			}
		}
		return metadata;
	}

	/** Skips the 16-byte group name; the file name is the rest. */
	static String groupAndName(ByteBuffer body) {
		text(body, 16);
		return text(body, body.remaining());
	}

	static String text(ByteBuffer body, int length) {
		byte[] bytes = new byte[length];
		body.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8).replace("\0", "");
	}

	static byte[] rest(ByteBuffer body, long size) {
		byte[] bytes = new byte[(int) size];
		body.get(bytes);
		return bytes;
	}

	static byte[] fixed(String value, int length) {
		return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), length);
	}

	static byte[] longBytes(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}
}
