// Stand-in for the Hyphenate chat SDK (a chat and sign-in service, not rebuilt here): a local,
// serverless client. login always succeeds on a worker thread and remembers the user; messages
// never leave the device (see EMChatManager).
package com.hyphenate.chat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;

public class EMClient {

	private static final EMClient instance = new EMClient();

	private final EMChatManager chatManager = new EMChatManager(this);
	private final EMGroupManager groupManager = new EMGroupManager();
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	private volatile String currentUser;

	private EMClient() {
	}

	public static EMClient getInstance() {
		return instance;
	}

	/** Signs in as username (no server: the password is not checked), then reports onConnected. */
	public void login(final String username, String password, final EMCallBack callback) {
		new Thread() {
			@Override
			public void run() {
				currentUser = username;
				callback.onSuccess();
				for (EMConnectionListener l : connectionListeners) {
					l.onConnected();
				}
			}
		}.start();
	}

	public void logout(boolean unbindToken) {
		currentUser = null;
	}

	public void logout(boolean unbindToken, final EMCallBack callback) {
		currentUser = null;
		new Thread() {
			@Override
			public void run() {
				callback.onSuccess();
			}
		}.start();
	}

	public EMChatManager chatManager() {
		return chatManager;
	}

	public EMGroupManager groupManager() {
		return groupManager;
	}

	public void addConnectionListener(EMConnectionListener listener) {
		connectionListeners.add(listener);
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	String getCurrentUser() {
		return currentUser;
	}
}
