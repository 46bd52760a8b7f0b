/*
 * Static client for a remote file store reached over HTTP. Every public operation first posts the
 * account name and key to the verify endpoint and gets back a token. It then posts that token,
 * with the operation's own parameters, to the upload, delete or download endpoint on the same
 * domain. Verify, upload and delete replies are JSON objects carrying "status" and "message",
 * while a download streams raw bytes into a local file. The class keeps no state beyond the logger
 * and constants, and each request builds and closes its own HTTP client.
 */
package net.telvolin.cloud.storage.client;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.telvolin.cloud.storage.client.dto.StorageFileVO;
import net.telvolin.cloud.storage.constant.CloudStorageConstant;
import net.telvolin.cloud.storage.exception.CloudStorageException;
import net.telvolin.cloud.storage.security.CloudStorageAccessType;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.web.multipart.MultipartFile;

/**
 * 分布式文件存储客户端
 * 
 */
public class CloudStorageClient {
	/**
	 * Shared by all static methods. Failures in the private helpers are logged here and turned
	 * into null returns, so callers only see a generic message.
	 */
	private static Log	logger	= LogFactory.getLog(CloudStorageClient.class);

	private static final String	VERIFY_USER_URL								= "/verifyStorageUser.htm";
	private static final String	UPLOAD_FILE_URL								= "/uploadStorageFile.htm";
	private static final String	DELETE_FILE_URL								= "/deleteStorageFile.htm";
	private static final String	DOWNLOAD_FILE_URL							= "/downloadStorageFile.htm";
	/**
	 * Milliseconds, passed as the socket read timeout, so a download fails after 30 s without
	 * data; the JSON posts set no timeout.
	 */
	private static final int	DOWNLOAD_FILE_TIMEOUT						= 30000;
	private static final String	CHARSET_UTF8								= "UTF-8";

	/**
	 * 上传MultipartFile类型文件
	 * 
	 * @param uploadFile
	 *            上传的文件
	 * @param storageDomain
	 *            存储域名地址
	 * @param storageAccountName
	 *            存储账号名
	 * @param storageAccountKey
	 *            存储账号密钥
	 * @param cloudStorageAccessType
	 *            文件读取权限
	 * @return
	 * @throws CloudStorageException
	 */
	public static StorageFileVO uploadMultipartFile(MultipartFile uploadFile, final String storageDomain, final String storageAccountName,
			final String storageAccountKey, final CloudStorageAccessType cloudStorageAccessType) throws CloudStorageException {
		// Folder parts are stripped first, e.g. "C:\dir\Photo.JPG" gives "Photo.JPG", so only the
		// last name segment is searched for a dot.
		String fileName = FilenameUtils.getName(uploadFile.getOriginalFilename());
		int dotIndex = fileName.lastIndexOf(".");
		// The extension keeps its dot and is lower-cased, e.g. "Photo.JPG" gives ".jpg". A name
		// without a dot gives no extension. Folder parts are dropped first, so "a.b/c" gives no
		// extension and the temp file stays in the temp directory.
		String fileExt = dotIndex >= 0 ? fileName.substring(dotIndex, fileName.length()).toLowerCase() : "";
		// The original name is not reused: a random 32-character hex name plus the extension keeps
		// concurrent uploads from colliding in the shared temp directory.
		String tmpDir = System.getProperty("java.io.tmpdir");
		String tmpFilePath = tmpDir + File.separator + uuid() + fileExt;
		File tmpFile = new File(tmpFilePath);
		StorageFileVO vo;
		try {
			// Any failure here, such as an unwritable temp directory, becomes a
			// CloudStorageException before any network call is made.
			uploadFile.transferTo(tmpFile);
		} catch (Exception ex) {
			String msg = "存储临时文件发生异常:" + ex.getMessage();
			logger.error(msg, ex);
			throw new CloudStorageException("存储临时文件失败，请检查java.io.tmpdir变量是否设置");
		}

		// The finally block removes the temp copy whether the upload returns or throws, and
		// deleteQuietly ignores a file that is already gone.
		try {
			// 上传文件
			vo = uploadFile(tmpFile, storageDomain, storageAccountName, storageAccountKey, cloudStorageAccessType);
		} finally {
			FileUtils.deleteQuietly(tmpFile);
		}

		return vo;
	}

	/**
	 * 上传文件
	 * 
	 * @param file
	 *            上传的文件
	 * @param storageDomain
	 *            存储域名地址
	 * @param storageAccountName
	 *            存储账号名
	 * @param storageAccountKey
	 *            存储账号密钥
	 * @param cloudStorageAccessType
	 *            文件读取权限
	 * @return
	 * @throws CloudStorageException
	 */
	public static StorageFileVO uploadFile(File file, final String storageDomain, final String storageAccountName, final String storageAccountKey,
			final CloudStorageAccessType cloudStorageAccessType) throws CloudStorageException {
		// 校验用户身份,通过后返回上传Token
		String uploadToken = verifyStorageAccount(storageDomain, storageAccountName, storageAccountKey);
		// Null means the transport or JSON parsing failed, or the server refused the account; the
		// cause is in the log only.
		if (uploadToken == null) {
			throw new CloudStorageException("用户身份不合法");
		}
		logger.debug("身份校验通过，开始上传文件...");
		// 上传文件
		StorageFileVO vo = uploadFileToServer(storageDomain, uploadToken, file, cloudStorageAccessType);
		// Null here likewise covers network failure, unparseable JSON and a non-success status
		// from the server.
		if (vo == null) {
			throw new CloudStorageException("上传文件失败");
		}
		logger.debug("上传文件成功，返回的URL:" + vo.getUrl());
		return vo;
	}

	/**
	 * 删除文件
	 * 
	 * @param storageDomain
	 *            存储域名地址
	 * @param storageAccountName
	 *            存储账号名
	 * @param storageAccountKey
	 *            存储账号密钥
	 * @param url
	 *            文件的URL地址。例如: /2017/0606/users/6b004c7bf7614d0ab096e4af8b708a3f.jpg
	 */
	public static void deleteFile(final String storageDomain, final String storageAccountName, final String storageAccountKey, final String url)
			throws CloudStorageException {
		// 校验用户身份,通过后返回删除Token
		String deleteToken = verifyStorageAccount(storageDomain, storageAccountName, storageAccountKey);
		if (deleteToken == null) {
			throw new CloudStorageException("用户身份不合法");
		}
		logger.debug("身份校验通过，开始删除文件...");
		// The token from the verify call goes with the stored file's path, the form the server
		// returned it in from an upload.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put(CloudStorageConstant.STORAGE_FILE_URL_PARAM, url);
		paramMap.put(CloudStorageConstant.STORAGE_ACCESS_TOKEN_PARAM, deleteToken);
		String deleteFileUrl = storageDomain + DELETE_FILE_URL;
		// Null means the request or JSON parsing failed; a reply that parsed but reports failure
		// is handled below.
		JSONObject result = postData(deleteFileUrl, paramMap);
		if (result == null) {
			throw new CloudStorageException("删除文件失败");
		}
		// The reply must carry both "status" and "message" keys. Any status other than "success"
		// raises with the server's message.
		String status = result.get("status").toString();
		String msg = result.get("message").toString();
		if (!"success".equals(status)) {
			throw new CloudStorageException(msg);
		}
	}

	/**
	 * 下载文件到本地
	 * 
	 * @param storageDomain
	 *            存储域名地址
	 * @param storageAccountName
	 *            存储账号名
	 * @param storageAccountKey
	 *            存储账号密钥
	 * @param url
	 *            文件的URL地址。例如: /2017/0606/users/6b004c7bf7614d0ab096e4af8b708a3f.jpg
	 * @param destPath
	 *            下载文件存储到本地路径(包含文件名)
	 * @throws CloudStorageException
	 */
	public static void downloadFile(final String storageDomain, final String storageAccountName, final String storageAccountKey, final String url,
			final String destPath) throws CloudStorageException {
		// 校验用户身份,通过后返回下载Token
		String downloadFileToken = verifyStorageAccount(storageDomain, storageAccountName, storageAccountKey);
		if (downloadFileToken == null) {
			throw new CloudStorageException("用户身份不合法");
		}
		logger.debug("身份校验通过，开始下载文件...");
		// A failed download, or an error status from the server, raises CloudStorageException.
		String downloadUrl = storageDomain + DOWNLOAD_FILE_URL;
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put(CloudStorageConstant.STORAGE_FILE_URL_PARAM, url);
		paramMap.put(CloudStorageConstant.STORAGE_ACCESS_TOKEN_PARAM, downloadFileToken);
		// 下载文件到本地
		downloadFileFromServer(downloadUrl, paramMap, destPath);
	}

	/**
	 * 进行账号验证，成功返回文件操作用到的临时Token
	 * 
	 * @param storageDomain
	 *            存储域名地址
	 * @param storageAccountName
	 *            存储账号名
	 * @param storageAccountKey
	 *            存储账号密钥
	 * @return
	 */
	private static String verifyStorageAccount(final String storageDomain, final String storageAccountName, final String storageAccountKey) {
		// Verification is repeated on every public call, so each operation costs two HTTP round
		// trips.
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put(CloudStorageConstant.STORAGE_ACCOUNT_NAME_PARAM, storageAccountName);
		paramMap.put(CloudStorageConstant.STORAGE_ACCOUNT_KEY_PARAM, storageAccountKey);

		String verifyUserUrl = storageDomain + VERIFY_USER_URL;
		// The form fields are sent URL-encoded; a null result has already been logged inside
		// postData.
		JSONObject result = postData(verifyUserUrl, paramMap);
		if (result == null) {
			return null;
		}
		// On a non-success status the server's message is only logged and null is returned, so
		// callers cannot tell rejection from network failure.
		String status = result.get("status").toString();
		String msg = result.get("message").toString();
		if (!"success".equals(status)) {
			logger.error("验证用户信息不通过，服务器端返回消息：" + msg);
			return null;
		}
		// On success the reply must also carry a "token" key.
		return result.get("token").toString();
	}

	/**
	 * 上传文件到服务端
	 * 
	 * @param storageDomain
	 *            存储域名地址
	 * @param uploadToken
	 *            上传文件时使用的临时Token
	 * @param file
	 *            需要上传的文件
	 * @return
	 */
	private static StorageFileVO uploadFileToServer(final String storageDomain, final String uploadToken, final File file,
			final CloudStorageAccessType cloudStorageAccessType) {
		Map<String, String> otherParamMap = new HashMap<String, String>();
		otherParamMap.put(CloudStorageConstant.STORAGE_ACCESS_TOKEN_PARAM, uploadToken);
		// The access type travels as its toString() text, so its string form is what the server
		// receives.
		otherParamMap.put(CloudStorageConstant.STORAGE_UPLOAD_ACCESS_TYPE_PARAM, cloudStorageAccessType.toString());
		String uploadFileUrl = storageDomain + UPLOAD_FILE_URL;
		// The file goes under the part name from CloudStorageConstant and the token and access
		// type as extra text parts.
		JSONObject result = postFile(uploadFileUrl, file, CloudStorageConstant.STORAGE_UPLOAD_FILE_PARAM, otherParamMap);
		if (result == null) {
			return null;
		}
		String status = result.get("status").toString();
		String msg = result.get("message").toString();
		if (!"success".equals(status)) {
			logger.debug("上传文件失败，服务器端返回消息：" + msg);
			return null;
		}
		// A successful upload reply must carry "fileName" and "url"; these are the only values
		// copied into the returned object.
		String fileName = result.get("fileName").toString();
		String url = result.get("url").toString();
		StorageFileVO vo = new StorageFileVO();
		vo.setFileName(fileName);
		vo.setUrl(url);
		return vo;
	}

	/**
	 * 向服务端提交数据
	 * 
	 * @param url
	 *            存储服务的接口Url地址.
	 * @param paramMap
	 *            请求参数集合
	 * @return
	 */
	private static JSONObject postData(final String url, Map<String, String> paramMap) {
		// A new client per call: it is closed in the finally block together with the response, so
		// no connections are reused between calls.
		CloseableHttpClient httpClient = HttpClients.createDefault();
		CloseableHttpResponse response = null;
		String result = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
			if (paramMap != null) {
				for (Map.Entry<String, String> item : paramMap.entrySet()) {
					nvps.add(new BasicNameValuePair(item.getKey(), item.getValue()));
				}
			}
			// Parameter values are percent-encoded as UTF-8; a null paramMap sends an empty form.
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
			response = httpClient.execute(httpPost);
			// The whole body is read into a string while the response is still open, so parsing
			// below can safely run after the close.
			result = EntityUtils.toString(response.getEntity(), Charset.forName(CHARSET_UTF8));
			logger.debug("接收到的POST响应内容：" + result);
		} catch (Exception ex) {
			String msg = "POST请求发送失败:" + ex.getMessage();
			logger.error(msg, ex);
			// Returning here still runs the finally block, so the client is closed on every path.
			return null;
		} finally {
			// Errors while closing are dropped so they cannot replace the result or the exception
			// already being handled.
			try {
				if (response != null) {
					response.close();
				}
				httpClient.close();
			} catch (Exception ex) {

			}
		}
		// A reply that is valid JSON but not an object fails the cast, e.g. "[1]" gives a
		// JSONArray, and this also returns null.
		try {
			JSONParser parser = new JSONParser();
			return (JSONObject) parser.parse(result);
		} catch (Exception ex) {
			String msg = "解析JSON数据发生异常：" + ex.getMessage();
			logger.error(msg, ex);
			return null;
		}

	}

	/**
	 * 向服务端提交文件
	 * 
	 * @param url
	 *            存储服务的接口Url地址.
	 * @param file
	 *            提交的文件
	 * @param fileParam
	 *            文件参数名
	 * @param otherParamMap
	 *            其他请求参数集合
	 * @return
	 */
	private static JSONObject postFile(final String url, final File file, final String fileParam, final Map<String, String> otherParamMap) {
		// Same shape as postData, but the body is multipart and a blank reply is treated as
		// failure before parsing.
		CloseableHttpClient httpClient = HttpClients.createDefault();
		CloseableHttpResponse response = null;
		String result = null;
		try {
			HttpPost httpPost = new HttpPost(url);

			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// Browser-compatible mode writes part headers the way web forms do, and the charset is
			// applied to header values such as the file name.
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.setCharset(Charset.forName(CHARSET_UTF8));
			// FileBody sends the local file name with the part, which for uploadMultipartFile is
			// the random temp name, not the user's name.
			builder.addPart(fileParam, new FileBody(file));
			if (otherParamMap != null) {
				for (Map.Entry<String, String> item : otherParamMap.entrySet()) {
					builder.addTextBody(item.getKey(), item.getValue());
				}
			}
			HttpEntity httpEntity = builder.build();
			httpPost.setEntity(httpEntity);
			response = httpClient.execute(httpPost);
			result = EntityUtils.toString(response.getEntity(), Charset.forName(CHARSET_UTF8));
			logger.debug("接收到的POST响应内容：" + result);
		} catch (Exception ex) {
			String msg = "POST请求发送失败:" + ex.getMessage();
			logger.error(msg, ex);
			return null;
		} finally {
			try {
				if (response != null) {
					response.close();
				}
				httpClient.close();
			} catch (Exception ex) {

			}
		}
		// An empty or whitespace-only reply returns null quietly instead of logging a parse error.
		if (StringUtils.isBlank(result)) {
			return null;
		}
		try {
			JSONParser parser = new JSONParser();
			return (JSONObject) parser.parse(result);
		} catch (Exception ex) {
			String msg = "解析JSON数据发生异常：" + ex.getMessage();
			logger.error(msg, ex);
			return null;
		}
	}

	/**
	 * 从服务端下载文件到客户端
	 * 
	 * @param url
	 *            下载文件服务的接口Url地址
	 * @param paramMap
	 *            请求参数集合
	 * @param destPath
	 *            文件存储到本地路径(包括文件名)
	 */
	private static void downloadFileFromServer(final String url, Map<String, String> paramMap, final String destPath)
			throws CloudStorageException {
		// Uses the commons-httpclient 3 API instead of the HttpComponents client used by the JSON
		// posts, so the timeout is set through HttpMethodParams.
		HttpClient httpClient = new HttpClient();
		InputStream is = null;
		OutputStream out = null;
		try {
			PostMethod postMethod = new PostMethod(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			if (paramMap != null) {
				for (Map.Entry<String, String> item : paramMap.entrySet()) {
					nvps.add(new NameValuePair(item.getKey(), item.getValue()));
				}
			}

			// The name/value pairs become a URL-encoded form body, the same form postData sends.
			postMethod.setRequestBody(nvps.toArray(new NameValuePair[nvps.size()]));
			postMethod.getParams().setParameter(HttpMethodParams.SO_TIMEOUT, DOWNLOAD_FILE_TIMEOUT);
			// An error status raises before destPath is opened, so an error page is never written
			// there as file content.
			int status = httpClient.executeMethod(postMethod);
			if (status != HttpStatus.SC_OK) {
				// Thrown inside the try, so the catch below logs it and rethrows it with the
				// "下载文件失败:" prefix.
				throw new CloudStorageException("服务器返回状态" + status);
			}

			is = postMethod.getResponseBodyAsStream();

			// Opening destPath creates or truncates the file; a missing parent folder makes this
			// throw, which surfaces as CloudStorageException.
			out = new BufferedOutputStream(new FileOutputStream(destPath), 2048000);
			// Reads up to 2,048,000 bytes at a time; the output buffer is the same size, so most
			// writes pass straight through.
			byte[] buffer = new byte[2048000];
			int length = 0;
			while ((length = is.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			// Flushes the buffered bytes before close; closeQuietly below would hide a failed
			// flush, so it is done inside the try.
			out.flush();
		} catch (Exception ex) {
			String msg = "下载文件失败:" + ex.getMessage();
			logger.error(msg, ex);
			throw new CloudStorageException(msg);
		} finally {
			// Both streams may still be null if the failure came earlier; closeQuietly accepts
			// null and swallows close errors.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * 32 lowercase hex characters from a random UUID with its hyphens removed, used only to name
	 * temp files.
	 */
	private static String uuid() {
		return UUID.randomUUID().toString().toLowerCase().replaceAll("-", "");
	}
}
