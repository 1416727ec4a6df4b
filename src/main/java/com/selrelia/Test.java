/*
 * Opens one fixed archive with 7-Zip-JBinding, checks whether all its entries share one top-level
 * folder, and builds an output folder from that result plus a time string. It then extracts every
 * item through MyExtractCallback. ArchiveInfo takes the file name and size from the constructor,
 * and parseArchive fills in the rest. An osType of 2 makes entry paths be re-decoded from their
 * ISO-8859-1 bytes as GBK. The archive and the underlying file are closed in finally,
 * archive first.
 */
package com.selrelia;

import com.selrelia.utils.Constant;
import com.selrelia.utils.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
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

public class Test
{
	/**
	 * Name and totalBytes are filled only if the file exists at construction; item count, format,
	 * singleFolder and rootFolder come from parseArchive, and osType from the caller.
	 */
	public static class ArchiveInfo {
		private String fullPath;
		private String name;
		private Long   totalBytes;
		private Integer  numberOfItems;
		private String format;
		private Boolean singleFolder;
		private String rootFolder;
		private Integer osType;
		public ArchiveInfo(String fullPath){
			this.fullPath = fullPath;
			File file = new File(fullPath);
			if (file.exists()){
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
		 * Cuts the stored value at the first separator and keeps the cut, so on Linux
		 * "docs/readme.txt" becomes "docs". rootFolder must be set before this is called.
		 */
		public String getRootFolder() {
			if (rootFolder.contains(File.separator)){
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
	 * 7-Zip calls getStream for each item and then setOperationResult. The fields carry the
	 * current item between those calls, and size totals the bytes written so far for that item.
	 */
	public static class MyExtractCallback implements IArchiveExtractCallback
	{
		private int size = 0;
		private int index;
		private boolean skipExtraction;
		private IInArchive inArchive;
		private FileOutputStream out;
		private String targetPath;
		private int osType;

		public MyExtractCallback(IInArchive inArchive, String targetPath, int osType){
			this.inArchive = inArchive;
			this.targetPath = targetPath;
			this.osType = osType;
		}
		
		public ISequentialOutStream getStream(int index,	ExtractAskMode extractAskMode) throws SevenZipException
		{
			this.index = index;
			String archive_path = inArchive.getStringProperty(index, PropID.PATH);
			// With osType 2 the path's characters are turned back into ISO-8859-1 bytes and
			// decoded as GBK; if that fails, the original path is kept.
			if (Constant.OS_TYPE_LINUX == osType){
				try {
					archive_path = new String(archive_path.getBytes("ISO-8859-1"),"GBK");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String filePath = targetPath + File.separator + archive_path;
			System.out.println("filePath: " + filePath);
			File file = new File(filePath);
			boolean inside;
			try {
				// An I/O error while resolving paths is treated as outside, so the entry is
				// rejected.
				inside = isInside(new File(targetPath), file);
			} catch (IOException e) {
				inside = false;
			}
			if (!inside) {
				// The exception goes back into extract, which ends the whole extraction rather
				// than just skipping this entry.
				throw new SevenZipException("[archive] entry outside target path: " + archive_path);
			}
			if (!file.exists() && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			
			// Folders, and any mode other than EXTRACT, get a null stream and no file is written;
			// skipExtraction makes setOperationResult ignore folder items.
			skipExtraction = (Boolean) inArchive.getProperty(index, PropID.IS_FOLDER);
			if (skipExtraction || extractAskMode != ExtractAskMode.EXTRACT)
				return null;
			
			final long fileSize = (Long) inArchive.getProperty(index, PropID.SIZE);
			FileOutputStream fos = null;
			try {
				// Append mode adds the bytes to the end of any file already at this path.
				fos = new FileOutputStream(file, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				System.out.println("[archive] Error occurs: " + e);
				throw new SevenZipException("[archive] cannot open output file: " + filePath, e);
			}
			final FileOutputStream finalFos = fos;
			this.out = fos;
			return new ISequentialOutStream() {
				public int write(byte[] data) throws SevenZipException {
					try {
						finalFos.write(data);
						// The stream is closed once the running total equals the entry's SIZE
						// property. A write error is logged and thrown, which ends the
						// extraction as failed.
						size += data.length;
						if (size == fileSize)
						{
							finalFos.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						System.out.println("[archive] write error: " + e);
						throw new SevenZipException("[archive] write error", e);
					}
					return data.length;
				}
			};
		}

		/**
		 * Canonical paths resolve ".." and links before comparing. Adding the separator stops a
		 * sibling from matching: with base /t/out, the path /t/outer/a does not start with
		 * "/t/out/", so it is rejected.
		 */
		private static boolean isInside(File base, File file) throws IOException {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		}

		public void prepareOperation(ExtractAskMode extractAskMode) throws SevenZipException {
		}

		public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {
			if (skipExtraction)
				return;
			
			// size is reset after every result, so the next item counts from zero, and the item's
			// stream is closed, also when nothing was written to it.
			size = 0;
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					throw new SevenZipException("[archive] close error", e);
				}
				out = null;
			}
			if (extractOperationResult != ExtractOperationResult.OK) {
				System.out.println("[archive] Extraction error");
			}
		}

		public void setCompleted(long completeValue) throws SevenZipException {

		}

		public void setTotal(long total) throws SevenZipException {
		    System.out.println("[archive] total bytes is: " + total);
		}
		
	}

	/**
	 * Collects the first path segment of each item and stops as soon as two different ones are
	 * seen. "a/1.txt" and "a/2.txt" give {a}, a single folder; "a/1.txt" and "b.txt" give two, so
	 * not single.
	 */
	private static void parseArchive(IInArchive inArchive, ArchiveInfo archiveInfo) throws SevenZipException {
		boolean singleFolder = true;
		HashSet<String> set = new HashSet<String>();
		int numOfItems = inArchive.getNumberOfItems();
		String format = inArchive.getArchiveFormat().getMethodName();
		archiveInfo.setNumberOfItems(numOfItems);
		archiveInfo.setFormat(format);
		// After the loop, path holds the last item it read. In the single-folder case that full
		// path is stored, and getRootFolder later cuts it to its top segment.
		String path = (String)inArchive.getProperty(0, PropID.PATH);
		for (int i = 0; i < numOfItems; i++) {
			path = (String)inArchive.getProperty(i, PropID.PATH);
			if (path.contains(File.separator)){
				// quoteReplacement escapes a backslash separator so split treats it as a literal;
				// a limit of 2 keeps everything after the first separator in one piece.
				String[] paths = path.split(Matcher.quoteReplacement(File.separator), 2);
				set.add(paths[0]);
			}
			else {
				set.add(path);
			}
			if(set.size() >= 2) {
				singleFolder = false;
				break;
			}
		}

		// getOsType is unboxed here, so osType must be set before parseArchive is called.
		if (Constant.OS_TYPE_LINUX == archiveInfo.getOsType()){
			try {
				path = new String(path.getBytes("ISO-8859-1"),"GBK");
			} catch (Exception e) {
			}
		}

		if (singleFolder){
			archiveInfo.setSingleFolder(true);
			archiveInfo.setRootFolder(path);
		}
		else {
			archiveInfo.setSingleFolder(false);
			String fileName = archiveInfo.getName();
			// Only the last extension is removed: "a.tar.gz" becomes "a.tar".
			if (fileName.contains(".")){
				String extension = fileName.substring(fileName.lastIndexOf("."));
				fileName = fileName.substring(0, fileName.length() - extension.length());
			}
			archiveInfo.setRootFolder(fileName);
		}

		System.out.printf("[archive] singleFolder: %s, unzipFolder: %s\n", archiveInfo.getSingleFolder(), archiveInfo.getRootFolder());
	}

	public static void main(String[] args)
	{
		System.out.println( "Hello, World!" );

		String archivePath = "/home/appuser/test/test中文.zip";// test 中文
		String targetPath = "/home/appuser/test/";
		File archiveFile = new File(archivePath);
		if (!archiveFile.exists()){
			System.out.println("[archive] archivePath not exists");
			return;
		}
		File targetFile = new File(targetPath);
		if (!targetFile.exists()){
			if (!targetFile.mkdirs()){
				System.out.println("[archive] mkdirs targetPath error");
				return;
			}
		}
		else if (!targetFile.isDirectory()){
			System.out.println("[archive] targetPath is not directory");
			return;
		}
		String unzipFolderPath = null;
		ArchiveInfo archiveInfo = new ArchiveInfo(archivePath);
		archiveInfo.setOsType(Constant.OS_TYPE_LINUX);
		RandomAccessFile randomAccessFile = null;
		IInArchive inArchive = null;
		try {
			randomAccessFile = new RandomAccessFile(archivePath,"r");
			// A null format lets 7-Zip detect the archive type from the stream.
			inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile));
			parseArchive(inArchive, archiveInfo);
			
			int unzipType = 2;
			// In both branches below, the suffixed name becomes a new folder. For a single-folder
			// archive with top folder "a", the item "a/1.txt" lands in target/a_<time>/a/1.txt,
			// because entry paths keep their own top folder.
			if (unzipType == 2)
				archiveInfo.setRootFolder(archiveInfo.getRootFolder() + "_" + Utility.getCurrentTimeString());

			if (archiveInfo.getSingleFolder()){
				unzipFolderPath = targetPath + File.separator + archiveInfo.getRootFolder();
				targetPath = unzipType == 2 ? unzipFolderPath : targetPath;
			}
			else {
				targetPath = targetPath + File.separator + archiveInfo.getRootFolder();
				unzipFolderPath = targetPath;
			}

			System.out.printf("[archive] unzipFolderPath: %s, targetPath: %s\n", unzipFolderPath, targetPath);

			// Lists every index from 0 to n-1 so all items are extracted; false turns test mode
			// off, so data is actually written.
			int[] indices = new int[archiveInfo.getNumberOfItems()];
			for (int i = 0; i < indices.length; i++) {
				indices[i] = i;
			}

			inArchive.extract(indices, false, new MyExtractCallback(inArchive, targetPath, Constant.OS_TYPE_LINUX));
		} catch (Exception e) {
			System.out.println("[archive] Error occurs: " + e);
		} finally {
			if (inArchive != null) {
				try {
					inArchive.close();
				} catch (SevenZipException e) {
					System.out.println("[archive] Error closing archive: " + e);
				}
			}
			if (randomAccessFile != null) {
				try {
					randomAccessFile.close();
				} catch (IOException e) {
					System.out.println("[archive] Error closing file: " + e);
				}
			}
			
		}
		
	}
	
}
