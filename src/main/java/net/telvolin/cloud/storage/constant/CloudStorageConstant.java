/*
 * Defines shared string keys for the account name and key, the uploaded file, an access token, a
 * file URL and the upload access type.
 */
package net.telvolin.cloud.storage.constant;

public interface CloudStorageConstant {

	public static final String STORAGE_ACCOUNT_NAME_PARAM = "accountName";
	
	public static final String STORAGE_ACCOUNT_KEY_PARAM = "accountKey";
	
	public static final String STORAGE_UPLOAD_FILE_PARAM = "file";
	
	public static final String STORAGE_ACCESS_TOKEN_PARAM = "token";
	
	public static final String STORAGE_FILE_URL_PARAM = "url";
	
	public static final String STORAGE_UPLOAD_ACCESS_TYPE_PARAM = "uploadAccessType";
	
}
