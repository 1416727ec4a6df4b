/*
 * Wraps HTTP calls to a patch server, file downloads and a local port check. getApiResult reads
 * the patch host from MetaDataService and sends the request through doGet or doPost. Each of those
 * retries transport failures up to five times with a fixed sleep. getApiResult then unwraps the
 * ComResponse envelope's data into the caller's class, waiting a random delay and resending when
 * the server answers with the retry code. downloadFile chooses a resumable or a direct download by
 * the reported size. Every HTTP client comes from getTimeOutNoSslHttpClient.
 */
package com.selrelia.service;

import com.alibaba.fastjson.JSONObject;
import com.selrelia.model.ComResponse;
import com.selrelia.model.DesktopUuid;
import com.selrelia.utils.Constant;
import com.selrelia.utils.Downloader;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;


import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络访问相关的方法
 */

public class NetworkService {
	private static final Logger logger = LoggerFactory.getLogger(NetworkService.class);

	/**
	 * Returns null instead of throwing on every failure: missing metadata or host, an empty host,
	 * no response, an unlisted code, null or empty-object data, or a parse error. A method of 1
	 * selects GET and 2 selects POST; any other value leaves comres null, so the first round
	 * breaks and null is returned.
	 */
	public static <T> T getApiResult(JSONObject param, String api, Class<T> c, int method) {
		ComResponse comres = null;

		DesktopUuid desktopUuid = MetaDataService.getMetaData();
		if (desktopUuid == null || desktopUuid.getPatchHost() == null) {
			logger.info("invalid meta data");
			return null;
		}
		String patchHost = desktopUuid.getPatchHost();
		logger.info("{}", patchHost);
		// Up to five rounds, and only the retry code or an empty serialized data string leads to
		// another round. Each doGet or doPost call makes up to five transport attempts itself, so
		// one call here can reach 25 HTTP attempts.
		for (int i = 0; i < Constant.TIMES_RETRY; i++) {
			if (patchHost.equals("")) {
				logger.error("domain url is empty");
				return null;
			} else {
				if (method == Constant.HTTP_METHOD_GET) {
					comres = doGet(param, patchHost, api);
				} else if (method == Constant.HTTP_METHOD_POST) {
					comres = doPost(param, patchHost, api);
				}
			}
			// Null means doGet/doPost got no usable body after all attempts; a missing code cannot
			// be classified, so both cases end the loop and return null.
			if (comres == null || comres.getCode() == null)
				break;

			// Success, over-download and system-busy are handled alike: each returns the data
			// payload as the result.
			if (comres.getCode().intValue() == Constant.RESPONSE_CODE_SUCCESS ||
					comres.getCode().intValue() == Constant.RESPONSE_CODE_OVERDOWNLOAD ||
					comres.getCode().intValue() == Constant.RESPONSE_CODE_SYSTEM_BUSY) {
				try {
					if (comres.getData() == null)
						return null;
					// The generic parsed data is written back to JSON text and parsed again into
					// c, e.g. data {"id":3} becomes the text {"id":3} and then an instance of c
					// with id 3.
					String dataStr = JSONObject.toJSONString(comres.getData());
					if (dataStr.equals("{}"))
						return null;
					if (dataStr.isEmpty())
						continue;
					return JSONObject.parseObject(dataStr, c);
				} catch (Exception ex) {
					logger.error("{}", ex);
					return null;
				}
			} else if (comres.getCode().intValue() == Constant.RESPONSE_CODE_RETRY) {// 需要重发
				logger.info("server require wait and retry");
				// Math.random() is in [0, 1), so the delay falls in [0, 300000) ms, up to five
				// minutes before the next round.
				int delay = (int)(Math.random() * 1000 * 60 * 5); // 随机延时
				try {
					Thread.sleep(delay);
				} catch (Exception ex) {
					logger.error("{}", ex);
					return null;
				}
			} else {
				logger.error("api return error code->{} msg->{}", comres.getCode(), comres.getMsg());
				return null;
			}
		}
		return null;
	}

	/**
	 * Joins domainUrl and api by plain concatenation, copies every param entry into the query
	 * string and parses the trimmed UTF-8 body as a ComResponse. Any exception, such as a timeout,
	 * a bad URI or a parse error, is logged, followed by a sleep of TIME_DELAY_SECOND seconds and
	 * another try, up to five times. The first attempt that completes breaks out, so the result is
	 * null only if every attempt throws or the body parses to null.
	 */
	public static ComResponse doGet(JSONObject param, String domainUrl, String api) {
		ComResponse comres = null;
		for (int i = 0; i < Constant.TIMES_RETRY; i++) {
			// 带超时设置的客户端
			try (CloseableHttpClient httpclient = getTimeOutNoSslHttpClient()) {
				String url = domainUrl + api;
				logger.info("url->{}", url);
				logger.info("param->{}", JSONObject.toJSONString(param));

				HttpGet httpGet = new HttpGet(url);
				URIBuilder builder = new URIBuilder(url);
				// setParameter replaces a same-named parameter already present in the URL, so a
				// key found both in api and in param keeps the param value.
				for (String key : param.keySet()) {
					builder.setParameter(key, param.getString(key));
				}
				httpGet.setURI(builder.build());
				CloseableHttpResponse response = httpclient.execute(httpGet);
				if (response != null) {
					HttpEntity entity = response.getEntity();
					String responseStr = EntityUtils.toString(entity, "UTF-8").trim();
					comres = JSONObject.parseObject(responseStr, ComResponse.class);
				}
				// release resources
				response.close();
				break;
			} catch (Exception ex) {
				logger.error("{}", ex);
				try {
					logger.error("network error, wait and try again...");
					Thread.sleep(1000 * Constant.TIME_DELAY_SECOND);
				} catch (Exception ex1) {
					logger.error("{}", ex1);
				}
			}
		}
		return comres;
	}

	/**
	 * Same retry scheme as doGet, but param is sent as a UTF-8 JSON request body, and the raw
	 * response text is logged before parsing.
	 */
	public static ComResponse doPost(JSONObject param, String domainUrl, String api) {
		ComResponse comres = null;

		for (int i = 0; i < Constant.TIMES_RETRY; i++) {
			try (CloseableHttpClient httpclient = getTimeOutNoSslHttpClient()) {
				String url = domainUrl + api;
				logger.info("json: {}", param.toJSONString());
				logger.info("url: {}", url);
				HttpPost httpPost = new HttpPost(url);
				StringEntity stringEntity = new StringEntity(param.toJSONString(), "UTF-8");
				stringEntity.setContentEncoding("UTF-8");
				stringEntity.setContentType("application/json");
				httpPost.setEntity(stringEntity);
				CloseableHttpResponse response = httpclient.execute(httpPost);
				if (response != null) {
					HttpEntity entity = response.getEntity();
					String responseStr = EntityUtils.toString(entity, "UTF-8").trim();
					logger.info("httpResponse: {}", responseStr);
					comres = JSONObject.parseObject(responseStr, ComResponse.class);
				}

				// release resources
				response.close();
				break;
			} catch (Exception ex) {
				logger.error("{}", ex);
				try {
					logger.error("network error, wait and try again...");
					Thread.sleep(1000 * Constant.TIME_DELAY_SECOND);
				} catch (Exception ex1) {
					logger.error("{}", ex1);
				}
			}
		}

		return comres;
	}
	
	
	/**
	 * Makes a single attempt with a complete URL and a body that is already serialized. An
	 * IOException is printed and null returned, while other exceptions, such as a JSON parse
	 * error, reach the caller.
	 */
	public static ComResponse postMethod(String jsonBody, String url) {
		ComResponse comResponse = null;
		CloseableHttpClient httpclient = getTimeOutNoSslHttpClient();

        HttpPost httpPost = new HttpPost(url);
        StringEntity stringEntity = new StringEntity(jsonBody, "UTF-8");
        stringEntity.setContentEncoding("UTF-8");
        stringEntity.setContentType("application/json");// 发送json数据需要设置contentType
        httpPost.setEntity(stringEntity);
		CloseableHttpResponse response = null;
        try (httpclient) {
			response = httpclient.execute(httpPost);

	        if (response != null) {
	            HttpEntity entity = response.getEntity();
	            String responseStr = EntityUtils.toString(entity, "UTF-8").trim();
	            logger.info("response is {}", responseStr);
				comResponse = JSONObject.parseObject(responseStr, ComResponse.class);
	        } else {
				logger.error("response is null");
			}
	        // release resources
	        response.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        return comResponse;
	}
	/**
	 * The connection opened here only reads Content-Length; Downloader then fetches the file
	 * itself into downloadDirPath/fileName. Returns that file on success, or null when a direct
	 * download fails, once three attempts have failed or retrying stops early.
	 */
	public static File downloadFile(String downloadUrl, String fileName, String downloadDirPath) {

		
		File tempDownloadFile = null;
		HttpURLConnection conn = null;
		
		// 将HTML转义的&amp;还原为&
		downloadUrl = downloadUrl.replace("&amp;", "&");
		logger.info("downloadUrl->{}",downloadUrl);
		
		for(int i=0;i<Constant.TIMES_DOWNLOAD_RETRY;i++) {
			try {
				Downloader downloader = new Downloader();
				URL rightUrl = new URL(downloadUrl);
				
				  conn = (HttpURLConnection)rightUrl.openConnection();
				  
				  conn.setConnectTimeout(10000);
				  final long contentLength = conn.getContentLengthLong();
				  conn.disconnect();
				  // The limit is 512 × 1048576 = 536870912 bytes. getContentLengthLong returns -1
				  // when the length is unknown, which takes the direct branch.
				  if (contentLength > Constant.DOWN_RESUME_THRESHOLD) {
					logger.info("download resume");
					tempDownloadFile = new File(new File(downloadDirPath), fileName);
					downloader.downloadResume(downloadUrl, tempDownloadFile);
				  }
				  else {
					  logger.info("download direct");
					  tempDownloadFile = new File(new File(downloadDirPath), fileName);
					  tempDownloadFile = downloader.download(rightUrl, tempDownloadFile);
				  }
				  break;
			} catch (IOException ex) {
				logger.error("{}", ex);
				// 下载失败，不返回未完成的文件
				tempDownloadFile = null;
				
				// Free space is read from the root of downloadDirPath's file system in whole MiB.
				// If it cannot be read, or is under 1 MiB (integer division gives 0), retrying
				// stops at once.
				long usableMB = 0;
				try {
					Path root = Paths.get(downloadDirPath).getRoot();
					usableMB = Files.getFileStore(root).getUsableSpace() / 1048576;
				} catch(Exception ex1) {
					logger.error("{}", ex1);
					break;
				}
				if (usableMB <= 0) {
					logger.error("no enough space");
					break;
				}
				
				try {
					logger.error("network error when downloading, wait and try again...");
					Thread.sleep(1000 * Constant.TIME_DELAY_SECOND);
				} catch (Exception ex1) {
					logger.error("{}", ex1);
				}
			} 
			catch(Exception ex) {
				logger.error("{}", ex);
				tempDownloadFile = null;
			}
		}
		if (tempDownloadFile != null) {
			logger.info("succ: {}", tempDownloadFile.getAbsolutePath());
		} else {
			logger.error("failed");
		}
		return tempDownloadFile;
	}
	
	/**
	 * 判断端口是否可用（TCP和UDP均未被占用）
	 * 
	 * @param port 端口号，范围1024-65535
	 * @return 可用返回true，否则返回false
	 */
	public static boolean available(int port) {
		// Ports outside 1024–65535 throw instead of returning false.
		if (port < Constant.MIN_PORT_NUMBER || port > Constant.MAX_PORT_NUMBER) {
			throw new IllegalArgumentException("Invalid start port: " + port);
		}
		ServerSocket ss = null;
		DatagramSocket ds = null;
		try {
			// TCP and then UDP are bound on the port; if either bind fails the port counts as
			// taken. The finally block closes both sockets, on the true path too, so the port is
			// free again when the caller uses it.
			ss = new ServerSocket(port);
			ss.setReuseAddress(true);
			ds = new DatagramSocket(port);
			ds.setReuseAddress(true);
			return true;
		} catch (IOException e) {
		} finally {
			if (ds != null) {
				ds.close();
			}
			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
					/* should not be thrown */
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds a new client on every call, with 3000 ms connect and socket timeouts; returns null
	 * only if building throws.
	 */
	public static CloseableHttpClient getTimeOutNoSslHttpClient(){
        try {
        	HttpClientBuilder httpClientBuilder = HttpClients.custom();
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(3000)//设置连接超时时间(单位：毫秒)
                    .setSocketTimeout(3000)//设置请求超时时间(单位：毫秒)
                    .build();
            httpClientBuilder.setDefaultRequestConfig(requestConfig);
            return httpClientBuilder.build();
        } catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }
}
