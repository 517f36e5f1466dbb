// Stand-in for the Hyphenate chat SDK (a chat and sign-in service, not rebuilt here): a chat
// message, a plain data holder with string attributes. setFrom lets a test play the other user.
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

import com.hyphenate.EMCallBack;
import com.hyphenate.exceptions.HyphenateException;

public class EMMessage {

	public enum ChatType {
		Chat, GroupChat
	}

	/**
	 * Only three message types exist in this stub, while the Hyphenate SDK's Type also has video,
	 * location, file and command messages.
	 */
	public enum Type {
		TXT, IMAGE, VOICE
	}

	private final Type type;
	private final EMMessageBody body;
	private final String to;
	private ChatType chatType = ChatType.Chat;
	private String from;
	private long msgTime = System.currentTimeMillis();
	private final Map<String, String> attributes = new HashMap<String, String>();
	private EMCallBack messageStatusCallback;

	private EMMessage(Type type, EMMessageBody body, String to) {
		this.type = type;
		this.body = body;
		this.to = to;
	}

	public static EMMessage createTxtSendMessage(String content, String to) {
		return new EMMessage(Type.TXT, new EMTextMessageBody(content), to);
	}

	public static EMMessage createVoiceSendMessage(String filePath, int timeLength, String to) {
		return new EMMessage(Type.VOICE, new EMVoiceMessageBody(filePath, timeLength), to);
	}

	/**
	 * sendOriginalImage is ignored in this stub, whereas the SDK uses it to choose between sending
	 * the original image and a compressed one.
	 */
	public static EMMessage createImageSendMessage(String imagePath, boolean sendOriginalImage, String to) {
		return new EMMessage(Type.IMAGE, new EMImageMessageBody(imagePath), to);
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public Type getType() {
		return type;
	}

	public EMMessageBody getBody() {
		return body;
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public String getStringAttribute(String key) throws HyphenateException {
		if (!attributes.containsKey(key)) {
			throw new HyphenateException("attribute " + key + " not found");
		}
		return attributes.get(key);
	}

	public void setMessageStatusCallback(EMCallBack callback) {
		this.messageStatusCallback = callback;
	}

	EMCallBack getMessageStatusCallback() {
		return messageStatusCallback;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	public long getMsgTime() {
		return msgTime;
	}
}
