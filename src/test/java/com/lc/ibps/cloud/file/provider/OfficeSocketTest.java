/*
 * Previews an old-format Word file with office.method=socket, so conversion goes through a
 * headless soffice listening on port 8100. It then checks that the result is a PDF and that no
 * connection to that port stays open. The test needs a soffice binary on the path and the Linux
 * /proc/net tables.
 */
package com.lc.ibps.cloud.file.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.lc.ibps.cloud.file.Processes;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.components.upload.UploadStrategySelector;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(properties = "office.method=socket")
@AutoConfigureMockMvc
class OfficeSocketTest {

	static Process stub;
	static Process office;

	@Autowired
	UploadStrategySelector<AttachmentPo> selector;
	@Autowired
	MockMvc mvc;

	@BeforeAll
	static void start() throws Exception {
		stub = Processes.fastDfs();
		// start returns only once port 8100 accepts a connection; the separate profile folder
		// under /tmp keeps this instance apart from any other soffice that is running.
		office = Processes.start(8100, "soffice", "--headless", "--norestore", "--accept=socket,host=127.0.0.1,port=8100;urp;",
				"-env:UserInstallation=file:///tmp/file-server-test-office");
	}

	@AfterAll
	static void stop() throws Exception {
		// Office is stopped before the stub, each together with the child processes it spawned.
		Processes.stop(office);
		Processes.stop(stub);
	}

	@Test
	void previewConvertsThroughTheSocketConnection() throws Exception {
		String id = DownloadProviderTest.upload(selector, "hello.doc", DownloadProviderTest.resource("files/hello.doc")).getId();
		byte[] pdf = mvc.perform(get("/file/download/preview").param("attachmentId", id)).andReturn().getResponse()
				.getContentAsByteArray();
		assertEquals("%PDF", new String(pdf, 0, 4));
		// 1FA4 is 8100 in hex, the form /proc/net uses for ports.
		assertEquals(0, openConnectionsTo("1FA4"), "the connection to port 8100 is closed after the conversion");
	}

	/** Established TCP connections whose remote port is the given hex number, from /proc/net. */
	static long openConnectionsTo(String hexPort) throws Exception {
		long open = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			// In each row, column 2 is the remote address and port and column 3 the state, where
			// 01 means established; the header row matches neither test.
			open += Files.readAllLines(Paths.get(table)).stream().map(line -> line.trim().split("\\s+"))
					.filter(columns -> columns[2].endsWith(":" + hexPort) && columns[3].equals("01")).count();
		}
		return open;
	}
}
