// Stand-in for the Hyphenate chat SDK (a chat and sign-in service, not rebuilt here): sending
// stays on this device. A sent message is stamped with the sender and the time, reported sent,
// and handed to the message listeners when it is addressed to the signed-in user or is a group
// message.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.hyphenate.EMMessageListener;

public class EMChatManager {

	private final EMClient client;
	private final List<EMMessageListener> messageListeners = new CopyOnWriteArrayList<EMMessageListener>();

	EMChatManager(EMClient client) {
		this.client = client;
	}

	/** Nothing to load: conversations are not kept here. */
	public void loadAllConversations() {
	}

	public void sendMessage(final EMMessage message) {
		final String user = client.getCurrentUser();
		if (message.getFrom() == null) {
			message.setFrom(user);
		}
		message.setMsgTime(System.currentTimeMillis());
		new Thread() {
			@Override
			public void run() {
				if (message.getMessageStatusCallback() != null) {
					message.getMessageStatusCallback().onSuccess();
				}
				if (message.getChatType() == EMMessage.ChatType.GroupChat
						|| (user != null && user.equals(message.getTo()))) {
					for (EMMessageListener l : messageListeners) {
						List<EMMessage> list = new ArrayList<EMMessage>();
						list.add(message);
						l.onMessageReceived(list);
					}
				}
			}
		}.start();
	}

	public void addMessageListener(EMMessageListener listener) {
		messageListeners.add(listener);
	}

	public void removeMessageListener(EMMessageListener listener) {
		messageListeners.remove(listener);
	}
}
