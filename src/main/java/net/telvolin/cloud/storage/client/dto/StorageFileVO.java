package net.telvolin.cloud.storage.client.dto;

/**
 * 上传文件的结果：存储后的文件名与URL
 */
public class StorageFileVO {

	/**
	 * Plain holder with no checks: both fields stay null until set.
	 */
	private String	fileName;

	private String	url;

	/**
	 * @return 文件名
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName
	 *            文件名
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return 文件的URL地址。例如: /2017/0606/users/6b004c7bf7614d0ab096e4af8b708a3f.jpg
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            文件的URL地址
	 */
	public void setUrl(String url) {
		this.url = url;
	}
}
