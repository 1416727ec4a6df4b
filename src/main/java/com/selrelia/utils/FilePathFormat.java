package com.selrelia.utils;

import java.net.URLDecoder;

public class FilePathFormat {

    public static String getFilePath(String path) throws Exception {
        String fpath = path;
        fpath = URLDecoder.decode(path, "UTF-8");

        return fpath;
    }
}
