/*
 * IOException signalling an unreadable store configuration, keeping the wrapped exception's
 * message and cause.
 */
package se.lanteno.dynapp.store;

import java.io.IOException;

public class StoreConfigException extends IOException {
	public StoreConfigException() {
	}

	public StoreConfigException(Exception e) {
		super(e.getMessage());
		this.initCause(e);
	}
}
