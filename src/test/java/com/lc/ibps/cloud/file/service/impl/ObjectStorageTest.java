/*
 * Runs one set of storage tests against each object store setting, with the four subclasses each
 * booting the application under a different file.saveType. An object store stub on port 9000,
 * writing into target/test-objects, is started once per class. Each test stores bytes through the
 * selected upload service, then reads, saves again and deletes them through that service and the
 * Attachment record store, checking both the record and the stored object.
 */
package com.lc.ibps.cloud.file.service.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.cloud.file.Processes;
import com.lc.ibps.cloud.file.provider.DownloadProviderTest;
import com.lc.ibps.common.file.domain.Attachment;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.components.upload.UploadStrategySelector;
import com.lc.ibps.components.upload.service.IUploadService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Each storage through the program's beans: selector, upload service, util, SDK, object store stand-in. */
abstract class ObjectStorageTest {

	static Process stub;

	@Autowired
	UploadStrategySelector<AttachmentPo> selector;
	@Autowired
	Attachment attachment;

	@BeforeAll
	static void startStub() throws Exception {
		// The stub gets the storage folder and two ports, 9000 and 80; startup waits only on 9000.
		stub = Processes.start(9000, "java", "stubs/ObjectStoreStub.java", "target/test-objects", "9000", "80");
	}

	@AfterAll
	static void stopStub() throws Exception {
		Processes.stop(stub);
	}

	IUploadService<AttachmentPo> service() {
		return selector.getIUploadService();
	}

	boolean checkFileExists(AttachmentPo po) throws Exception {
		// checkFileExists is not part of IUploadService, so it is called by reflection on the
		// concrete class.
		return (boolean) service().getClass().getMethod("checkFileExists", FileInfo.class).invoke(service(), po);
	}

	@Test
	void storesGivesBackAndDeletes() throws Exception {
		byte[] bytes = UUID.randomUUID().toString().getBytes();
		AttachmentPo po = DownloadProviderTest.upload(selector, "data.bin", bytes);
		assertNotNull(attachment.getLoaclUpload(po.getId()));
		assertArrayEquals(bytes, service().downloadFile(po.getId()).getFileBytes());
		assertArrayEquals(bytes, service().getFile(po.getId()));
		// checkFileExists answers true only when the object is stored and no record has its MD5;
		// here the upload's record exists, so it is false.
		assertFalse(checkFileExists(po), "a record has the MD5");
		attachment.deleteInfo(po.getId());
		assertTrue(checkFileExists(po), "no record, but the object is there");

		// saveFile makes a new record for the object found by MD5 without sending any bytes.
		Map<String, Object> params = new HashMap<>(Map.of("originalFilename", "copy.bin", "fileMd5", po.getMd5()));
		AttachmentPo saved = service().saveFile(params);
		assertArrayEquals(bytes, service().getFile(saved.getId()));
		service().deleteFile(new String[] { saved.getId() });
		assertNull(attachment.getLoaclUpload(saved.getId()));
		// Deleting the only record also removed the object, so the check is false again.
		assertFalse(checkFileExists(po), "the object is gone");
	}

	@Test
	void aMissingObjectFailsWith407() throws Exception {
		AttachmentPo po = DownloadProviderTest.upload(selector, "data.bin", UUID.randomUUID().toString().getBytes());
		// Objects lie in the stub's folder under file/, named by MD5; removing one makes the next
		// download fail with StateEnum.REQUEST_407.
		Files.delete(Paths.get("target/test-objects/file", po.getMd5()));
		Exception e = assertThrows(Exception.class, () -> service().downloadFile(po.getId()));
		assertEquals(StateEnum.REQUEST_407.getCode(), ((BaseException) e).getState());
	}
}

/**
 * Each subclass changes only file.saveType; the inherited tests and the stub do the rest.
 */
@SpringBootTest(properties = "file.saveType=minio")
class MinioStorageTest extends ObjectStorageTest {
}

@SpringBootTest(properties = "file.saveType=aliyunoss")
class AliyunOssStorageTest extends ObjectStorageTest {
}

@SpringBootTest(properties = "file.saveType=huaweiobs")
class HuaweiObsStorageTest extends ObjectStorageTest {
}

@SpringBootTest(properties = "file.saveType=tencentcos")
class TencentCosStorageTest extends ObjectStorageTest {
}
