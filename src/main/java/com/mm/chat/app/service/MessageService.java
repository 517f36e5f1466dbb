/*
 * Reads and writes chat messages in the messageInfo table through the DBManager singleton, always
 * filtered by the local userId paired with a friendId. It lists conversations, pages through one
 * conversation, counts messages and unread ones, marks messages read, and deletes them.
 * saveMessage writes the new row id back into the MessageInfo it was given.
 */
package com.mm.chat.app.service;

import android.content.Context;

import com.mm.chat.app.entity.MessageInfo;
import com.mm.chat.app.util.db.DBManager;

import java.util.List;
import java.util.Map;

public class MessageService {
	Context context = null;

	public MessageService(Context context) {
		this.context = context;
	}

	/**
	 * <p>查询有哪些人联系过,当前登陆用户</p>
	 * @param userId
	 * @return
	 */
	public List<Map<String, String>> findGroupByUserId(String userId){
		// The correlated subquery picks each friend's newest message by highest id. The group by
		// gives one row per friendId, and SQLite takes the other columns from some row of that
		// group. The same userId fills both placeholders.
		String sql = "select a.userId,a.friendName,a.friendId,a.createDate,(select msg from messageInfo where userId=? and friendId=a.friendId order by id desc limit 0,1) as msg from messageInfo a where a.userId=? group by a.friendId";
		List<Map<String, String>> list = DBManager.getInstance(context).queryForSql(sql, new String[]{userId, userId});
		return list;
	}
	
	public MessageInfo saveMessage(MessageInfo info) {
		// Passing null for the first column lets SQLite assign the id. The 17 values must follow
		// the table's column order exactly.
		String sql = "insert into messageInfo values(null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
		Object[] obj = new Object[]{info.getUserId(),info.getFriendId(),info.getFriendName(),
				info.getMsg(),info.getMsgType(),info.getSendReceive(),info.getCreateDate(),
				info.getRecordTime(),info.getFileName(),info.getLocalUrl(),
				info.getRemoteUrl(),info.getThumbUrl(),info.getWidth(),info.getHeight(),
				info.getIsRead(),info.getExt1(),info.getExt2()};
		DBManager.getInstance(context).executeForSql(sql, obj);
		//查询最后插入的一条ID
		sql = "select last_insert_rowid() from messageInfo";
		// last_insert_rowid() returns the id of the insert just above, so nothing else may insert
		// on that connection between the two calls.
		int id = DBManager.getInstance(context).queryForInt(sql, null);
		info.setId(id);
		return info;
	}

	/**
	 * <p>删除人和本地人的所有联系记录</p>
	 * @param localId - 本地人
	 * @param friendId - 人的ID
	 */
	public void deleteByFriendId(String localId,String friendId) {
		String sql = "delete from messageInfo where userId=? and friendId=?";
		DBManager.getInstance(context).executeForSql(sql, new Object[]{localId, friendId});
	}
	
	/**
	 * 删除一条记录
	 * @param id - 主键ID
	 */
	public void deleteById(String id){
		String sql = "delete from messageInfo where id=?";
		DBManager.getInstance(context).executeForSql(sql, new Object[]{id});
	}

	/**
	 * <p>更新消息为已读状态</p>
	 * @param id
	 */
	public void updateMessageRead(String id) {
		String sql = "update messageInfo set isRead=1 where id=?";
		DBManager.getInstance(context).executeForSql(sql, new Object[]{id});
	}
	
	/**
	 * <p>查询两人联系记录,按照ID排序<br>
	 * </p>
	 * @param localId - 登陆用户
	 * @param friendId - 好友ID
	 * @param pageIndex - 当前页码,从1开始
	 * @return
	 */
	public List<Map<String, String>> findMessage(String localId,String friendId,int pageIndex){
		int pageSize = 10;
		// For example, pageIndex 1 gives start 0 and the newest 10 rows, while pageIndex 3 gives
		// start 20, the 21st to 30th newest.
		int start = (pageIndex -1) * pageSize;;
		// The inner query cuts the page newest-first. The outer query re-sorts it ascending so the
		// page reads oldest to newest.
		String sql = "select * from (select * from messageInfo where userId=? and friendId=? order by id desc limit "+start+","+pageSize+") t order by t.id asc";
		List<Map<String, String>> oldList = DBManager.getInstance(context).queryForSql(sql, new String[]{localId, friendId});
		return oldList;
	}
	
	/**
	 * <p>查询两个人的联系消息总手记录</p>
	 * @param localId
	 * @param friendId
	 * @return
	 */
	public int countFindMessage(String localId,String friendId){
		String sql = "select count(*) from messageInfo where friendId=? and userId=?";
		// The arguments go friendId first, then localId, matching the order of the placeholders in
		// this query.
		return DBManager.getInstance(context).queryForInt(sql, new String[]{friendId, localId});
	}
	
	/**
	 * <p>查询已经联系的某个人的最后一条记录</p>
	 * @param localId
	 * @param friendId
	 * @return
	 */
	public Map<String, String> findLastMessageByFriendId(String localId,String friendId){
		Map<String, String> m = null;
		String sql = "select * from messageInfo where friendId=? and userId=? order by id desc limit 0,1";
		// This count filters by friendId, userId and isRead.
		String nsql = "select count(*) from messageInfo where friendId=? and userId=? and isRead=0";
		// A value of isRead=0 marks a message as unread, and updateMessageRead sets it to 1.
		int noReadCount = DBManager.getInstance(context).queryForInt(nsql, new String[]{friendId, localId});
		List<Map<String, String>> list = DBManager.getInstance(context).queryForSql(sql, new String[]{friendId, localId});
		if(list != null && list.size() > 0){
			// The unread count is added to the newest row as a string under "noReadCount". With no
			// messages the method returns null and the count is dropped.
			list.get(0).put("noReadCount", noReadCount+"");
			m = list.get(0);
		}
		return m;
	}
}
