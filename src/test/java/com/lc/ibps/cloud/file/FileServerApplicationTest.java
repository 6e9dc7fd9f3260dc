/*
 * Boots the whole application with a mock MVC client and checks that the health route under
 * /file/fastdfs still answers, reporting DOWN, when no FastDFS tracker runs.
 */
package com.lc.ibps.cloud.file;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class FileServerApplicationTest {

	@Autowired
	MockMvc mvc;

	@Test
	void startsAndReportsFastdfsDownWithoutTracker() throws Exception {
		// The true flag makes the JSON match strict, so any extra field in the body fails the
		// test.
		mvc.perform(get("/file/fastdfs/health")).andExpect(content().json("{\"status\":\"DOWN\"}", true));
	}
}
