/*
 * Checks the editor routes. The config action answers the upload settings. The three upload
 * actions store a multipart file sent as field upfile and return a URL that serves the same bytes.
 * A disallowed extension or an unknown action yields an error state string.
 */
package com.lc.ibps.cloud.file.provider;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class UeditorTest {

	@Autowired
	MockMvc mvc;

	@Test
	void configAnswersTheEditorConfig() throws Exception {
		// The config names uploadimage as the image action and upfile as the form field the
		// uploads below must use.
		mvc.perform(get("/file/ueditor").param("action", "config"))
				.andExpect(jsonPath("$.imageActionName").value("uploadimage")).andExpect(jsonPath("$.imageFieldName").value("upfile"));
	}

	@Test
	void uploadsAreSavedAndServedAtTheirUrl() throws Exception {
		// Each file's content is its own name, so the expected size is the name's length, e.g. 7
		// for pic.png.
		String[][] uploads = { { "uploadimage", "pic.png" }, { "uploadfile", "notes.txt" }, { "uploadvideo", "clip.mp4" } };
		for (String[] upload : uploads) {
			MockMultipartFile file = new MockMultipartFile("upfile", upload[1], null, upload[1].getBytes());
			String json = mvc.perform(multipart("/file/ueditor/action").file(file).param("action", upload[0]))
					.andExpect(jsonPath("$.state").value("SUCCESS")).andExpect(jsonPath("$.original").value(upload[1]))
					.andExpect(jsonPath("$.size").value(upload[1].length())).andReturn().getResponse().getContentAsString();
			// The returned URL must be fetchable through this same application and give back the
			// uploaded content.
			mvc.perform(get((String) JsonPath.read(json, "$.url"))).andExpect(content().string(upload[1]));
		}
	}

	@Test
	void disallowedTypesAndUnknownActionsAreRefused() throws Exception {
		MockMultipartFile script = new MockMultipartFile("upfile", "run.sh", null, "echo".getBytes());
		// A .sh file sent as an image is refused by its extension, and the state holds the refusal
		// message instead of SUCCESS.
		mvc.perform(multipart("/file/ueditor/action").file(script).param("action", "uploadimage"))
				.andExpect(jsonPath("$.state").value("不允许的文件类型"));
		// listall is not handled, so it gets the invalid-action state.
		mvc.perform(get("/file/ueditor/action").param("action", "listall")).andExpect(jsonPath("$.state").value("无效的Action"));
	}
}
