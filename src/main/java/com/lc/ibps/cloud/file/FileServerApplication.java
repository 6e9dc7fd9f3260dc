/*
 * Boots Spring with component scanning over all com.lc.ibps packages, then calls
 * FileCleanUtil.autoClean once the context is running.
 */
package com.lc.ibps.cloud.file;

import com.lc.ibps.cloud.file.util.FileCleanUtil;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class FileServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(FileServerApplication.class, args);
		FileCleanUtil.autoClean();
	}
}
