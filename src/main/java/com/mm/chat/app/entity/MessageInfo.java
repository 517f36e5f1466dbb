/*
 * Holds one local chat message, mostly as strings, including media fields such as the voice
 * length, the file name, local and remote addresses, the thumbnail and the image size. toMap
 * flattens it into a string map keyed by the field names. id has a setter but no getter, so code
 * outside the class reads it only through toMap.
 */
package com.mm.chat.app.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地聊天消息（表 messageInfo 的一行）。
 */
public class MessageInfo {

	/**
	 * Zero until setId is called, and toMap then writes "0".
	 */
	private int id;
	private String userId;// 当前用户id
	private String friendId;// 好友id或群id
	private String friendName;// 好友名称
	private String msg;// 消息内容
	private String msgType;// 消息类型
	private String sendReceive;// 发送或接收
	private String createDate;// 时间
	/**
	 * Kept as text and never parsed here.
	 */
	private String recordTime;// 语音时长
	private String fileName;// 文件名
	private String localUrl;// 本地路径
	private String remoteUrl;// 远程地址
	private String thumbUrl;// 缩略图地址
	/**
	 * Width and height are strings, so toMap passes them through as they are, e.g. "640".
	 */
	private String width;// 图片宽
	private String height;// 图片高
	/**
	 * An int, not a boolean; toMap writes the number as text, e.g. 1 becomes "1".
	 */
	private int isRead;// 是否已读
	/**
	 * No meaning is fixed for ext1 and ext2 here; toMap passes them on under their own names.
	 */
	private String ext1;
	private String ext2;

	/**
	 * Every field as text under its own name; id and isRead as numbers in text, null strings stay
	 * null.
	 */
	public Map<String, String> toMap() {
		// A new map on each call: changing it leaves the message as it was, since its values are
		// immutable strings.
		Map<String, String> map = new HashMap<String, String>();
		// Each of the 18 fields goes in under its own key, so the map always has 18 entries, nulls
		// included.
		map.put("id", id + "");
		map.put("userId", userId);
		map.put("friendId", friendId);
		map.put("friendName", friendName);
		map.put("msg", msg);
		map.put("msgType", msgType);
		map.put("sendReceive", sendReceive);
		map.put("createDate", createDate);
		map.put("recordTime", recordTime);
		map.put("fileName", fileName);
		map.put("localUrl", localUrl);
		map.put("remoteUrl", remoteUrl);
		map.put("thumbUrl", thumbUrl);
		map.put("width", width);
		map.put("height", height);
		map.put("isRead", isRead + "");
		map.put("ext1", ext1);
		map.put("ext2", ext2);
		return map;
	}

	/**
	 * The only way to change id, since the class has no getter for it.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFriendId() {
		return friendId;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getSendReceive() {
		return sendReceive;
	}

	public void setSendReceive(String sendReceive) {
		this.sendReceive = sendReceive;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(String recordTime) {
		this.recordTime = recordTime;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String getExt2() {
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}
}
