// Stand-in for the Hyphenate chat SDK (a chat and sign-in service, not rebuilt here):
// the SDK's checked exception.
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {

	private static final long serialVersionUID = 1L;

	public HyphenateException(String message) {
		super(message);
	}
}
