/*
 * Extracts an archive through 7-Zip-JBinding into a folder chosen from the install task and from
 * past installs. extract opens the file, parseArchive records the item count, the format and
 * whether everything sits under one top-level folder into ArchiveInfo, and checkToUnzip compares
 * software id, version and md5 with the recorded unzip list to skip, redo, or redo into a
 * time-suffixed folder. MyExtractCallback then writes each item below the target, refusing paths
 * that resolve outside it, and turns a failed item into an exception that makes extract return
 * null.
 */
package com.selrelia.utils;

import com.selrelia.model.InstallTaskBean;
import com.selrelia.model.StoreQueryArchiveDataBean;
import com.selrelia.service.AppSdkService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;

import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractItemsStandard {
    private static final Logger logger = LoggerFactory.getLogger(ExtractItemsStandard.class);

    /**
     * Describes one archive; name and totalBytes are filled only when the file exists, the rest by
     * parseArchive and extract.
     */
    public static class ArchiveInfo {
        private String fullPath;
        private String name;
        private Long totalBytes;
        private Integer numberOfItems;
        private String format;
        private Boolean singleFolder;
        private String rootFolder;
        private Integer osType;

        public ArchiveInfo(String fullPath) {
            this.fullPath = fullPath;
            File file = new File(fullPath);
            if (file.exists()) {
                this.name = file.getName();
                this.totalBytes = file.length();
            }
        }

        public String getFullPath() {
            return fullPath;
        }

        public void setFullPath(String fullPath) {
            this.fullPath = fullPath;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Long getTotalBytes() {
            return totalBytes;
        }

        public void setTotalBytes(Long totalBytes) {
            this.totalBytes = totalBytes;
        }

        public Integer getNumberOfItems() {
            return numberOfItems;
        }

        public void setNumberOfItems(Integer numberOfItems) {
            this.numberOfItems = numberOfItems;
        }

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public Boolean getSingleFolder() {
            return singleFolder;
        }

        public void setSingleFolder(Boolean singleFolder) {
            this.singleFolder = singleFolder;
        }

        /**
         * Trims the stored value to its first path segment and keeps the trimmed value, so on
         * Windows "app\bin\setup.exe" becomes "app".
         */
        public String getRootFolder() {
            if (rootFolder.contains(File.separator)) {
                rootFolder = rootFolder.substring(0, rootFolder.indexOf(File.separator));
            }

            return rootFolder;
        }

        public void setRootFolder(String rootFolder) {
            this.rootFolder = rootFolder;
        }

        public Integer getOsType() {
            return osType;
        }

        public void setOsType(Integer osType) {
            this.osType = osType;
        }
    }

    /**
     * One instance serves every item of an extraction, so index, skipExtraction, size and out
     * describe only the item in progress; size counts the bytes written to it and is reset in
     * setOperationResult.
     */
    public static class MyExtractCallback implements IArchiveExtractCallback {
        private int size = 0;
        private int index;
        private boolean skipExtraction;
        private IInArchive inArchive;
        private FileOutputStream out;
        private String targetPath;
        private int osType;

        public MyExtractCallback(IInArchive inArchive, String targetPath, int osType) {
            this.inArchive = inArchive;
            this.targetPath = targetPath;
            this.osType = osType;
        }

        @Override
        public ISequentialOutStream getStream(final int index, ExtractAskMode extractAskMode) throws SevenZipException {
            this.index = index;
            String archive_path = inArchive.getStringProperty(index, PropID.PATH);
            // On Linux the entry path is reread as GB2312 from its ISO-8859-1 bytes; if that
            // fails, the path is used as 7-Zip returned it.
            if (Constant.OS_TYPE_LINUX == this.osType) {
                try {
                    archive_path = new String(archive_path.getBytes("ISO-8859-1"), "GB2312");
                } catch (Exception e) {
                    logger.error("parse error {}", e.getMessage());
                }
            }

            String filePath = this.targetPath + File.separator + archive_path;
            File file = new File(filePath);
            // An entry such as "../x" resolves outside targetPath and gets no stream;
            // skipExtraction makes setOperationResult ignore it.
            if (!isInsideTarget(file)) {
                logger.error("[archive] entry outside target directory, skipped: {}", archive_path);
                this.skipExtraction = true;
                return null;
            }
            if (!file.exists() && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // Folder entries get no stream and no result check; only parent directories are made
            // above, so a folder appears once a file inside it is written.
            this.skipExtraction = (Boolean) inArchive.getProperty(index, PropID.IS_FOLDER);
            if (!this.skipExtraction && extractAskMode == ExtractAskMode.EXTRACT) {
                // fileSize lets write close the file as soon as the last byte arrives; an item
                // whose bytes never reach that total is closed in setOperationResult.
                final long fileSize = (Long) inArchive.getProperty(index, PropID.SIZE);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    logger.error("[archive] Error occurs: " + e);
                    throw new SevenZipException("[archive] cannot create " + filePath, e);
                }
                final FileOutputStream finalFos = fos;
                this.out = fos;
                return new ISequentialOutStream() {
                    @Override
                    public int write(byte[] data) throws SevenZipException {
                        try {
                            finalFos.write(data);
                            size += data.length;
                            // Close the stream once the whole item has been written
                            if (size == fileSize) {
                                finalFos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            logger.error("[archive] write error: " + e);
                            throw new SevenZipException("[archive] write error", e);
                        }

                        return data.length;
                    }
                };
            } else {
                return null;
            }
        }

        private boolean isInsideTarget(File file) {
            try {
                String base = new File(this.targetPath).getCanonicalPath();
                String path = file.getCanonicalPath();
                // The trailing separator stops a sibling such as /opt/app2 from passing as inside
                // /opt/app.
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                return path.equals(base) || path.startsWith(prefix);
            } catch (IOException e) {
                logger.error("[archive] path resolve error: " + e);
                // A path that cannot be resolved counts as outside, so its entry is skipped.
                return false;
            }
        }

        @Override
        public void prepareOperation(ExtractAskMode extractAskMode) throws SevenZipException {
        }

        @Override
        public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {
            if (this.skipExtraction) {
                return;
            }
            // The item is done: its stream is closed and the byte count starts again for the next one
            this.size = 0;
            if (this.out != null) {
                try {
                    this.out.close();
                } catch (IOException e) {
                    throw new SevenZipException("[archive] close error", e);
                }
                this.out = null;
            }
            // Any result other than OK raises SevenZipException, which stops the extract call and
            // makes extract return null.
            if (extractOperationResult != ExtractOperationResult.OK) {
                logger.error("[archive] Extraction error");
                throw new SevenZipException("[archive] Extraction error: " + extractOperationResult);
            }

        }

        @Override
        public void setCompleted(long completeValue) throws SevenZipException {
        }

        @Override
        public void setTotal(long total) throws SevenZipException {
            logger.info("[archive] total bytes is: " + total);
        }
    }

    /**
     * Fills item count and format, then decides singleFolder by gathering top-level names: items
     * "app" and "app\bin\x.exe" give only {"app"}, so the archive has one root, while a second
     * name or a top-level file clears it. The root then comes from the last path examined, trimmed
     * later by getRootFolder, or otherwise from the archive file name.
     */
    private static void parseArchive(IInArchive inArchive, ArchiveInfo archiveInfo) throws SevenZipException {
        long startTime = System.currentTimeMillis();
        boolean singleFolder = true;
        HashSet<String> set = new HashSet<String>();

        int numOfItems = inArchive.getNumberOfItems();
        String format = inArchive.getArchiveFormat().getMethodName();
        archiveInfo.setNumberOfItems(numOfItems);
        archiveInfo.setFormat(format);
        logger.info("[archive] total: {}, numOfItems: {}, format: {}", archiveInfo.getTotalBytes(), numOfItems, format);

        // Collect the top-level entries; more than one means no single root folder
        String path = (String) inArchive.getProperty(0, PropID.PATH);
        for (int i = 0; i < numOfItems; i++) {
            path = (String) inArchive.getProperty(i, PropID.PATH);
            if (path.contains(File.separator)) {
                // Matcher.quoteReplacement escapes a backslash separator so split, which takes a
                // regex, matches it literally; the limit of 2 keeps only the first segment apart.
                String paths[] = path.split(Matcher.quoteReplacement(File.separator), 2);
                set.add(paths[0]);
            } else {
                set.add(path);
                // A file at the top level is no root folder
                if (!(Boolean) inArchive.getProperty(i, PropID.IS_FOLDER)) {
                    singleFolder = false;
                }
            }
            // Two distinct top-level names already settle the answer, so the scan stops.
            if (set.size() >= 2) {
                singleFolder = false;
                break;
            }
        }

        // Only the path kept from the loop, which may become the root folder, is re-decoded here.
        if (Constant.OS_TYPE_LINUX == archiveInfo.getOsType()) {
            try {
                path = new String(path.getBytes("ISO-8859-1"), "GB2312");
            } catch (Exception e) {
                logger.error("parse error {}", e.getMessage());
            }
        }

        if (singleFolder) {
            archiveInfo.setSingleFolder(true);
            archiveInfo.setRootFolder(path);
        } else {
            archiveInfo.setSingleFolder(false);
            String fileName = archiveInfo.getName();
            // Only the last extension is dropped: "setup.tar.gz" gives the folder name
            // "setup.tar".
            if (fileName.contains(".")) {
                String extension = fileName.substring(fileName.lastIndexOf("."));
                fileName = fileName.substring(0, fileName.length() - extension.length());
            }
            archiveInfo.setRootFolder(fileName);
        }

        long endTime = System.currentTimeMillis();
        logger.info("[archive] singleFolder: {}, unzipFolder: {}", archiveInfo.getSingleFolder(), archiveInfo.getRootFolder());
        logger.info("[archive] cost {} ms", endTime - startTime);
    }

    /**
     * Returns the folder holding the extracted content, or null when the archive is missing, the
     * target cannot serve as a directory or extraction fails; when checkToUnzip says skip, the
     * existing folder path is returned without extracting.
     */
    public static String extract(InstallTaskBean installTaskBean, int os_type) {
        String archivePath = installTaskBean.getFile();
        String targetPath = installTaskBean.getTargetUnzipDirectory();
        logger.info("[archive] archivePath: {}, targetPath: {}", archivePath, targetPath);
        File archiveFile = new File(archivePath);
        if (!archiveFile.exists()) {
            logger.error("[archive] invalid archivePath");
            return null;
        }
        File targetFile = new File(targetPath);
        if (!targetFile.exists()) {
            if (!targetFile.mkdirs()) {
                logger.error("[archive] mkdirs targetPath error");
                return null;
            }
        } else if (!targetFile.isDirectory()) {
            logger.error("[archive] targetPath is not directory");
            return null;
        }

        boolean bSucc = true;
        String unzipFolderPath = null;
        ArchiveInfo archiveInfo = new ArchiveInfo(archivePath);
        archiveInfo.setOsType(os_type);

        long startTime = System.currentTimeMillis();
        RandomAccessFile randomAccessFile = null;
        IInArchive inArchive = null;
        try {
            randomAccessFile = new RandomAccessFile(archivePath, "r");
            inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile));
            parseArchive(inArchive, archiveInfo);
            // 0: skip unzip, 1: unzip, 2: unzip into a new folder because md5 differs
            int unzipType = checkToUnzip(installTaskBean, null, -1, -1, null, null, null);
            if (unzipType == 2) {
                // The suffix goes onto the trimmed root, so "app" becomes "app_" followed by
                // Utility.getCurrentTimeString().
                archiveInfo.setRootFolder(archiveInfo.getRootFolder() + "_" + Utility.getCurrentTimeString());
            }
            // With one root folder "app", entries already carry it, so they are extracted straight
            // into targetPath and the result is targetPath/app; for type 2 they go into
            // targetPath/app_ plus the time string, keeping their own app folder inside it.
            // Without one root, everything goes into a folder named after the archive file.
            if (archiveInfo.getSingleFolder()) {
                unzipFolderPath = targetPath + File.separator + archiveInfo.getRootFolder();
                targetPath = unzipType == 2 ? unzipFolderPath : targetPath;
            }else {
                targetPath = targetPath + File.separator + archiveInfo.getRootFolder();
                unzipFolderPath = targetPath;
            }
            logger.info("[archive] unzipFolderPath: {}, targetPath: {}", unzipFolderPath, targetPath);
            // Returning here still runs the finally block, so the archive and the file are closed.
            if (unzipType == 0) {
                return unzipFolderPath;
            }
            // Every index from 0 to numberOfItems - 1 is passed, so the whole archive is
            // extracted.
            int[] indices = new int[archiveInfo.getNumberOfItems()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = i;
            }
            inArchive.extract(indices, false, new MyExtractCallback(inArchive, targetPath, os_type));
        } catch (Exception e) {
            logger.error("[archive] Error occurs: " + e);
            bSucc = false;
        } finally {
            if (inArchive != null) {
                try {
                    inArchive.close();
                } catch (SevenZipException e) {
                    logger.error("[archive] Error closing archive: " + e);
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    logger.error("[archive] Error closing file: " + e);
                }
            }
        }

        long endTime = System.currentTimeMillis();
        logger.info("[archive] cost " + (endTime - startTime) / 1000 + " s");
        if (bSucc) {
            return unzipFolderPath;
        }
        return null;
    }

    /**
     * Returns 0 to skip unzipping, 1 to unzip, or 2 to unzip into a new folder, and stores the
     * result on installTaskBean so later calls for that bean return it at once. Arguments given as
     * null or -1 are taken from the bean, and unzipList defaults to the list from AppSdkService.
     */
    public static int checkToUnzip(InstallTaskBean installTaskBean, List<InstallTaskBean> unzipList,
                                   int softwareId, int softwareVersionId,
                                   String displayName, String displayVersion, String md5) {
        int unzipType = 1;
        if (installTaskBean != null) {
            if (installTaskBean.getUnzipType() != null) {
                return installTaskBean.getUnzipType();
            }
            if (unzipList == null) {
                StoreQueryArchiveDataBean archiveDataBean = AppSdkService.getStoreQueryArchiveDataBean();
                unzipList = archiveDataBean.getUnzipList();
            }
            if (softwareId == -1) {
                softwareId = installTaskBean.getSoftwareId();
            }
            if (softwareVersionId == -1) {
                softwareVersionId = installTaskBean.getSoftwareVersionId();
            }
            if (displayName == null) {
                displayName = installTaskBean.getDisplayName();
            }
            if (displayVersion == null) {
                displayVersion = installTaskBean.getDisplayVersion();
            }
            if (md5 == null) {
                md5 = installTaskBean.getMd5();
            }
        }
        try {
            // The first entry with the same software id and version that has an unzip folder
            // decides: an existing folder with a different md5 gives 2, an existing folder with an
            // equal or missing md5 gives 0, and a deleted folder leaves 1.
            for (InstallTaskBean bean : unzipList) {
                if (softwareId == bean.getSoftwareId() && softwareVersionId == bean.getSoftwareVersionId()) {
                    logger.info("[archive] {} {} has been installed", displayName, displayVersion);
                    String unzipFolderPath = bean.getUnzipFolderPath();
                    if (unzipFolderPath == null) {
                        continue;
                    }
                    File file = new File(unzipFolderPath);
                    if (file.exists()) {
                        logger.info("mgrMd5:{}, unzipMd5:{}", md5, bean.getMd5());
                        // With md5 "abc" and a recorded "abd", the folder exists but differs, so
                        // the new content is unzipped beside it; an empty md5 from the task counts
                        // as a match.
                        if (md5 != null && !md5.isEmpty() && !md5.equals(bean.getMd5())) {
                            unzipType = 2;
                            break;
                        } else {
                            logger.info("[archive] unzipFolderPath {} with same md5 exists, skip unzip", unzipFolderPath);
                            unzipType = 0;
                            break;
                        }
                    } else {
                        logger.info("[archive] unzipFolderPath {} is deleted, unzip again", unzipFolderPath);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // An exception during the lookup, for example from a null list, is logged and leaves
            // unzipType at 1.
            logger.info("checkToUnzip exception: {}", e.toString());
        }
        if (installTaskBean != null) {
            installTaskBean.setUnzipType(unzipType);
        }
        logger.info("unzipType: {}", unzipType);
        return unzipType;
    }
}
