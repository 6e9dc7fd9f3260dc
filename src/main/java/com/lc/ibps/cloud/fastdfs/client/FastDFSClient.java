package com.lc.ibps.cloud.fastdfs.client;

import com.lc.ibps.cloud.fastdfs.factory.ConnectionCommonsPool2Factory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.csource.common.NameValuePair;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.ProtoCommon;
import org.csource.fastdfs.StorageClient1;
import org.csource.fastdfs.TrackerServer;
import org.springframework.stereotype.Component;

/** FastDFS file operations by file id ("group/path"), each over a pooled tracker connection. */
@Component
public class FastDFSClient {

	private interface Call<R> {
		R apply(StorageClient1 client) throws Exception;
	}

	private final ConnectionCommonsPool2Factory connPoolFactory;

	public FastDFSClient(ConnectionCommonsPool2Factory connPoolFactory) {
		this.connPoolFactory = connPoolFactory;
	}

	/** Runs the call; a storage error throws, but a missing file gives null where missingIsNull. */
	private <R> R execute(Call<R> call, boolean missingIsNull) throws Exception {
		TrackerServer trackerServer = connPoolFactory.getConnection();
		try {
			StorageClient1 client = new StorageClient1(trackerServer, null);
			R result = call.apply(client);
			byte errno = client.getErrorCode();
			if (errno == ProtoCommon.ERR_NO_ENOENT && missingIsNull) {
				return null;
			}
			if (errno != 0) {
				throw new IOException("FastDFS error code " + errno);
			}
			return result;
		} finally {
			connPoolFactory.releaseConnection(trackerServer);
		}
	}

	private static NameValuePair[] pairs(Map<String, String> metadata) {
		if (metadata == null) {
			return null;
		}
		return metadata.entrySet().stream().map(e -> new NameValuePair(e.getKey(), e.getValue()))
				.toArray(NameValuePair[]::new);
	}

	public String uploadFile(byte[] bytes, String ext) throws Exception {
		return uploadFile(bytes, ext, null);
	}

	public String uploadFile(byte[] bytes, String ext, Map<String, String> metadata) throws Exception {
		return execute(client -> client.upload_file1(bytes, ext, pairs(metadata)), false);
	}

	/** Stores a file that appendFile can extend. */
	public String uploadAppenderFile(byte[] bytes, String ext, Map<String, String> metadata) throws Exception {
		return execute(client -> client.upload_appender_file1(bytes, ext, pairs(metadata)), false);
	}

	public void appendFile(String fileId, byte[] bytes) throws Exception {
		execute(client -> client.append_file1(fileId, bytes), false);
	}

	/** Merges the entries into the file's metadata. */
	public void setMetadata(String fileId, Map<String, String> metadata) throws Exception {
		execute(client -> client.set_metadata1(fileId, pairs(metadata), ProtoCommon.STORAGE_SET_METADATA_FLAG_MERGE),
				false);
	}

	/** The file's metadata, or null for a missing file. */
	public Map<String, String> getFileMetadata(String fileId) throws Exception {
		NameValuePair[] pairs = execute(client -> client.get_metadata1(fileId), true);
		if (pairs == null) {
			return null;
		}
		Map<String, String> metadata = new HashMap<>();
		for (NameValuePair pair : pairs) {
			metadata.put(pair.getName(), pair.getValue());
		}
		return metadata;
	}

	/** Size, time and checksum as the storage server reports them, or null for a missing file. */
	public FileInfo getFileInfo(String fileId) throws Exception {
		return execute(client -> client.query_file_info1(fileId), true);
	}

	public byte[] downloadFile(String fileId) throws Exception {
		return execute(client -> client.download_file1(fileId), false);
	}

	public void deleteFile(String fileId) throws Exception {
		execute(client -> client.delete_file1(fileId), false);
	}
}
