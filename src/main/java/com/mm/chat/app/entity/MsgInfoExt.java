/*
 * Holds one form field of a message extension together with its filled value, and converts it to
 * and from a string map. The map constructor reads seven keys and toMap writes the same seven keys
 * back, so a round trip keeps every text field, while formId survives only when it is numeric
 * text. formId has a setter but no getter, and group has a getter but no setter.
 */
package com.mm.chat.app.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 信息的一项扩展内容（表单字段及其填写的值）。
 */
public class MsgInfoExt {

	private Integer formId;// 表单字段id
	private String formType;// 表单类型
	private String name;// 字段名称
	private String field;// 字段
	private String tip;// 单位等提示
	private String value;// 填写的值
	private String group;// 分组

	public MsgInfoExt() {
	}

	/**
	 * A missing or non-numeric formId stays null; the text fields are copied as given.
	 */
	public MsgInfoExt(Map<String, String> map) {
		try {
			// Integer.parseInt throws on null and on text such as "12a" or " 12", since nothing is
			// trimmed; the empty catch then leaves formId null.
			this.formId = Integer.parseInt(map.get("formId"));
		} catch (Exception e) {
		}
		this.formType = map.get("formType");
		this.name = map.get("name");
		this.field = map.get("field");
		this.tip = map.get("tip");
		this.value = map.get("value");
		this.group = map.get("group");
	}

	/**
	 * Keys are the field names; a null formId or text stays null.
	 */
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		// formId + "" turns 12 into "12"; a null id is stored as a null value, not as the text
		// "null".
		map.put("formId", formId == null ? null : formId + "");
		map.put("formType", formType);
		map.put("name", name);
		map.put("field", field);
		map.put("tip", tip);
		map.put("value", value);
		map.put("group", group);
		return map;
	}

	public void setFormId(Integer formId) {
		this.formId = formId;
	}

	public String getFormType() {
		return formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getGroup() {
		return group;
	}
}
