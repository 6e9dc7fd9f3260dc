/*
 * Serves attachment bytes over HTTP as downloads, inline previews, images, avatars, zipped
 * folders, converted PDFs and a classpath import template, reading stored bytes from the inherited
 * upload service and metadata from the attachment repository. Office formats are converted to PDF
 * files in the office output directory, through an OfficeManager started at bean init in local
 * mode or a per-call socket connection otherwise. Preview and office2pdf guard each attachment id
 * with a unique handler validator and, when it reports an error and the file is absent, wait up to
 * 3 s on a file monitor before working on uid-named files instead. Nearly every endpoint logs
 * failures and answers with RequestUtil.responseNotExsitsFile rather than throwing.
 */
package com.lc.ibps.cloud.file.provider;

import cn.hutool.core.io.FileUtil;

import com.artofsolving.jodconverter.DocumentConverter;
import com.artofsolving.jodconverter.openoffice.connection.OpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.connection.SocketOpenOfficeConnection;
import com.artofsolving.jodconverter.openoffice.converter.StreamOpenOfficeDocumentConverter;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.ArrayUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ZipUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.id.UniqueIdUtil;
import com.lc.ibps.base.framework.request.signature.annotation.Signature;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationErrors;
import com.lc.ibps.base.framework.validation.handler.HandlerValidationUtil;
import com.lc.ibps.base.framework.validation.handler.IHandlerValidator;
import com.lc.ibps.base.framework.validation.handler.impl.UniqueHandlerValidation;
import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.base.web.util.RequestUtil;
import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.cloud.file.listener.PdfFileAlterationListenerAdaptor;
import com.lc.ibps.cloud.file.util.FileCleanUtil;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.common.file.repository.AttachmentRepository;
import com.lc.ibps.components.upload.baidu.ueditor.ActionEnter;
import com.lc.ibps.components.upload.util.UploadUtil;
import com.lc.ibps.file.server.api.IDownloadService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Extension;
import io.swagger.annotations.ExtensionProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.jodconverter.OfficeDocumentConverter;
import org.jodconverter.office.DefaultOfficeManagerBuilder;
import org.jodconverter.office.OfficeException;
import org.jodconverter.office.OfficeManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = { "文件下载" }, value = "文件下载")
@Service
public class DownloadProvider extends GenericUploadProvider implements IDownloadService {
	// Flipped once by compareAndSet in getOrCreateOfficeManager, so the manager is built at most
	// once even if that method ran again.
	private AtomicBoolean officeManagerInit = new AtomicBoolean(false);
	// Built only in local mode and stays null otherwise; singleManager reads it only when method
	// is local.
	private OfficeManager officeManager = null;
	// Default for office.method; any other configured value makes singleManager use a socket
	// connection to ip:port instead of the local manager.
	private final static String METHOD_TYPE_LOCAL = "local";

	@Value("${office.method:" + METHOD_TYPE_LOCAL + "}")
	private String method;

	// Used only outside local mode, together with port, to open the socket connection for each
	// conversion.
	@Value("${office.ip:127.0.0.1}")
	private String ip;

	@Value("${office.port:8100}")
	private int port;

	// Passed to the manager builder after getOfficeHome appends a trailing separator.
	@Value("${office.home:/}")
	private String home;

	// Comma-separated list parsed by readPortNumbers; entries must be bare integers, since a space
	// such as in "2000, 2001" makes Integer.valueOf throw during init.
	@Value("${office.ports:2000,2001,2002,2003,2004,2005,2006,2007,2008,2009}")
	private String ports;

	// Handed to setMaxTasksPerProcess on the local manager builder.
	@Value("${office.max-tasks-per-process:256}")
	private int maxProcess;

	@Value("${office.lock:false}")
	private boolean lock;

	/**
	 * 员工导入文件名称
	 */
	@Value("${example.employee.file.name:user_example.xlsx}")
	private String employeeFileName;

	// Supplies the extension and total size for preview and the records that checkCreator inspects
	// before delete.
	private AttachmentRepository attachmentRepository;

	@Autowired
	public void setAttachmentRepository(AttachmentRepository attachmentRepository) {
		this.attachmentRepository = attachmentRepository;
	}

	// Sends the stored bytes as a file download named from the stored name and extension; an empty
	// FileInfo writes nothing, and any exception becomes the not-found response, whose own
	// IOException is dropped.
	@Override
	@ApiOperation(value = "文件下载", notes = "文件下载")
	public void download(
			@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		try {
			FileInfo fileInfo = getUploadService().downloadFile(attachmentId);
			if (BeanUtils.isNotEmpty(fileInfo)) {
				byte[] fileBlob = fileInfo.getFileBytes();
				String fileName = UploadUtil.getFileName(fileInfo.getFileName(), fileInfo.getExt());
				RequestUtil.downLoadFileByByte(getRequest(), getResponse(), fileBlob, fileName);
			}
		} catch (Exception e) {
			logger.error("/upload/download", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {
			}
		}
	}

	// Picks the content type from the stored extension, then streams either a converted PDF
	// (office types) or the stored bytes (everything else) through a 1 KB copy loop. Images of any
	// listed type are labelled image/png, unlisted extensions text/html. Video answers honour only
	// the start offset of a Range header. Any failure, including a missing record or unreadable
	// PDF, ends in the not-found response.
	@Override
	@ApiOperation(value = "预览", notes = "对于文件的进行预览")
	public void preview(
			@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId,
			@ApiParam(name = "charset", value = "字符编码", required = false) @RequestParam(name = "charset", required = false) String charset) {
		ServletOutputStream stream = null;
		InputStream is = null;
		String[] image = new String[] { "jpg", "jpeg", "png", "gif" };
		String[] video = new String[] { "mp3", "mp4", "MP3", "MP4" };
		String[] office = new String[] { "doc", "docx", "ppt", "pptx", "xls", "xlsx" };
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		FileAlterationMonitor fileAlterationMonitor = null;
		// Stays 0 unless a Range header is present; it drives both the Content-Length and the
		// number of bytes skipped from the stored stream.
		long range = 0;
		try {
			AttachmentPo attachmentPo = attachmentRepository.get(attachmentId);
			String ext = attachmentPo.getExt();
			// Office types get application/pdf here because they are replaced by their converted
			// PDF further down.
			if ("pdf".equalsIgnoreCase(ext) || ArrayUtil.contains(office, ext)) {
				getResponse().setContentType("application/pdf");
			} else if (ArrayUtil.contains(image, ext)) {
				getResponse().setContentType("image/png");
			} else if (ArrayUtil.contains(video, ext)) {
				long len = attachmentPo.getTotalBytes();
				String rangeString = getRequest().getHeader("Range");
				// Takes the text between "=" and "-" of the Range header. For "bytes=100-" this
				// gives 100, and the rest of the file from there is sent. Without the header the
				// whole file is sent.
				if (rangeString != null) {
					// A start that is not a number makes Long.valueOf throw, and a header with no
					// "-" makes substring throw; both go to the not-found response.
					range = Long
							.valueOf(rangeString.substring(rangeString.indexOf("=") + 1, rangeString.indexOf("-")));
					getResponse().setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
					// With range 100 and len 1000 this header value is "bytes 100-999/1000".
					getResponse().setHeader("Content-Range", "bytes " + range + "-" + (len - 1) + "/" + len);
				}
				getResponse().setContentType("video/" + ext.toLowerCase());
				getResponse().setHeader("content-disposition",
						"attachment;filename=" + URLEncoder.encode(
								StringUtil.build(attachmentPo.getFileName(), ".", ext), "UTF-8"));
				// For len 1000 and range 100 this declares 900 bytes, matching the 100 bytes
				// skipped from the stream below.
				getResponse().setContentLengthLong(len - range);
				getResponse().setHeader("Accept-Ranges", "bytes");
			} else {
				getResponse().setContentType("text/html");
			}

			// The shared PDF path is <dir>/<id>.pdf, reused by later requests; the timeout
			// variants add a fresh uid so requests that waited never write to the same file as
			// each other.
			if (ArrayUtil.contains(office, ext)) {
				String path = FileCleanUtil.getOfficOutputDir();
				String filePath = UploadUtil.mergeAbsolutePath(path, FileCleanUtil.FILE_RELATIVE_PATH);
				String uid = UniqueIdUtil.getId();
				String destFile = StringUtil.build(filePath, File.separator, attachmentId, ".pdf");
				String destFileTimeout = StringUtil.build(filePath, File.separator, attachmentId, ".", uid,
						FileCleanUtil.TIMEOUT_STR, "pdf");

				String sourceFile = StringUtil.build(filePath, File.separator, attachmentId, ".", ext);
				String sourceFileTimeout = StringUtil.build(filePath, File.separator, attachmentId, ".", uid,
						FileCleanUtil.TIMEOUT_STR, ext);

				// Keyed on "attachment"/"preview" and the attachment id; without a reported error
				// this request converts straight into the shared destFile.
				validator = HandlerValidationUtil.createUniqueHandlerValidator2("attachment", "preview", null, null);
				HandlerValidationErrors errors = validator.validate(attachmentId);
				if (null != errors && errors.hasError()) {
					// With an error reported and no cached PDF, the request waits and then
					// converts into its own uid-named PDF; an existing cached PDF is simply read.
					if (!FileUtil.exist(destFile)) {
						// new String creates a distinct object, so this monitor lock belongs to
						// this request alone and is not the interned literal other threads could
						// synchronize on.
						String lock = new String("0");
						File outputFile = new File(destFile);
						// The monitor receives the same lock object and the expected output file;
						// wait returns after 3000 ms at most, or earlier if notified on that
						// object.
						fileAlterationMonitor = PdfFileAlterationListenerAdaptor.start(lock, outputFile);
						synchronized (lock) {
							logger.warn("file preview lock waiting.");
							lock.wait(3000);
						}
						// After the wait the conversion targets the uid-named file whatever
						// happened meanwhile, leaving the shared PDF to the other request.
						destFile = destFileTimeout;
						office2pdf(attachmentId, destFile, sourceFile, sourceFileTimeout);
					}
				} else {
					office2pdf(attachmentId, destFile, sourceFile, sourceFileTimeout);
				}

				// The whole PDF is loaded into memory before being streamed; if conversion failed
				// this read is where the error surfaces.
				byte[] readByte = com.lc.ibps.base.core.util.FileUtil.readByte(destFile);
				is = new ByteArrayInputStream(readByte);
			} else {
				FileInfo fileInfo = getUploadService().downloadFile(attachmentId);
				is = new ByteArrayInputStream(fileInfo.getFileBytes());
				// Skips the requested start offset; with no Range header range is 0 and nothing is
				// skipped. A null FileInfo throws here and leads to the not-found response.
				is.skip(range);
			}

			HttpServletResponse response = getResponse();
			// Applied only when a charset parameter is given; otherwise the container default
			// stays in effect.
			if (StringUtil.isNotEmpty(charset)) {
				response.setCharacterEncoding(charset);
			}
			stream = response.getOutputStream();

			byte[] bs = new byte[1024];
			int n = 0;
			while ((n = is.read(bs)) != -1) {
				stream.write(bs, 0, n);
			}
			stream.flush();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {
			}
		} finally {
			// Runs on every exit path so the file monitor and the validator started above are
			// handed back even after an exception.
			PdfFileAlterationListenerAdaptor.stop(fileAlterationMonitor);
			HandlerValidationUtil.processAfterInvoke(validator);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Ensures the office source file exists on disk, then converts it unless destFile already
	// exists. Writing the source uses the same wait-then-uid pattern under the "write.source" key,
	// and its exceptions are only logged, so conversion is still tried. The return code of
	// office2PDF is not checked here.
	private void office2pdf(String attachmentId, String destFile, String sourceFile, String sourceFileTimeout)
			throws Exception {
		IHandlerValidator<UniqueHandlerValidation> validator = null;
		FileAlterationMonitor fileAlterationMonitor = null;
		try {
			validator = HandlerValidationUtil.createUniqueHandlerValidator2("attachment", "write.source", null, null);
			HandlerValidationErrors errors = validator.validate(attachmentId);
			if (null != errors && errors.hasError()) {
				if (!FileUtil.exist(sourceFile)) {
					String lock = new String("0");
					File outputFile = new File(destFile);
					// This monitor is given destFile, the PDF path, not the source path being
					// written.
					fileAlterationMonitor = PdfFileAlterationListenerAdaptor.start(lock, outputFile);
					synchronized (lock) {
						logger.warn("file preview write source file lock waiting.");
						lock.wait(3000);
					}

					// After waiting, the bytes go to the uid-named source path, and that path is
					// the one converted below.
					sourceFile = sourceFileTimeout;
					writeSourceFile(attachmentId, sourceFile);
				}
			} else {
				writeSourceFile(attachmentId, sourceFile);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			PdfFileAlterationListenerAdaptor.stop(fileAlterationMonitor);
			HandlerValidationUtil.processAfterInvoke(validator);
		}

		// An existing PDF at destFile skips conversion, so a cached result is reused.
		if (!FileUtil.exist(destFile)) {
			office2PDF(sourceFile, destFile);
		}
	}

	// No-op when the file already exists; otherwise it creates parent folders and writes the bytes
	// downloaded for the attachment.
	private void writeSourceFile(String attachmentId, String sourceFile) throws Exception {
		if (!FileUtil.exist(sourceFile)) {
			com.lc.ibps.base.core.util.FileUtil.createFolderFile(sourceFile);
			FileInfo fileInfo = getUploadService().downloadFile(attachmentId);
			com.lc.ibps.base.core.util.FileUtil.writeByte(sourceFile, fileInfo.getFileBytes());
		}
	}

	// Loads the records for all ids and passes them to checkCreator before deleting; an exception
	// from either step becomes an ERROR_ATTACHMENT result instead of being thrown.
	@Override
	@ApiOperation(value = "删除文件", notes = "删除文件", extensions = @Extension(properties = {
			@ExtensionProperty(name = "submitCtrl", value = "Y") }))
	@Signature
	public APIResult<Void> delete(
			@ApiParam(name = "attachmentIds", value = "附件Id数组", required = true) @RequestParam(name = "attachmentIds", required = true) String[] attachmentIds) {
		APIResult<Void> result = new APIResult<Void>();
		try {
			checkCreator(attachmentRepository.findByIds(Arrays.asList(attachmentIds)));
			getUploadService().deleteFile(attachmentIds);
			result.setMessage("删除成功");
		} catch (Exception e) {
			setExceptionResult(result, StateEnum.ERROR_ATTACHMENT.getCode(), StateEnum.ERROR_ATTACHMENT.getText(), e);
		}
		return result;
	}

	// A null or empty result is replaced by a zero-length array, so a missing image yields an
	// empty image/jpeg body rather than the not-found response.
	@Override
	@ApiOperation(value = "获取图片", notes = "对于图片的进行预览")
	public void getImage(
			@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		try {
			byte[] bytes = getUploadService().getFile(attachmentId);
			if (bytes == null || bytes.length <= 0) {
				bytes = "".getBytes();
			}
			getResponse().setContentType("image/jpeg; charset=UTF-8");
			getResponse().getOutputStream().write(bytes);
		} catch (Exception e) {
			logger.error("/download/getImage", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {
			}
		}
	}

	// Same as getImage but sets no content type.
	@Override
	@ApiOperation(value = "获取文件", notes = "获取文件")
	public void getFile(
			@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		try {
			byte[] bytes = getUploadService().getFile(attachmentId);
			if (bytes == null || bytes.length <= 0) {
				bytes = "".getBytes();
			}
			getResponse().getOutputStream().write(bytes);
		} catch (Exception e) {
			logger.error("/download/getFile", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {
			}
		}
	}

	// Returns a zero-length array when nothing is stored and null only after an exception, in
	// which case the not-found response is also written.
	@Override
	@ApiOperation(value = "获取文件字节流", notes = "获取文件字节流")
	public byte[] getFileByte(
			@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		try {
			byte[] bytes = getUploadService().getFile(attachmentId);
			if (bytes == null || bytes.length <= 0) {
				bytes = "".getBytes();
			}
			return bytes;
		} catch (Exception e) {
			logger.error("/download/getFileByte", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {
			}
			return null;
		}
	}

	// Resolves filePath under ATTACH_PATH, zips it to a sibling ".zip" and sends that. For base
	// /data/attach and filePath "a/b" the zip is /data/attach/a/b.zip, downloaded as fileName plus
	// ".zip". The delete flag is passed to ZipUtil.zip and also removes the zip after sending.
	@ApiOperation(value = "附件下载", notes = "附件下载", hidden = true)
	public void downloadByPath(
			@ApiParam(name = "filePath", value = "附件保存路径", required = true) @RequestParam(name = "filePath", required = true) String filePath,
			@ApiParam(name = "fileName", value = "附件名称", required = true) @RequestParam(name = "fileName", required = true) String fileName,
			@ApiParam(name = "delete", value = "是否删除", required = false) @RequestParam(defaultValue = "false", name = "delete", required = false) boolean delete) {
		try {
			String basePath = StringUtil.trimSuffix(AppFileUtil.ATTACH_PATH, File.separator);
			String fullPath = StringUtil.build(basePath,
					File.separator, filePath.replace("/", File.separator));
			// Rejects paths that resolve outside the attachment root, such as "../other".
			if (!isWithinDirectory(basePath, fullPath)) {
				throw new IllegalArgumentException("Invalid file path: " + filePath);
			}
			ZipUtil.zip(fullPath, delete);
			String zipFullName = StringUtil.build(fullPath, ".zip");
			RequestUtil.downLoadFile(getRequest(), getResponse(), zipFullName, StringUtil.build(fileName, ".zip"));
			if (delete) {
				com.lc.ibps.base.core.util.FileUtil.deleteFile(zipFullName);
			}
		} catch (Exception e) {
			logger.error("/download/download", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {

			}
		}
	}

	// Any failure, including null bytes making write throw, falls back to the default avatar image
	// from the web root; only if that also fails is the not-found response sent.
	@ApiOperation(value = "获取头像", notes = "获取头像", hidden = true)
	public void getAvatar(
			@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		try {
			byte[] fileBlob = getUploadService().getFile(attachmentId);
			getResponse().getOutputStream().write(fileBlob);
		} catch (Exception e) {
			logger.error("/attachment/getAvatar", e);
			String fullPath = AppFileUtil.getRealPath("/commons/image/default_use_image.jpg");
			try {
				byte[] bytes = com.lc.ibps.base.core.util.FileUtil.readByte(fullPath);
				getResponse().getOutputStream().write(bytes);
			} catch (Exception e2) {
				logger.error("/download/getAvatar", e2);
				try {
					RequestUtil.responseNotExsitsFile(getResponse());
				} catch (IOException e1) {
				}
			}
		}
	}

	// Prepares cached files without writing a body on success. Office types get their source
	// written and converted to <id>.pdf when missing, and a nonzero return from office2PDF throws.
	// PDF attachments are copied to the same <id>.pdf path. Other types are left alone. No
	// validator is used here.
	@ApiOperation(value = " 获取office控件", notes = "获取office控件", hidden = true)
	public void office(
			@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		try {
			String path = FileCleanUtil.getOfficOutputDir();
			FileInfo fileInfo = getUploadService().downloadFile(attachmentId);
			if (BeanUtils.isNotEmpty(fileInfo)) {
				String ext = fileInfo.getExt();
				String[] office = new String[] { "doc", "docx", "ppt", "pptx", "xls", "xlsx" };
				String filePath = UploadUtil.mergeAbsolutePath(path, FileCleanUtil.FILE_RELATIVE_PATH);
				String destFile = StringUtil.build(filePath, File.separator, attachmentId, ".pdf");
				if (ArrayUtil.contains(office, ext)) {
					String sourceFile = StringUtil.build(filePath, File.separator, attachmentId, ".", ext);

					if (!com.lc.ibps.base.core.util.FileUtil.isExistFile(sourceFile)) {
						com.lc.ibps.base.core.util.FileUtil.createFolderFile(sourceFile);
						com.lc.ibps.base.core.util.FileUtil.writeByte(sourceFile, fileInfo.getFileBytes());
					}

					// The && short-circuits, so conversion runs only when the PDF is not already
					// cached.
					if (!com.lc.ibps.base.core.util.FileUtil.isExistFile(destFile)
							&& office2PDF(sourceFile, destFile) != 0) {
						throw new IllegalStateException("Conversion to PDF failed: " + sourceFile);
					}

				} else if (StringUtil.isNotEmpty(ext) && "pdf".equalsIgnoreCase(ext)) {
					if (!com.lc.ibps.base.core.util.FileUtil.isExistFile(destFile)) {
						com.lc.ibps.base.core.util.FileUtil.createFolderFile(destFile);
						com.lc.ibps.base.core.util.FileUtil.writeByte(destFile, fileInfo.getFileBytes());
					}
				}
			}
		} catch (Exception e) {
			logger.error("/download/office", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {
			}
		}
	}

	// Sends the cached <id>.pdf produced by office or preview, using the attachment id as the
	// download name; an id that resolves outside the output directory is rejected.
	@ApiOperation(value = " pdf 输入", notes = "pdf 输入", hidden = true)
	public void pdf(
			@ApiParam(name = "attachmentId", value = "附件id", required = true) @RequestParam(name = "attachmentId", required = true) String attachmentId) {
		try {
			String path = FileCleanUtil.getOfficOutputDir();
			String filePath = UploadUtil.mergeAbsolutePath(path, FileCleanUtil.FILE_RELATIVE_PATH);
			String destFile = StringUtil.build(filePath, File.separator, attachmentId, ".pdf");
			if (!isWithinDirectory(filePath, destFile)) {
				throw new IllegalArgumentException("Invalid attachment id: " + attachmentId);
			}
			RequestUtil.downLoadFile(getRequest(), getResponse(), destFile, attachmentId);
		} catch (Exception e) {
			logger.error("/download/pdf", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {
			}
		}
	}

	// Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	// The separator added to the prefix keeps /data/attach2/x from counting as inside
	// /data/attach, while /data/attach/x passes, as does the base itself.
	private static boolean isWithinDirectory(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * office 文件转换pdf
	 *
	 * @param sourceFile
	 * @param destFile
	 */
	private int office2PDF(String sourceFile, String destFile) {
		// Returns singleManager's result unchanged.
		return singleManager(sourceFile, destFile);
	}

	// Runs once after injection. In local mode it configures the manager from home, ports and
	// maxProcess and starts it; in any other mode nothing is created. Start failures are logged,
	// not rethrown, so the bean still comes up.
	@PostConstruct
	private void getOrCreateOfficeManager() {
		if (METHOD_TYPE_LOCAL.equals(method)) {
			String officeHome = getOfficeHome();
			DefaultOfficeManagerBuilder config = new DefaultOfficeManagerBuilder();
			config.setOfficeHome(officeHome);
			config.setPortNumbers(readPortNumbers());
			config.setMaxTasksPerProcess(maxProcess);

			boolean succ = officeManagerInit.compareAndSet(false, true);
			if (succ && officeManager == null) {
				try {
					officeManager = config.build();
					if (!officeManager.isRunning()) {
						officeManager.start();
					}
				} catch (OfficeException e) {
					logger.error("officeManager start:", e);
				}
			}

			// Checked again whatever the compareAndSet outcome, so a manager that exists but is
			// not running is started here.
			try {
				if (!officeManager.isRunning()) {
					officeManager.start();
				}
			} catch (OfficeException e) {
				logger.error("officeManager start:", e);
			}
		}
	}

	// Stops the manager on shutdown only when one was built and is running.
	@PreDestroy
	private void stopOfficeManager() throws OfficeException {
		if (officeManager != null && officeManager.isRunning()) {
			officeManager.stop();
		}
	}

	// For "2000,2001" this yields [2000, 2001], kept in list order.
	private int[] readPortNumbers() {
		String[] portNumbersArray = ports.split(",");
		int[] portNumbersIntArray = new int[portNumbersArray.length];
		for (int i = 0, sz = portNumbersArray.length; i < sz; i++) {
			String portNumber = portNumbersArray[i];
			portNumbersIntArray[i] = Integer.valueOf(portNumber);
		}

		return portNumbersIntArray;
	}

	// Returns 0 on success and 1 on any exception, which is only logged. Local mode uses the
	// shared officeManager. Otherwise each call opens a socket connection to ip:port and closes it.
	private int singleManager(String sourceFile, String destFile) {
		try {
			File inputFile = new File(sourceFile);
			File outputFile = new File(destFile);

			// Creates the output folder first; a destination with no parent folder makes
			// getParentFile null, and the resulting exception returns 1.
			if (!outputFile.getParentFile().exists()) {
				outputFile.getParentFile().mkdirs();
			}

			if (METHOD_TYPE_LOCAL.equals(method)) {
				OfficeDocumentConverter converter = new OfficeDocumentConverter(officeManager);
				converter.convert(inputFile, outputFile);
			} else {
				// The connection lives for this call only; disconnect sits in finally so it runs
				// even when convert throws.
				OpenOfficeConnection connection = new SocketOpenOfficeConnection(ip, port);
				connection.connect();
				try {
					DocumentConverter converter = new StreamOpenOfficeDocumentConverter(connection);
					converter.convert(inputFile, outputFile);
				} finally {
					connection.disconnect();
				}
			}

			return 0;
		} catch (Exception e) {
			logger.error("/download/office :", e);
			return 1;
		}
	}

	// For home "/opt/office" this returns "/opt/office/", and a value already ending in the
	// separator is kept. An empty value makes charAt(-1) throw during init.
	private String getOfficeHome() {
		String officeHome = this.home;
		// 确保路径以文件分隔符结尾
		if (officeHome.charAt(officeHome.length() - 1) != File.separatorChar) {
			officeHome = StringUtil.build(officeHome, File.separatorChar);
		}
		return officeHome;
	}

	// Hands the request to ActionEnter with the servlet context's real root path and returns its
	// output; any exception is logged and an empty string is returned.
	@ApiOperation(value = "ueditor请求", notes = "ueditor请求")
	public String ueditor(HttpServletRequest request) {
		try {
			String rootPath = request.getSession().getServletContext().getRealPath("/");
			return new ActionEnter(request, rootPath).exec();
		} catch (Exception e) {
			logger.error("/ueditor/action", e);
			return "";
		}

	}

	// Same behaviour as ueditor.
	@ApiOperation(value = "ueditor请求", notes = "ueditor请求")
	public String ueditorAction(HttpServletRequest request) {
		try {
			String rootPath = request.getSession().getServletContext().getRealPath("/");
			return new ActionEnter(request, rootPath).exec();
		} catch (Exception e) {
			logger.error("/ueditor/action", e);
			return "";
		}
	}

	// Reads the template named by example.employee.file.name from the classpath and sends it under
	// that name. ClassPathResource.getFile throws when the resource is not a plain file on disk,
	// and that exception leads to the not-found response.
	@ApiOperation(value = "下载用户导入模板", notes = "下载用户导入模板")
	public void downloadExampleEmployee() {
		try {
			ClassPathResource resource = new ClassPathResource(employeeFileName);
			File file = resource.getFile();
			if (file.exists()) {
				// The buffer is sized from the file length cast to int.
				byte[] bytes = new byte[(int) file.length()];
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					fis.read(bytes);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						fis.close();
					}
				}
				RequestUtil.downLoadFileByByte(getRequest(), getResponse(), bytes, employeeFileName);
			}
		} catch (Exception e) {
			logger.error("/download/example/employee", e);
			try {
				RequestUtil.responseNotExsitsFile(getResponse());
			} catch (IOException e1) {
			}
		}
	}

}
