/*
 * A checked exception that callers must catch or declare, built with or without a message.
 */
package net.telvolin.cloud.storage.exception;

public class CloudStorageException extends Exception {
	
	private static final long serialVersionUID = -6407141532845942547L;

	/**
	 * The message stays null here.
	 */
	public CloudStorageException() {
	}

	public CloudStorageException(String message){
		super(message);
	}
}
