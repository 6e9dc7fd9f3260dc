/*
 * Exercises the download routes on files stored through the real upload path. A FastDFS stub
 * process is started once before all tests and stopped after them, and each test stores its own
 * file through the service chosen by UploadStrategySelector, then fetches it over mock MVC. The
 * static upload and resource helpers are also used by OfficeSocketTest and ObjectStorageTest. The
 * checks cover preview types and byte ranges, one-time Office-to-PDF conversion with a cached
 * file, path containment, ownership on delete and the avatar fallback.
 */
package com.lc.ibps.cloud.file.provider;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.cloud.file.Processes;
import com.lc.ibps.cloud.file.util.FileCleanUtil;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.components.upload.UploadStrategySelector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
public class DownloadProviderTest {

	/**
	 * Static because JUnit runs the BeforeAll and AfterAll hooks as static methods, before any
	 * instance exists.
	 */
	static Process stub;

	@Autowired
	UploadStrategySelector<AttachmentPo> selector;
	@Autowired
	MockMvc mvc;

	@BeforeAll
	static void startStub() throws Exception {
		stub = Processes.fastDfs();
	}

	@AfterAll
	static void stopStub() throws Exception {
		Processes.stop(stub);
	}

	/** Stores the bytes through the selected upload service; answers the saved record. */
	public static AttachmentPo upload(UploadStrategySelector<AttachmentPo> selector, String name, byte[] bytes) throws Exception {
		// size is passed as the byte count in a string, and the map is a mutable HashMap, since a
		// Map.of map throws on any put.
		Map<String, Object> params = new HashMap<>(Map.of("originalFilename", name, "size", "" + bytes.length));
		// No fileMd5 is given, so the record's MD5 is whatever the upload sets; ObjectStorageTest
		// uses it to find the stored object.
		return selector.getIUploadService().uploadFile(new ByteArrayInputStream(bytes), params);
	}

	String store(String name, byte[] bytes) throws Exception {
		return upload(selector, name, bytes).getId();
	}

	public static byte[] resource(String name) throws Exception {
		return new ClassPathResource(name).getInputStream().readAllBytes();
	}

	/**
	 * Fails the test unless the route answers 200, then returns the raw body bytes.
	 */
	byte[] fetch(String route, String id) throws Exception {
		return mvc.perform(get("/file/download/" + route).param("attachmentId", id)).andExpect(status().isOk()).andReturn()
				.getResponse().getContentAsByteArray();
	}

	@Test
	void downloadSendsTheFileWithItsNameAndUnknownIdsAreNotFound() throws Exception {
		String id = store("notes.txt", "hello".getBytes());
		mvc.perform(get("/file/download/download").param("attachmentId", id))
				.andExpect(header().string("Content-Disposition", org.hamcrest.Matchers.containsString("notes.txt")))
				.andExpect(content().string("hello"));
		// An unknown id must give HTTP 404, not an empty 200.
		mvc.perform(get("/file/download/download").param("attachmentId", "unknown")).andExpect(status().isNotFound());
	}

	@Test
	void previewTypesAndMediaRanges() throws Exception {
		// Only the name's extension can decide the type here, since the two bytes are no real PNG.
		mvc.perform(get("/file/download/preview").param("attachmentId", store("a.png", new byte[] { 1, 2 })))
				.andExpect(content().contentType("image/png"));
		mvc.perform(get("/file/download/preview").param("attachmentId", store("a.txt", "t".getBytes())))
				.andExpect(content().contentType("text/html")).andExpect(content().string("t"));
		// Each byte holds its own index, so a wrong offset in the range reply would show up as
		// different bytes.
		byte[] sound = new byte[1000];
		for (int i = 0; i < sound.length; i++) {
			sound[i] = (byte) i;
		}
		String mp3 = store("a.mp3", sound);
		// An open range from 100 on a 1000-byte file yields status 206, bytes 100 to 999 and
		// "bytes 100-999/1000"; mp3 is served as video/mp3.
		mvc.perform(get("/file/download/preview").param("attachmentId", mp3).header("Range", "bytes=100-"))
				.andExpect(status().isPartialContent()).andExpect(header().string("Content-Range", "bytes 100-999/1000"))
				.andExpect(content().contentType("video/mp3")).andExpect(content().bytes(Arrays.copyOfRange(sound, 100, 1000)));
		// Without a Range header the whole file comes back with 200.
		mvc.perform(get("/file/download/preview").param("attachmentId", mp3)).andExpect(status().isOk())
				.andExpect(content().bytes(sound));
	}

	@Test
	void previewConvertsOfficeFilesOnceThroughTheLocalOffice() throws Exception {
		for (String name : new String[] { "hello.docx", "sheet.xlsx" }) {
			String id = store(name, resource("files/" + name));
			byte[] pdf = fetch("preview", id);
			assertEquals("%PDF", new String(pdf, 0, 4));
			// The converted PDF is cached as openOffice/<id>.pdf under the Office output
			// directory.
			File cached = new File(FileCleanUtil.getOfficOutputDir(), "openOffice/" + id + ".pdf");
			long converted = cached.lastModified();
			// An unchanged modification time after the second preview shows the PDF was not
			// converted again.
			assertArrayEquals(pdf, fetch("preview", id), "the second preview reuses the PDF");
			assertEquals(converted, cached.lastModified());
		}
	}

	@Test
	void officeCachesThePdfThatPdfServes() throws Exception {
		String id = store("hello.docx", resource("files/hello.docx"));
		// office is called only to create the cached PDF that pdf then serves.
		fetch("office", id);
		assertEquals("%PDF", new String(fetch("pdf", id), 0, 4));
		// An id that climbs out of the folder with ../ must give 404 rather than read another
		// file.
		mvc.perform(get("/file/download/pdf").param("attachmentId", "../../secret")).andExpect(status().isNotFound());
	}

	@Test
	void fileBytesComeBackAndAnEmptyFileGivesAnEmptyBody() throws Exception {
		String id = store("b.jpg", "image".getBytes());
		assertEquals("image", new String(fetch("getImage", id)));
		assertEquals("image", new String(fetch("getFile", id)));
		assertEquals("image", new String(fetch("getFileByte", id)));
		// A zero-byte file must come back as an empty body, not an error.
		assertEquals(0, fetch("getFileByte", store("empty.txt", new byte[0])).length);
	}

	@Test
	void avatarFallsBackToThePlaceholder() throws Exception {
		assertEquals("face", new String(fetch("getAvatar", store("face.png", "face".getBytes()))));
		// An unknown id falls back to the default image under src/main/webapp, compared byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/commons/image/default_use_image.jpg")),
				fetch("getAvatar", "unknown"));
	}

	@Test
	void downloadByPathZipsAFolderUnderTheRootOnly() throws Exception {
		// The folder is made under ATTACH_PATH, the root that downloadByPath resolves filePath
		// against.
		File folder = new File(AppFileUtil.ATTACH_PATH, "docs");
		Files.createDirectories(folder.toPath());
		Files.writeString(new File(folder, "a.txt").toPath(), "a");
		// A folder is sent as a zip whose entries are named relative to that folder.
		byte[] zip = mvc.perform(get("/file/download/downloadByPath").param("filePath", "docs").param("fileName", "docs")
				.param("delete", "true")).andReturn().getResponse().getContentAsByteArray();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			assertEquals("a.txt", in.getNextEntry().getName());
		}
		// With delete true, no docs.zip is left beside the folder afterwards.
		assertFalse(new File(AppFileUtil.ATTACH_PATH, "docs.zip").exists());
		mvc.perform(get("/file/download/downloadByPath").param("filePath", "../x").param("fileName", "x"))
				.andExpect(status().isNotFound());
	}

	@Test
	void deleteRemovesRecordAndFileForItsCreatorOrASuperUser() throws Exception {
		String id = store("gone.txt", "x".getBytes());
		// u2 is not the creator, so delete fails with state 6100 and the file stays readable.
		mvc.perform(post("/file/download/delete").param("attachmentIds", id).header("X-User-Id", "u2"))
				.andExpect(jsonPath("$.state").value(6100));
		assertEquals("x", new String(fetch("getFile", id)));
		// A super user may delete a record they did not create; afterwards getFile answers 404.
		mvc.perform(post("/file/download/delete").param("attachmentIds", id).header("X-User-Super", "true"))
				.andExpect(jsonPath("$.state").value(200));
		mvc.perform(get("/file/download/getFile").param("attachmentId", id)).andExpect(status().isNotFound());
	}

	@Test
	void exampleEmployeeIsTheTemplate() throws Exception {
		assertArrayEquals(resource("user_example.xlsx"),
				mvc.perform(get("/file/download/example/employee")).andReturn().getResponse().getContentAsByteArray());
	}
}
