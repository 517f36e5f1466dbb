// Stand-in for the Hyphenate chat SDK (a chat and sign-in service, not rebuilt here):
// told about the connection state of the chat client.
package com.hyphenate;

public interface EMConnectionListener {

	void onConnected();

	void onDisconnected(int error);
}
