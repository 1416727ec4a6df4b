/*
 * Fetches a URL into a local file in three independent ways that share only the logger. download
 * runs an Apache HttpClient GET with a 30-second socket timeout and leaves the status check and
 * the copy to FileDownloadResponseHandler. downloadDetailedly copies the body itself in 1 MiB
 * chunks and returns the status code. downloadResume makes sure the target exists, then writeFile
 * appends the stream from getInputStream, which is a ranged HttpURLConnection request starting at
 * the file's current length.
 */
package com.selrelia.utils;

import com.selrelia.service.NetworkService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Downloader {

    private static final Logger logger = LoggerFactory.getLogger(Downloader.class);
    /**
     * Returns dstFile once the handler has written the body, or null on any failure, including the
     * HttpResponseException thrown for a non-success status; the failure is only logged.
     */
    public File download(URL url, File dstFile){

        try (CloseableHttpClient httpclient = NetworkService.getTimeOutNoSslHttpClient()) {
            HttpGet get = new HttpGet(url.toURI());
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(30 * 1000).build();
            get.setConfig(requestConfig);
            return httpclient.execute(get, new FileDownloadResponseHandler(dstFile));
        } catch (Exception ex) {
            logger.info("{}", ex);
        } 
        return null;
    }

    public int downloadDetailedly(URL url, File dstFile){

        try (CloseableHttpClient httpclient = NetworkService.getTimeOutNoSslHttpClient()) {
            HttpGet get = new HttpGet(url.toURI());
            HttpResponse httpResponse = httpclient.execute(get);
            HttpEntity entity = httpResponse.getEntity();
            InputStream in = entity.getContent();
            long length = entity.getContentLength();
            String statusLine = httpResponse.getStatusLine().toString();
            // The code is cut from the status line text: "HTTP/1.1 404 Not Found" splits on spaces
            // into HTTP/1.1, 404, Not, Found, and index 1 parses to 404.
            int statusCode = Integer.parseInt(statusLine.split(" ")[1]);
            logger.info("download response statusLine: {}", statusLine);
            // Only a declared length of zero skips the copy; an unknown length (-1) still streams
            // the body, and the status code is returned either way.
            if (length == 0) {
                logger.warn("下载文件不存在！");
            } else {
                try (OutputStream out = new FileOutputStream(dstFile)) {
                    byte[] data = new byte[1024 * 1024];
                    int bytesRead = 0;
                    while ((bytesRead = in.read(data)) != -1) {
                        out.write(data, 0, bytesRead);
                    }
                }
                in.close();
            }
            logger.info("downloadFile: {}, size: {}", dstFile.getAbsoluteFile(), dstFile.length());
            return statusCode;
        } catch (Exception ex) {
            logger.warn(ex.toString());
        }
        return -1;
    }

    /**
     * Creating an empty file first makes its length 0, so writeFile then asks for the whole file;
     * a file already present resumes from its size.
     */
    public void downloadResume(String url, File targetFile) throws IOException {
        if (!targetFile.exists()) {
            try {
                targetFile.createNewFile();
            } catch (Exception ex) {
                logger.error("{}", ex);
            }
        }
        writeFile(url, targetFile);
    }

    private void writeFile(String url, File targetFile) throws IOException {
        byte[] buffer = new byte[1024 * 1024];
        int byteCount = 0;
        int startPos = 0;

        // Append mode puts the new bytes after those already on disk, matching the range start
        // taken from targetFile.length(); startPos is the offset into buffer and stays 0.
        try (FileOutputStream fos = new FileOutputStream(targetFile, true)) {
            try (InputStream inputStream = getInputStream(url, targetFile.length())) {
                // A null stream means the file is already complete; try-with-resources skips
                // closing a null resource.
                if (inputStream != null) {
                    while ((byteCount = inputStream.read(buffer)) != -1) {
                        fos.write(buffer, startPos, byteCount);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("{}", ex);
            throw ex;
        }
    }

    /**
     * The first connection is used only to learn the full length: with 5000 bytes on disk and a
     * length of 5000 there is nothing to fetch and null is returned, while an unknown length (-1)
     * skips this check.
     */
    private InputStream getInputStream(String url, long startPosition) throws IOException {
        InputStream inputStream = null;
        HttpURLConnection conn = null;
        try {
            URL fileUrl = new URL(url);
            conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setConnectTimeout(10 * 1000);
            long contentLength = conn.getContentLengthLong();
            if (contentLength >= 0 && startPosition >= contentLength) {
                return null;
            }
            conn.disconnect();

            // Reopen and request only the remaining bytes
            conn = (HttpURLConnection) fileUrl.openConnection();
            conn.setConnectTimeout(10 * 1000);
            // With 5000 bytes on disk this asks for bytes=5000-, and a server that honours it
            // answers 206 with only the rest.
            conn.setRequestProperty("RANGE", "bytes=" + startPosition + "-");
            contentLength = conn.getContentLengthLong();
            System.out.println(contentLength);
            inputStream = conn.getInputStream();
            // A server that ignores the range sends the whole file: skip the bytes already written
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream.skipNBytes(startPosition);
            }

        } catch (Exception ex) {
            logger.error("{}", ex);
            throw ex;
        }
        return inputStream;
    }

    /**
     * Rejects any status of 300 or above with HttpResponseException, otherwise copies the entity
     * stream into target through commons-io and returns target.
     */
    static class FileDownloadResponseHandler implements ResponseHandler<File> {

        private final File target;

        public FileDownloadResponseHandler(File target) {
            this.target = target;
        }

        @Override
        public File handleResponse(HttpResponse response) throws IOException {
            if (response.getStatusLine().getStatusCode() >= 300) {
                throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
            }
            // Stream content directly to file
            InputStream source = response.getEntity().getContent();
            FileUtils.copyInputStreamToFile(source, this.target);
            return this.target;
        }
    }

}
