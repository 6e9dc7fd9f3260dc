/*
 * Checks that FileCleanUtil.autoClean removes, from the openOffice folder under its output
 * directory, only files that are named with ".timeout" and are older than the age limit.
 */
package com.lc.ibps.cloud.file.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class FileCleanUtilTest {

	File file(String name, long ageMillis) throws Exception {
		File file = new File(FileCleanUtil.getOfficOutputDir(), "openOffice/" + name);
		Files.createDirectories(file.getParentFile().toPath());
		Files.writeString(file.toPath(), name);
		// Backdating by two hours puts the file past the 60-minute limit without waiting.
		file.setLastModified(System.currentTimeMillis() - ageMillis);
		return file;
	}

	/** The first pass runs a minute after the start; the interval (60 minutes) is also the age limit. */
	@Test
	void removesAgedTimeoutFilesOnly() throws Exception {
		long twoHours = 2 * 3600 * 1000L;
		File aged = file("a.u1.timeout.pdf", twoHours);
		File fresh = file("b.u2.timeout.pdf", 0);
		File plain = file("c.pdf", twoHours);
		FileCleanUtil.autoClean();
		// Polls once a second for up to 90 seconds, enough for the first pass; fresh and plain are
		// checked only after that.
		for (int i = 0; i < 90 && aged.exists(); i++) {
			Thread.sleep(1000);
		}
		assertFalse(aged.exists());
		assertTrue(fresh.exists());
		assertTrue(plain.exists());
	}
}
