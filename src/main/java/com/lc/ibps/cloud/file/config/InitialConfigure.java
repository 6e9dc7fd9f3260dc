/*
 * Registers the Spring beans for five storage back ends: an upload service each for FastDFS,
 * MinIO, Aliyun OSS, Huawei OBS and Tencent COS, plus a client bean for each of the last four.
 * Every upload service is built the same way, with a persistence service from the no-argument
 * FileInfoPersistenceFactory call. Bean ordering is set by @DependsOn: each of the four
 * client-backed services waits for its client bean, and each client waits for the envUtil bean.
 * The FastDFS service declares no such dependency. The names given in @Bean are the names these
 * beans are registered under.
 */
package com.lc.ibps.cloud.file.config;

import com.aliyun.oss.OSS;
import com.lc.ibps.cloud.config.AbstractInitialConfigure;
import com.lc.ibps.cloud.file.service.impl.UploadServiceAliyunOSSImpl;
import com.lc.ibps.cloud.file.service.impl.UploadServiceFastDFSImpl;
import com.lc.ibps.cloud.file.service.impl.UploadServiceHuaweiOBSImpl;
import com.lc.ibps.cloud.file.service.impl.UploadServiceMinioImpl;
import com.lc.ibps.cloud.file.service.impl.UploadServiceTencentCOSImpl;
import com.lc.ibps.cloud.file.util.AliyunOssUtil;
import com.lc.ibps.cloud.file.util.HuaweiObsUtil;
import com.lc.ibps.cloud.file.util.MinioClient7Util;
import com.lc.ibps.cloud.file.util.TencentCosUtil;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.components.upload.service.IFileInfoPersistenceService;
import com.lc.ibps.components.upload.service.IUploadService;
import com.lc.ibps.components.upload.util.FileInfoPersistenceFactory;
import com.obs.services.ObsClient;
import com.qcloud.cos.COSClient;

import io.minio.MinioClient;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration("fileServerInitialConfigure")
public class InitialConfigure extends AbstractInitialConfigure {

	/**
	 * FastDFS 文件上传服务实现类。
	 */
	@Bean(name = "uploadServiceFastdfsImpl")
	public IUploadService<AttachmentPo> uploadServiceFastdfs() {
		// No @DependsOn here, so Spring is free to create this bean at any point during startup.
		IUploadService<AttachmentPo> uploadService = new UploadServiceFastDFSImpl<AttachmentPo>();
		// 注入返回结果的持久化接口。
		IFileInfoPersistenceService<AttachmentPo> fileInfoPersistenceService = FileInfoPersistenceFactory
				.getIUploadResultPersistence();
		// The persistence service has to be attached before the bean is returned, because callers
		// get the bean with no further setup step.
		uploadService.setFileInfoPersistenceService(fileInfoPersistenceService);
		return uploadService;
	}

	/**
	 * Minio 文件上传服务实现类。
	 */
	@Bean(name = "uploadServiceMinioImpl")
	@DependsOn("minioClient")
	public IUploadService<AttachmentPo> uploadServiceMinio() {
		IUploadService<AttachmentPo> uploadService = new UploadServiceMinioImpl<AttachmentPo>();
		// 注入返回结果的持久化接口。
		IFileInfoPersistenceService<AttachmentPo> fileInfoPersistenceService = FileInfoPersistenceFactory
				.getIUploadResultPersistence();
		uploadService.setFileInfoPersistenceService(fileInfoPersistenceService);
		return uploadService;
	}

	@Bean
	@DependsOn("envUtil")
	public MinioClient minioClient() {
		// The client is built by a static helper rather than by injection, so
		// @DependsOn("envUtil") is the only thing that orders its creation after that bean.
		return MinioClient7Util.createMinioClient();
	}

	/**
	 * 阿里云 OSS 上传服务实现类。
	 */
	@Bean(name = "uploadServiceAliyunOSSImpl")
	@DependsOn("aliyunOSSClient")
	public IUploadService<AttachmentPo> uploadServiceAliyunOSSImpl() {
		IUploadService<AttachmentPo> uploadService = new UploadServiceAliyunOSSImpl<AttachmentPo>();
		// 注入返回结果的持久化接口。
		IFileInfoPersistenceService<AttachmentPo> fileInfoPersistenceService = FileInfoPersistenceFactory
				.getIUploadResultPersistence();
		uploadService.setFileInfoPersistenceService(fileInfoPersistenceService);
		return uploadService;
	}

	@Bean
	@DependsOn("envUtil")
	public OSS aliyunOSSClient() {
		return AliyunOssUtil.create();
	}

	/**
	 * 华为OBS 上传服务实现类。
	 */
	@Bean(name = "uploadServiceHuaweiOBSImpl")
	@DependsOn("huaweiOBSClient")
	public IUploadService<AttachmentPo> uploadServiceHuaweiOBSImpl() {
		IUploadService<AttachmentPo> uploadService = new UploadServiceHuaweiOBSImpl<AttachmentPo>();
		// 注入返回结果的持久化接口。
		IFileInfoPersistenceService<AttachmentPo> fileInfoPersistenceService = FileInfoPersistenceFactory
				.getIUploadResultPersistence();
		uploadService.setFileInfoPersistenceService(fileInfoPersistenceService);
		return uploadService;
	}

	@Bean
	@DependsOn("envUtil")
	public ObsClient huaweiOBSClient() {
		return HuaweiObsUtil.create();
	}

	/**
	 * 腾讯云对象存储服务 上传服务实现类。
	 */
	@Bean(name = "uploadServiceTencentCOSImpl")
	@DependsOn("tencentCOSClient")
	public IUploadService<AttachmentPo> uploadServiceTencentCOSImpl() {
		IUploadService<AttachmentPo> uploadService = new UploadServiceTencentCOSImpl<AttachmentPo>();
		// 注入返回结果的持久化接口。
		IFileInfoPersistenceService<AttachmentPo> fileInfoPersistenceService = FileInfoPersistenceFactory
				.getIUploadResultPersistence();
		uploadService.setFileInfoPersistenceService(fileInfoPersistenceService);
		return uploadService;
	}

	@Bean
	@DependsOn("envUtil")
	public COSClient tencentCOSClient() {
		return TencentCosUtil.create();
	}

}
