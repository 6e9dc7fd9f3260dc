/*
 * Spring Boot tests that drive the FastDFS upload service returned by the UploadStrategySelector
 * against an external process, which is started once by Processes.fastDfs() before all tests and
 * stopped after them. They cover direct upload, chunked upload with merge, existence checks with
 * copy on save, and deletion while two attachment records share one stored file. Records are read
 * back through Attachment, stored files through FastDFSClient or the service itself, and two cases
 * go through MockMvc endpoints. The properties set file.duplicate and
 * com.lc.ibps.remove-attachment-of-physical to true for the whole context.
 */
package com.lc.ibps.cloud.file.service.impl;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.lc.ibps.cloud.fastdfs.client.FastDFSClient;
import com.lc.ibps.cloud.file.Processes;
import com.lc.ibps.cloud.file.provider.DownloadProviderTest;
import com.lc.ibps.common.file.domain.Attachment;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.components.upload.UploadStrategySelector;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.DigestUtils;

@SpringBootTest(properties = { "file.duplicate=true", "com.lc.ibps.remove-attachment-of-physical=true" })
@AutoConfigureMockMvc
class UploadServiceFastDFSImplTest {

	static Process stub;

	@Autowired
	UploadStrategySelector<AttachmentPo> selector;
	@Autowired
	FastDFSClient fastDFSClient;
	@Autowired
	Attachment attachment;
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

	// The cast throws ClassCastException if the selector is configured to pick any strategy other
	// than FastDFS.
	UploadServiceFastDFSImpl<AttachmentPo> service() {
		return (UploadServiceFastDFSImpl<AttachmentPo>) selector.getIUploadService();
	}

	// Reads the arguments as key, value pairs, so params("a", "1", "b", "2") gives {a=1, b=2}; an
	// odd count throws ArrayIndexOutOfBoundsException on the last key.
	static Map<String, Object> params(String... pairs) {
		Map<String, Object> params = new HashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.put(pairs[i], pairs[i + 1]);
		}
		return params;
	}

	@Test
	void healthIsUpWhileTheStandInRuns() throws Exception {
		mvc.perform(get("/file/fastdfs/health")).andExpect(content().json("{\"status\":\"UP\"}"));
	}

	@Test
	void directUploadStoresBytesAndRecordAndGivesThemBack() throws Exception {
		byte[] bytes = "direct upload".getBytes();
		AttachmentPo po = DownloadProviderTest.upload(selector, "notes.txt", bytes);
		AttachmentPo saved = attachment.getLoaclUpload(po.getId());
		// The record keeps the name without its extension: "notes.txt" is stored as "notes".
		assertEquals("notes", saved.getFileName());
		assertEquals(DigestUtils.md5DigestAsHex(bytes), saved.getMd5());
		assertNull(saved.getIsFail());
		assertArrayEquals(bytes, service().downloadFile(po.getId()).getFileBytes());
		assertArrayEquals(bytes, service().getFile(po.getId()));
	}

	@Test
	void chunkedUploadAppendsChunksAndMergeCompletesTheRecord() throws Exception {
		// The random value, used as fileMd5, means each run starts with no stored chunks or record
		// under this key.
		String md5 = UUID.randomUUID().toString();
		String[] chunks = { "first-", "second-", "third" };
		String id = null;
		for (int i = 0; i < chunks.length; i++) {
			Map<String, Object> p = params("originalFilename", "big.txt", "fileMd5", md5, "chunk", "" + i, "chunkSize",
					"" + chunks[i].length());
			assertTrue(service().checkChunk(p));
			AttachmentPo po = service().uploadFile(new ByteArrayInputStream(chunks[i].getBytes()), p);
			// The first chunk creates the record, and every later chunk must report that same id.
			id = id == null ? po.getId() : id;
			assertFalse(service().checkChunk(p), "a stored chunk of the same size is skipped");
			p.put("chunkSize", "1");
			assertTrue(service().checkChunk(p), "a chunk of another size is sent again");
		}
		// The chunks hold 6 + 7 + 5 = 18 bytes, yet totalBytes is expected to be 23, so the record
		// takes its size from the "size" parameter and not from the stored bytes.
		AttachmentPo merged = service().mergeChunks(params("originalFilename", "big.txt", "fileMd5", md5, "size", "23"));
		assertEquals(id, merged.getId());
		AttachmentPo saved = attachment.getLoaclUpload(id);
		assertEquals("big", saved.getFileName());
		assertEquals(23L, saved.getTotalBytes());
		assertEquals("first-second-third", new String(service().getFile(id)));
	}

	@Test
	void checkFileExistsAndSaveFileCopyTheStoredFile() throws Exception {
		byte[] bytes = UUID.randomUUID().toString().getBytes();
		AttachmentPo first = DownloadProviderTest.upload(selector, "a.txt", bytes);
		assertFalse(service().checkFileExists(first), "a finished record with the MD5 exists");

		// A fresh MD5 matches no record, so only the stored path decides the result here.
		AttachmentPo orphan = new AttachmentPo();
		orphan.setMd5(UUID.randomUUID().toString());
		orphan.setFilePath(first.getFilePath());
		assertTrue(service().checkFileExists(orphan), "no record, but the stored file is there");
		orphan.setFilePath("group1/M00/00/00/missing.txt");
		assertFalse(service().checkFileExists(orphan));

		// The MD5 of an existing file makes saveFile store a copy under a new path, with its own
		// record.
		AttachmentPo copy = service().saveFile(params("originalFilename", "b.txt", "fileMd5", first.getMd5()));
		assertNotEquals(first.getFilePath(), copy.getFilePath());
		assertArrayEquals(bytes, service().getFile(copy.getId()));
	}

	@Test
	void deleteFileRemovesTheStoredFileWithItsLastRecord() throws Exception {
		AttachmentPo first = DownloadProviderTest.upload(selector, "a.txt", "shared".getBytes());
		// A second record pointing at the same path leaves the stored file with two owners.
		AttachmentPo second = new AttachmentPo();
		second.setFilePath(first.getFilePath());
		attachment.save(second);

		// The unknown id is passed with a real one; the call is expected to go through without
		// failing.
		service().deleteFile(new String[] { first.getId(), "unknown-id" });
		assertNull(attachment.getLoaclUpload(first.getId()));
		assertNotNull(fastDFSClient.getFileInfo(first.getFilePath()), "another record still shares it");

		// Removing the last record through the HTTP endpoint must also delete the stored file, so
		// getFileInfo is expected to give null afterwards.
		mvc.perform(post("/file/attachment/remove").param("attachmentIds", second.getId()).header("X-User-Super", "true"));
		assertNull(attachment.getLoaclUpload(second.getId()));
		assertNull(fastDFSClient.getFileInfo(first.getFilePath()));
	}
}
