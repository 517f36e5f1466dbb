/*
 * Shared constant keys and values for passing a chat's user id and type, and for message
 * attributes marking voice or video calls, expressions and mentions; chat types are numbered 1
 * single, 2 group, 3 chatroom.
 */
package com.mm.chat.app.entity.util;

/**
 * constant class
 * 
 */
public class EaseConstant {
	
	public static final String EXTRA_USER_ID = "userId";
	public static final String EXTRA_CHAT_TYPE = "chatType";
	public static final int CHATTYPE_SINGLE = 1;
	public static final int CHATTYPE_GROUP = 2;
	public static final int CHATTYPE_CHATROOM = 3;

	public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
	public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";
	
	public static final String MESSAGE_ATTR_EXPRESSION_ID = "em_expression_id";
	public static final String MESSAGE_ATTR_IS_BIG_EXPRESSION = "em_is_big_expression";
	
	public static final String MESSAGE_ATTR_AT_MSG = "em_at_list";
	
    public static final String MESSAGE_ATTR_VALUE_AT_MSG_ALL = "ALL";

}
