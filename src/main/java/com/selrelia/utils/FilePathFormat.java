/*
 * Decodes a URL-encoded path as UTF-8; "%20" and "+" both become spaces.
 */
package com.selrelia.utils;

import java.net.URLDecoder;

public class FilePathFormat {

    public static String getFilePath(String path) throws Exception {
        return URLDecoder.decode(path, "UTF-8");
    }
}
