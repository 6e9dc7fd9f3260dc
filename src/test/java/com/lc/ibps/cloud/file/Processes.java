package com.lc.ibps.cloud.file;

import java.net.Socket;

/** Starts the stand-ins and servers that tests need, and stops them. */
public class Processes {

	/** Starts the command and waits until something listens on the port. */
	public static Process start(int port, String... command) throws Exception {
		Process process = new ProcessBuilder(command).inheritIO().start();
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return process;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("Nothing listens on " + port);
	}

	public static Process fastDfs() throws Exception {
		return start(22122, "java", "stubs/FastDfsStub.java", "22122", "target/test-fastdfs");
	}

	public static void stop(Process process) throws Exception {
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
		process.waitFor();
	}
}
