// Stand-in for the Hyphenate chat SDK (a chat and sign-in service, not rebuilt here): the body
// of a voice message. Nothing is uploaded, so the local file is also the "remote" one.
package com.hyphenate.chat;

import java.io.File;

public class EMVoiceMessageBody extends EMMessageBody {

	private final String localUrl;
	private final int length;

	EMVoiceMessageBody(String localUrl, int length) {
		this.localUrl = localUrl;
		this.length = length;
	}

	public String getRemoteUrl() {
		return localUrl;
	}

	/** Length in seconds. */
	public int getLength() {
		return length;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public String getFileName() {
		return new File(localUrl).getName();
	}
}
