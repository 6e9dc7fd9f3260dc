/*
 * Schedules periodic removal of expired preview files. When enabled, autoClean starts a scheduled
 * executor that runs every interval minutes. Each run walks the directory from getOfficOutputDir
 * joined with FILE_RELATIVE_PATH, keeps files whose name contains TIMEOUT_STR, and deletes those
 * whose age check passes. Failures in a run are logged as warnings and not rethrown.
 */
package com.lc.ibps.cloud.file.util;

import cn.hutool.core.io.FileUtil;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.framework.id.SystemClock;
import com.lc.ibps.base.web.util.AppFileUtil;
import com.lc.ibps.cloud.utils.ScheduledUtil;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCleanUtil {

    private FileCleanUtil(){};

    private static final Logger LOGGER = LoggerFactory.getLogger(FileCleanUtil.class);

    /**
     * 过期时间过滤器
     */
    private static final FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            // The filter reads TIMEOUT_STR when it is called, not when it is built, so the
            // reference to the later field works, and changing that public field changes which
            // files match. For example, report.timeout.pdf matches and report.pdf does not.
            return pathname.getName().contains(TIMEOUT_STR);
        }
    };

    /**
     * 过期文件名标记
     */
    public static String TIMEOUT_STR = ".timeout.";

    /**
     * 文件相对路径
     */
    public static String[] FILE_RELATIVE_PATH = {"openOffice"};

    public static void autoClean() {
        // Cleaning is on unless auto.clean.preview.file.open is set to false.
        boolean isOpen = AppUtil.getProperty("auto.clean.preview.file.open", Boolean.class, true);
        if (isOpen) {

            //清理间隔(分钟)
            long period = AppUtil.getProperty("auto.clean.preview.file.interval", Long.class, 60l);
            //清理间隔的秒数
            final double BEFORE_SECONDS = period * 60d;
            Function<Void, Void> execution = new Function<Void, Void>() {
                @Override
                public Void apply(Void t) {
                    try {
                        String path = getOfficOutputDir();
                        String filePath = UploadUtil.mergeAbsolutePath(path, FILE_RELATIVE_PATH);
                        // The time is taken once per run, so every file in that run is measured
                        // against the same instant.
                        long currentTime = SystemClock.now();
                        List <File> timeoutFiles = FileUtil.loopFiles(filePath, fileFilter);
                        if (BeanUtils.isNotEmpty(timeoutFiles)) {
                            for (File timeoutFile : timeoutFiles) {
                                long lastModified = timeoutFile.lastModified();
                                double diffSeconds = SystemClock.diff(currentTime, lastModified);
                                if (diffSeconds >= BEFORE_SECONDS) {
                                    FileUtil.del(timeoutFile);
                                    LogUtil.debug(LOGGER, "Removing preview file ==> {}", timeoutFile.getAbsolutePath());
                                }
                            }
                        }
                        LogUtil.debug(LOGGER, "Clean preview file successful by portal");
                    } catch (Exception e) {
                        if (LOGGER.isWarnEnabled()) {
                            LOGGER.warn(e.getMessage(), e);
                        }
                    }
                    return null;
                }
            };
            ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "auto-clean-preview-file", 1, period, TimeUnit.MINUTES, execution);
        }
    }

    /**
     * 获取转换文件路径
     *
     * @return
     */
    public static String getOfficOutputDir() {
        String dir = AppUtil.getProperty("office.outputDir");
        // Falls back to AppFileUtil.getBasePath when office.outputDir is unset or empty.
        if (BeanUtils.isEmpty(dir)) {
            return AppFileUtil.getBasePath();
        } else {
            return dir;
        }
    }
}
