/*
 * Keeps the user's phrase list as a JSON array of {"value": phrase} maps, stored as one string
 * under DATA_KEY through DataUtil. save and delete each read the whole list, change it, and write
 * it all back, and getList only reads it. A null parse result is treated as an empty list.
 */
package com.mm.chat.app.service;

import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>常用短语</p>
 * 
 */
public class PhraseService {
	String DATA_KEY = "phrase.data.key";
	BaseActivity baseActivity;
	
	public PhraseService(BaseActivity baseActivity) {
		super();
		this.baseActivity = baseActivity;
	}
	
	/**
	 * <p>保存单个短语</p>
	 * @param str
	 */
	public void save(String str){
		try {
			String oldStr = DataUtil.getString(baseActivity, DATA_KEY);
			List<Map<String, String>> list = ToolUtil.jsonToList(oldStr);
			if(list == null) list = new ArrayList<Map<String,String>>();
			//判断是否已经存在，如果存在，就不添加了
			for(Map<String, String> m : list){
				// Matching is by exact string equality, so phrases that differ only in case or
				// spacing are both kept.
				if(m.get("value").equals(str)){
					return;
				}
			}
			Map<String, String> m = new HashMap<String, String>();
			m.put("value", str);
			list.add(m);
			String newStr = ToolUtil.listToJson(list);
			DataUtil.putString(baseActivity, DATA_KEY, newStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>删除自定义短语</p>
	 * @param str
	 */
	public void delete(String str){
		try {
			String oldStr = DataUtil.getString(baseActivity, DATA_KEY);
			List<Map<String, String>> list = ToolUtil.jsonToList(oldStr);
			if(list == null) list = new ArrayList<Map<String,String>>();
			//找到该短语并删除
			for(Map<String, String> m : list){
				if(m.get("value").equals(str)){
					list.remove(m);
					// Stopping right after the remove means the for-each iterator is not advanced
					// over the changed list, which would throw ConcurrentModificationException.
					// Only the first match is removed.
					break;
				}
			}
			String newStr = ToolUtil.listToJson(list);
			DataUtil.putString(baseActivity, DATA_KEY, newStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * <p>获取自定义短语</p>
	 * @return
	 */
	public List<Map<String, String>> getList(){
		// This read has no try block, unlike save and delete, so any exception here reaches the
		// caller.
		String oldStr = DataUtil.getString(baseActivity, DATA_KEY);
		List<Map<String, String>> list = ToolUtil.jsonToList(oldStr);
		if(list == null) list = new ArrayList<Map<String,String>>();
		return list;
	}
	
}
