/*
 * Stand-in for the distributed file storage service that CloudStorageClient calls: not the real
 * service, but a small loopback server for the tests and for local tries. It keeps the stored
 * files in a folder and the issued tokens in memory.
 */
package net.telvolin.cloud.storage.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.telvolin.cloud.storage.constant.CloudStorageConstant;
import net.telvolin.cloud.storage.security.CloudStorageAccessType;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * 存储服务替身：在本机回环地址上提供账号验证、上传、删除与下载接口
 */
public class StorageServiceStub {

	private final HttpServer			server;
	private final File					storageDir;
	private final Map<String, String>	accounts;
	/** 已发放的临时Token，对应账号名；每个Token只能使用一次 */
	private final Map<String, String>	tokens	= new ConcurrentHashMap<String, String>();

	/**
	 * 在回环地址上启动替身服务
	 * 
	 * @param port
	 *            监听端口，0表示任选一个空闲端口
	 * @param storageDir
	 *            存放文件的目录
	 * @param accounts
	 *            账号名到账号密钥的映射
	 * @throws IOException
	 */
	public StorageServiceStub(int port, File storageDir, Map<String, String> accounts) throws IOException {
		this.storageDir = storageDir;
		this.accounts = accounts;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * 启动替身服务，参数：端口 存储目录 accountName:accountKey...
	 * 
	 * @param args
	 *            命令行参数
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		Map<String, String> accounts = new HashMap<String, String>();
		for (int i = 2; i < args.length; i++) {
			String[] pair = args[i].split(":", 2);
			accounts.put(pair[0], pair[1]);
		}
		StorageServiceStub stub = new StorageServiceStub(Integer.parseInt(args[0]), new File(args[1]), accounts);
		System.out.println("存储服务替身已启动，端口：" + stub.getPort());
	}

	/**
	 * @return 实际监听的端口
	 */
	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * 停止替身服务
	 */
	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		JSONObject reply;
		try {
			if ("/uploadStorageFile.htm".equals(path)) {
				reply = upload(exchange);
			} else {
				Map<String, String> form = readForm(exchange.getRequestBody());
				if ("/verifyStorageUser.htm".equals(path)) {
					reply = verify(form);
				} else if ("/deleteStorageFile.htm".equals(path) || "/downloadStorageFile.htm".equals(path)) {
					reply = deleteOrDownload(exchange, "/deleteStorageFile.htm".equals(path), form);
				} else {
					reply = reply(false, "未知的接口：" + path);
				}
			}
		} catch (Exception ex) {
			reply = reply(false, "处理请求失败：" + ex.getMessage());
		}
		// A refusal is sent with an error status, so that a download can tell it from file content.
		if (reply != null) {
			send(exchange, "application/json;charset=UTF-8", "success".equals(reply.get("status")) ? 200 : 400,
					reply.toJSONString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject verify(Map<String, String> form) {
		String accountName = form.get(CloudStorageConstant.STORAGE_ACCOUNT_NAME_PARAM);
		String accountKey = accounts.get(accountName);
		if (accountKey == null || !accountKey.equals(form.get(CloudStorageConstant.STORAGE_ACCOUNT_KEY_PARAM))) {
			return reply(false, "账号或密钥错误");
		}
		String token = uuid();
		tokens.put(token, accountName);
		return reply(true, "验证通过", "token", token);
	}

	private JSONObject upload(final HttpExchange exchange) throws Exception {
		Map<String, List<FileItem>> items = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			@Deprecated
			public int getContentLength() {
				return -1;
			}

			public InputStream getInputStream() {
				return exchange.getRequestBody();
			}
		});
		try {
			Map<String, String> fields = new HashMap<String, String>();
			FileItem file = null;
			for (List<FileItem> named : items.values()) {
				for (FileItem item : named) {
					if (item.isFormField()) {
						fields.put(item.getFieldName(), item.getString("UTF-8"));
					} else if (CloudStorageConstant.STORAGE_UPLOAD_FILE_PARAM.equals(item.getFieldName())) {
						file = item;
					}
				}
			}
			String accountName = takeToken(fields);
			if (accountName == null) {
				return reply(false, "无效的Token");
			}
			CloudStorageAccessType.valueOf(fields.get(CloudStorageConstant.STORAGE_UPLOAD_ACCESS_TYPE_PARAM));
			String fileName = file.getName();
			int dotIndex = fileName.lastIndexOf('.');
			String url = new SimpleDateFormat("/yyyy/MMdd/").format(new Date()) + accountName + "/" + uuid()
					+ (dotIndex >= 0 ? fileName.substring(dotIndex) : "");
			File stored = new File(storageDir, url);
			stored.getParentFile().mkdirs();
			file.write(stored);
			return reply(true, "上传成功", "fileName", fileName, "url", url);
		} finally {
			for (List<FileItem> named : items.values()) {
				for (FileItem item : named) {
					item.delete();
				}
			}
		}
	}

	private JSONObject deleteOrDownload(HttpExchange exchange, boolean delete, Map<String, String> form) throws IOException {
		if (takeToken(form) == null) {
			return reply(false, "无效的Token");
		}
		String url = form.get(CloudStorageConstant.STORAGE_FILE_URL_PARAM);
		File stored = new File(storageDir, url);
		if (!stored.isFile()) {
			return reply(false, "文件不存在：" + url);
		}
		if (delete) {
			Files.delete(stored.toPath());
			return reply(true, "删除成功");
		}
		send(exchange, "application/octet-stream", 200, Files.readAllBytes(stored.toPath()));
		return null;
	}

	private String takeToken(Map<String, String> fields) {
		String token = fields.get(CloudStorageConstant.STORAGE_ACCESS_TOKEN_PARAM);
		return token == null ? null : tokens.remove(token);
	}

	private static Map<String, String> readForm(InputStream body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : IOUtils.toString(body, StandardCharsets.UTF_8).split("&")) {
			int eqIndex = pair.indexOf('=');
			if (eqIndex > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eqIndex), "UTF-8"), URLDecoder.decode(pair.substring(eqIndex + 1), "UTF-8"));
			}
		}
		return form;
	}

	@SuppressWarnings("unchecked")
	private static JSONObject reply(boolean success, String message, String... fields) {
		JSONObject json = new JSONObject();
		json.put("status", success ? "success" : "error");
		json.put("message", message);
		for (int i = 0; i + 1 < fields.length; i += 2) {
			json.put(fields[i], fields[i + 1]);
		}
		return json;
	}

	private static void send(HttpExchange exchange, String contentType, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
