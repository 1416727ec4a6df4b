/*
 * Hex digests of strings and files (SHA-256 for request checksums and signs, md5 for downloaded
 * packages), and the check of a file against its expected digest.
 */
package com.selrelia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashCheck {
	private final static Logger logger = LoggerFactory.getLogger(HashCheck.class);

	public static String getStrHashSha256(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return toHex(digest.digest(str.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception ex) {
			logger.error("{}", ex);
			return "";
		}
	}

	public static String getFileChecksum(String algorithm, File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				digest.update(buf, 0, n);
			}
		}
		return toHex(digest.digest());
	}

	/**
	 * checkSumArr holds the expected digest at 0; the actual one is written at 1.
	 */
	public static boolean isEqual(String algorithm, File file, ArrayList<String> checkSumArr) throws Exception {
		String actual = getFileChecksum(algorithm, file);
		checkSumArr.set(1, actual);
		return checkSumArr.get(0) != null && checkSumArr.get(0).equalsIgnoreCase(actual);
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
