/*
 * Definition of one form field, built from a string map. Three integer attributes are parsed, and
 * each is left null if it is missing or not numeric. The remaining attributes are copied as
 * strings. The public fields hold selection settings and the EditText and LinearLayout bound to
 * the field; neither constructor sets these, so they keep their defaults until assigned.
 */
package com.mm.chat.app.entity;

import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MsgTypeForm {
	
	private Integer id;
	private Integer msgTypeId;
	private String fName;
	private String fType;
	private String fSelect;
	private String fSelectHint;
	private String fSelectIcon;
	private String fHint;
	private String field;
	private Integer isMust;
	private String group;
	private String tip;
	public List<Integer> keywordIndexList = new ArrayList<Integer>();
	public String date = "";
	public int maxCount = 0; //最多选中数量
	public boolean isSingle = false; //如果是多选，是否只选一个
	public List<String> moreSelect = new ArrayList<String>(); //最多可选择的多个数据
	/**
	 * Not set by either constructor; it stays null until a caller assigns the view.
	 */
	public EditText txt;
	public LinearLayout contentGoodsOption;
	
	public MsgTypeForm(){}

	/**
	 * Each integer is parsed in its own try block, so a bad "id" does not stop "msgTypeId" or
	 * "isMust" from being read. A failed parse leaves that field null, so unboxing getIsMust() to
	 * int would throw.
	 */
	public MsgTypeForm(Map<String, String> map){
		
		try {
			this.setId(Integer.parseInt(map.get("id")));
		} catch (Exception e) {
		}
		
		try {
			this.setMsgTypeId(Integer.parseInt(map.get("msgTypeId")));
		} catch (Exception e) {
		}
		
		try {
			this.setIsMust(Integer.parseInt(map.get("isMust")));
		} catch (Exception e) {
		}
		
		// String attributes are copied without checks, so any missing key leaves its field null.
		this.setfName(map.get("fName"));
		this.setfType(map.get("fType"));
		this.setfSelect(map.get("fSelect"));
		this.setfSelectIcon(map.get("fSelectIcon"));
		this.setfSelectHint(map.get("fSelectHint"));
		this.setfHint(map.get("fHint"));
		this.setField(map.get("field"));
		this.setGroup(map.get("group"));
		this.setTip(map.get("tip"));
		
	}
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getMsgTypeId() {
		return msgTypeId;
	}

	public void setMsgTypeId(Integer msgTypeId) {
		this.msgTypeId = msgTypeId;
	}

	public String getfName() {
		return fName;
	}

	public void setfName(String fName) {
		this.fName = fName;
	}

	public String getfType() {
		return fType;
	}

	public void setfType(String fType) {
		this.fType = fType;
	}

	public String getfSelect() {
		return fSelect;
	}

	public void setfSelect(String fSelect) {
		this.fSelect = fSelect;
	}

	public String getfSelectIcon() {
		return fSelectIcon;
	}

	public void setfSelectIcon(String fSelectIcon) {
		this.fSelectIcon = fSelectIcon;
	}

	public String getfHint() {
		return fHint;
	}

	public void setfHint(String fHint) {
		this.fHint = fHint;
	}

	public String getfSelectHint() {
		return fSelectHint;
	}

	public void setfSelectHint(String fSelectHint) {
		this.fSelectHint = fSelectHint;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public Integer getIsMust() {
		return isMust;
	}

	public void setIsMust(Integer isMust) {
		this.isMust = isMust;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}
}
