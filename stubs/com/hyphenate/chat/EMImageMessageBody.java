// Stand-in for the Hyphenate chat SDK (a chat and sign-in service, not rebuilt here): the body
// of an image message. Nothing is uploaded, so the local file is also the "remote" one and the
// thumbnail; width and height are read from the file's header.
package com.hyphenate.chat;

import java.io.File;

import android.graphics.BitmapFactory;

public class EMImageMessageBody extends EMMessageBody {

	private final String localUrl;
	private final int width;
	private final int height;

	EMImageMessageBody(String localUrl) {
		this.localUrl = localUrl;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(localUrl, opts);
		this.width = Math.max(opts.outWidth, 0);
		this.height = Math.max(opts.outHeight, 0);
	}

	public String getThumbnailUrl() {
		return localUrl;
	}

	public String getRemoteUrl() {
		return localUrl;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public String getFileName() {
		return new File(localUrl).getName();
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}
}
