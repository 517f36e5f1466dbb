// Stand-in for the Hyphenate chat SDK (a chat and sign-in service, not rebuilt here): the body
// of a text message.
package com.hyphenate.chat;

public class EMTextMessageBody extends EMMessageBody {

	private final String message;

	EMTextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
