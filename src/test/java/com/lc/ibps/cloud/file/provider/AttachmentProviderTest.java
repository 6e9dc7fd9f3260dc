/*
 * Drives the attachment routes end to end through mock MVC against the booted application,
 * covering save, get, paged query, rename, remove and transfer. Each test first creates its
 * records through save, which posts JSON with an X-User-Id header and returns the new id, so later
 * requests act on records whose creator is known. Ownership is checked by calling the same route
 * as another user, who must get state 6100, and then as the owner or a caller flagged by
 * X-User-Super.
 */
package com.lc.ibps.cloud.file.provider;

import static org.hamcrest.Matchers.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class AttachmentProviderTest {

	@Autowired
	MockMvc mvc;

	/**
	 * Headers come as name and value pairs, e.g. "X-User-Id", "u1", "X-User-Super", "true" sets
	 * two headers; an odd count reads past the array end.
	 */
	ResultActions postJson(String url, String body, String... headers) throws Exception {
		var request = post(url).contentType(MediaType.APPLICATION_JSON).content(body);
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return mvc.perform(request);
	}

	/**
	 * Every record claims totalBytes 7 whatever its name, and the body is built by joining
	 * strings, so names must not contain quotes.
	 */
	String save(String user, String fileName, String ext) throws Exception {
		String body = "{\"fileName\":\"" + fileName + "\",\"ext\":\"" + ext + "\",\"totalBytes\":7}";
		String json = postJson("/file/attachment/save", body, "X-User-Id", user)
				.andExpect(jsonPath("$.message").value("保存附件成功")).andReturn().getResponse().getContentAsString();
		// The new id is read from variables.id of the save response, not from data.
		return JsonPath.read(json, "$.variables.id");
	}

	@Test
	void saveKeepsCreatorAndTimeAndGetFindsIt() throws Exception {
		String id = save("u1", "report", "pdf");
		mvc.perform(get("/file/attachment/get").param("attachmentId", id))
				.andExpect(jsonPath("$.data.fileName").value("report")).andExpect(jsonPath("$.data.creator").value("u1"))
				.andExpect(jsonPath("$.data.createTime").isNotEmpty());
		// An unknown id yields an empty data field rather than an error state.
		mvc.perform(get("/file/attachment/get").param("attachmentId", "unknown")).andExpect(jsonPath("$.data").isEmpty());
	}

	@Test
	void queryShowsOwnRecordsToUsersAndAllToSuperUsers() throws Exception {
		// A fresh random user keeps the counts below free of records left by other tests.
		String user = UUID.randomUUID().toString();
		save(user, "a", "txt");
		save(user, "b", "doc");
		save("someone-else", "c", "txt");
		// With limit 1 the page holds one record while totalCount still reports both of this
		// user's records, and the other user's record is not counted.
		postJson("/file/attachment/query", "{\"limit\":1}", "X-User-Id", user)
				.andExpect(jsonPath("$.data.pageResult.totalCount").value(2)).andExpect(jsonPath("$.data.dataResult.length()").value(1));
		postJson("/file/attachment/query", "{\"parameters\":[{\"key\":\"EXT_\",\"value\":\"doc\"}]}", "X-User-Id", user)
				.andExpect(jsonPath("$.data.dataResult[*].fileName", contains("b")));
		// Only with X-User-Super may the caller filter by another creator and see that creator's
		// records.
		postJson("/file/attachment/query", "{\"parameters\":[{\"key\":\"CREATOR_\",\"value\":\"someone-else\"}]}",
				"X-User-Id", user, "X-User-Super", "true").andExpect(jsonPath("$.data.pageResult.totalCount", greaterThan(0)));
	}

	@Test
	void modifyNameRenamesOwnRecordsAndAnUnknownIdFails() throws Exception {
		String id = save("u1", "old", "txt");
		// A rename by a user who is not the creator fails with 6100, and the later get shows
		// "new", never "other".
		mvc.perform(post("/file/attachment/modifyName").param("attachmentId", id).param("fileName", "other").header("X-User-Id", "u2"))
				.andExpect(jsonPath("$.state").value(6100));
		mvc.perform(post("/file/attachment/modifyName").param("attachmentId", id).param("fileName", "new").header("X-User-Id", "u1"))
				.andExpect(jsonPath("$.message").value("修改附件名成功"));
		mvc.perform(get("/file/attachment/get").param("attachmentId", id)).andExpect(jsonPath("$.data.fileName").value("new"));
		// No user header is sent; the unknown id alone fails with 6100 and a non-empty cause.
		mvc.perform(post("/file/attachment/modifyName").param("attachmentId", "unknown").param("fileName", "x"))
				.andExpect(jsonPath("$.state").value(6100)).andExpect(jsonPath("$.cause").isNotEmpty());
	}

	@Test
	void removeDeletesOwnRecords() throws Exception {
		String id = save("u1", "gone", "txt");
		// The refused removal by u2 must leave the record in place, as the next get confirms.
		mvc.perform(post("/file/attachment/remove").param("attachmentIds", id).header("X-User-Id", "u2"))
				.andExpect(jsonPath("$.state").value(6100));
		mvc.perform(get("/file/attachment/get").param("attachmentId", id)).andExpect(jsonPath("$.data.fileName").value("gone"));
		mvc.perform(post("/file/attachment/remove").param("attachmentIds", id).header("X-User-Id", "u1"))
				.andExpect(jsonPath("$.state").value(200));
		mvc.perform(get("/file/attachment/get").param("attachmentId", id)).andExpect(jsonPath("$.data").isEmpty());
	}

	@Test
	void transferMapsIdsToSummaries() throws Exception {
		String id = save("u1", "sheet", "xlsx");
		// transfer needs no user header; totalBytes comes back as the string "7" and createTime in
		// yyyy-MM-dd HH:mm:ss form.
		postJson("/file/attachment/transfer", "{\"ids\":[\"" + id + "\"]}")
				.andExpect(jsonPath("$.data['" + id + "'].fileName").value("sheet"))
				.andExpect(jsonPath("$.data['" + id + "'].totalBytes").value("7"))
				.andExpect(jsonPath("$.data['" + id + "'].createTime", matchesPattern("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")));
	}
}
