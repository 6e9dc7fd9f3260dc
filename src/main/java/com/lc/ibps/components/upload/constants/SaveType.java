package com.lc.ibps.components.upload.constants;

/** Where file bytes are stored; the setting file.saveType names one. */
public enum SaveType {
	fastdfs, minio, aliyunoss, huaweiobs, tencentcos
}
