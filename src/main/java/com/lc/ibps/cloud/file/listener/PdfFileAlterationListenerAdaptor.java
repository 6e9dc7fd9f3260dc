/*
 * Watches a file or directory with commons-io and wakes one thread waiting on a shared lock object
 * when a file is created there. start builds an observer for the path, attaches a listener that
 * holds the lock, and runs a monitor that polls every 100 ms. Callers pass the returned monitor to
 * stop when they are done. The lock must be the same object that the waiting thread called wait()
 * on; otherwise the creation event wakes nobody.
 */
package com.lc.ibps.cloud.file.listener;

import java.io.File;
import java.util.Objects;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听pdf文件创建器
 *
 */
public class PdfFileAlterationListenerAdaptor extends FileAlterationListenerAdaptor {
    private static final Logger logger = LoggerFactory.getLogger(PdfFileAlterationListenerAdaptor.class);

    /**
     * The object whose monitor is notified; its identity matters, not its text.
     */
    private String lock;

    public PdfFileAlterationListenerAdaptor(String lock) {
        this.lock = lock;
    }

    /**
     * Errors are logged, not rethrown. The result is null if building the observer or the monitor
     * throws; if only start() throws, a monitor that is not running is returned.
     */
    public static FileAlterationMonitor start(String lock, File pdfFile) {
        FileAlterationMonitor fileMonitor = null;
        try {
            // 创建一个文件观察器，用于处理文件的格式
            FileAlterationObserver observer = new FileAlterationObserver(pdfFile);
            // 给这个观察器添加监听
            observer.addListener(new PdfFileAlterationListenerAdaptor(lock));
            // 设置文件变化监听器
            fileMonitor = new FileAlterationMonitor(100, observer);
            // The monitor was created with a 100 ms poll interval, so a new file is noticed up to
            // about that long after it appears.
            fileMonitor.start();
        } catch (Exception e) {
            logger.error("Starting the ibps pdf monitor failed! cause is {}", e.getMessage(), e);
        }

        return fileMonitor;
    }

    public static void stop(FileAlterationMonitor fileMonitor) {
        if (Objects.isNull(fileMonitor)) {
            return;
        }
        try {
            // Waits up to 10 ms for the polling thread to finish before returning.
            fileMonitor.stop(10);
        } catch (Exception e) {
            logger.error("Stoping the ibps pdf monitor failed! cause is {}", e.getMessage(), e);
        }
    }

    @Override
    public void onFileCreate(File file) {
        logger.warn("Monitoring the ibps pdf of {}", file.getAbsolutePath());

        try {
            // notify() may only be called while holding the lock's monitor, hence the synchronized
            // block. It wakes a single waiting thread; any others stay blocked.
            synchronized (lock) {
                logger.warn("lock notify.");
                lock.notify();
            }

        } catch (Exception e) {
            logger.warn("Monitoring the ibps pdf of {} failed! cause is {}", file.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * This and the remaining overrides only delegate to the adaptor's empty methods, so deletions,
     * changes and directory events are ignored.
     */
    @Override
    public void onFileDelete(File file) {
        super.onFileDelete(file);
    }

    @Override
    public void onFileChange(File file) {
        super.onFileChange(file);
    }

    @Override
    public void onDirectoryCreate(File file) {
        super.onDirectoryCreate(file);
    }

    @Override
    public void onDirectoryDelete(File file) {
        super.onDirectoryDelete(file);
    }

    @Override
    public void onDirectoryChange(File file) {
        super.onDirectoryChange(file);
    }
}
