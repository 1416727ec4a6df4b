/*
 * Static helpers for hashing, Windows path lookup, file copying and appending, image-to-Base64
 * conversion and date strings, each called on its own with no shared state but the logger. Most of
 * them catch their own exceptions and report failure through the return value instead: an empty
 * string, null or a numeric code.
 */
package com.selrelia.utils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utility {
	private static final Logger logger = LoggerFactory.getLogger(Utility.class);

	/**
	 * Hashes the UTF-8 bytes and renders each digest byte as two lowercase hex digits, so a
	 * success gives 32 characters. A null str throws inside the try, so it returns "" like any
	 * other failure.
	 */
	public static String md5Hex(String str) {
		String md5 = ""; // 输出md5密文
		try {
			// 获取1个消息摘要md官例
			MessageDigest md = MessageDigest.getInstance("MD5");
			// 输入需要加密的字符串
			md.update(str.getBytes(StandardCharsets.UTF_8));
			// 消息摘要
			byte[] hashBytes = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : hashBytes) {
				sb.append(String.format("%02x", b));
			}
			md5 = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return md5;
	}

	public static String GetProgramFilesFor32() {
		// os.arch describes the running JVM, not Windows itself, so a 32-bit JVM takes the else
		// branch even on 64-bit Windows.
		if (System.getProperty("os.arch").contains("64")) { // 64位系统才是PF 32
			return System.getenv("ProgramFiles") + " (x86)";
		} else { // 32位系统PF就是PF 32
			return System.getenv("ProgramFiles");
		}
	}

	public static String getUserHome() {
		return System.getProperty("user.home");
	}

	/**
	 * Returns 0 on success, 2 if the source is missing, 3 if an existing destination can't be
	 * deleted, 4 if one transfer moved fewer bytes than the source size, and 5 on an IOException
	 * while copying.
	 */
	public static int copyFile(String srcPath, String dstPath) {
		int res = 1;
		File srcFile = new File(srcPath);
		File dstFile = new File(dstPath);
		if (!srcFile.exists()) {
			return 2;
		}

		if (dstFile.exists()) {
			if (!dstFile.delete()) {
				return 3;
			}
		}

		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = new FileInputStream(srcPath).getChannel();
			outputChannel = new FileOutputStream(dstPath).getChannel();
			long newsize = outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
			if (newsize == inputChannel.size()) {
				res = 0;
			} else {
				res = 4;
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = 5;
		} finally {
			try {
				if (inputChannel != null) {
					inputChannel.close();
				}
				if (outputChannel != null) {
					outputChannel.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failure while closing overwrites the earlier code, so even a completed copy
				// can return 6.
				res = 6;
			}
		}
		return res;
	}

	/**
	 * Everything from the last dot on is replaced, so ext must carry its own dot: ("a.txt",
	 * ".png") gives "a.png", while ("a.txt", "png") gives "apng". With no dot, or a null or empty
	 * name, the result is null.
	 */
	public static String replaceExt(String filename, String ext) {
		String newFileName = null;
		if (filename != null && filename.length() > 0) {
			int dot = filename.lastIndexOf('.');
			if ((dot > -1) && (dot < (filename.length()))) {
				newFileName = filename.substring(0, dot) + ext;
			}
		}
		return newFileName;
	}

	public static String convertFileToBase64(String pngFilePath) {
		String iconBuffer = "";
		if (new File(pngFilePath).exists()) {
			try {
				// The image is decoded and then encoded again as PNG, so the Base64 text is PNG
				// data whatever the source format was. An unreadable format makes read return null
				// and the write throw, and that exception is caught, so "" is returned.
				BufferedImage bufferedImage = ImageIO.read(new File(pngFilePath));

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(bufferedImage, "png", baos);
				byte[] imageBytes = baos.toByteArray();
				iconBuffer = Base64.encodeBase64String(imageBytes);
				logger.info("iconBuffer: {}", iconBuffer);
				baos.close();
			} catch (Exception e) {
				logger.warn("{}", e.getMessage());
			}
		} else {
			logger.warn("{} not exists", pngFilePath);
		}
		return iconBuffer;
	}

	public static String getInstallDate(Date createDate) {
		// A plain Date's toString matches none of the branches below, so it ends in the final else
		// that formats createDate directly. A dash-separated toString, such as a java.sql.Date's,
		// takes the first branch. A null createDate throws here.
		String installDate = createDate.toString();
		logger.info("createDate->{}, installDate->{}", createDate, installDate);
		if (StringUtils.isNotBlank(installDate)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			SimpleDateFormat dashFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat compactFormat = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat chineseFormat = new SimpleDateFormat("yyyy年MM月dd日");
			if (installDate.indexOf('-') != -1) {
				try {
					Date date = dashFormat.parse(installDate);
					installDate = sdf.format(date);
				} catch (ParseException e) {
					logger.error("parse error {}", e.getMessage());
				}
			} else if (installDate.length() == 8) {
				try {
					Date date = compactFormat.parse(installDate);
					installDate = sdf.format(date);
				} catch (ParseException e) {
					logger.error("parse error {}", e.getMessage());
				}
			} else if (installDate.indexOf("年") != -1) {
				try {
					Date date = chineseFormat.parse(installDate);
					installDate = sdf.format(date);
				} catch (ParseException e) {
					logger.error("parse error {}", e.getMessage());
				}
			} else {
				installDate = sdf.format(createDate);
			}
		}
		return installDate;
	}
	
	public static String getDirCreationTime(String dirPath) {
		String installDate = "";
		logger.debug("dirPath->{}", dirPath);
		if (StringUtils.isNotBlank(dirPath)) {			  
			try {
				Path directory = Paths.get(dirPath);
				// Creation time comes from the file system, which may not record it; on failure or
				// a blank path the result is "".
				BasicFileAttributes attributes = Files.readAttributes(directory, BasicFileAttributes.class);
				FileTime creationTime = attributes.creationTime();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				installDate = format.format(creationTime.toMillis());
				logger.debug("dirPath->{} installDate->{}", dirPath, installDate);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return installDate;
	}
	
	public static String getCurrentTimeString() {
	         Calendar cal = Calendar.getInstance() ;
	         String timeStr = "" ;
	         timeStr += cal.get(Calendar.YEAR) ;
	         // Calendar.MONTH counts from zero, so the index is padded while below 9: index 2
	         // becomes "03" and index 10 becomes "11". The result is yyyyMMddHHmmss, 14 characters
	         // for a four-digit year.
	         if (cal.get(Calendar.MONTH) < 9) {
			timeStr = timeStr + "0" + (cal.get(Calendar.MONTH) + 1);
	         } else {
			timeStr = timeStr + (cal.get(Calendar.MONTH) + 1) ;
	         }
	         if (cal.get(Calendar.DATE) < 10) {
			timeStr = timeStr + "0" + cal.get(Calendar.DATE);
	         } else {
			timeStr += cal.get(Calendar.DATE);
	         }
	         if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
			timeStr = timeStr + "0" + cal.get(Calendar.HOUR_OF_DAY);
	         } else {
			timeStr += cal.get(Calendar.HOUR_OF_DAY) ;
	         }
	         if (cal.get(Calendar.MINUTE) < 10) {
			timeStr = timeStr + "0" + cal.get(Calendar.MINUTE);
	         } else {
			timeStr += cal.get(Calendar.MINUTE) ;
	         }
	         if (cal.get(Calendar.SECOND) < 10) {
			timeStr = timeStr + "0" + cal.get(Calendar.SECOND);
	         } else {
			timeStr += cal.get(Calendar.SECOND) ;
	         }
		return timeStr;
	}
	
	/**
	 * Reads the stream's lines into buffer on a thread of its own, which is started and returned,
	 * so a command's error output is read beside its standard output and its pipe cannot fill.
	 */
	public static Thread readLinesInBackground(InputStream in, Charset charset, StringBuffer buffer) {
		Thread reader = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(in, charset))) {
				String line = null;
				while ((line = br.readLine()) != null) {
					buffer.append(line).append(System.getProperty("line.separator"));
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		});
		reader.start();
		return reader;
	}

	public static void Append2File(String filePath, String content) {
	     try {
	    	    // FileWriter(filePath, true)，当为true是为追加方式写文件，false则是覆盖方式写文件
	    	    try (FileWriter fw = new FileWriter(filePath, true)) {
	    	        fw.write(content);
	    	    }
	   } catch (IOException e) {
		    e.printStackTrace();
	    }
	}
}
