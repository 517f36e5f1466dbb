// Stand-in for the Hyphenate chat SDK (a chat and sign-in service, not rebuilt here):
// result callback of login, logout and message sending.
package com.hyphenate;

public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
