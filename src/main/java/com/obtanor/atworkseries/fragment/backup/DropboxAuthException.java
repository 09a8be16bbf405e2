/*
 * Checked exception carrying a message about Dropbox authorization failures.
 */
package com.obtanor.atworkseries.fragment.backup;

public class DropboxAuthException extends Exception {

	/**
	 * The message is passed unchanged to the Exception constructor.
	 */
	public DropboxAuthException(String msg) {
		super(msg);
	}

}
