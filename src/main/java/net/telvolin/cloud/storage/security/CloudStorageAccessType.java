package net.telvolin.cloud.storage.security;

/**
 * Enumeration for Access Level supported by the Service Providers
 */
public enum CloudStorageAccessType {

	/**
	 * Only two levels exist, so any other access setting cannot be represented.
	 */
	PUBLIC, PRIVATE;
}
