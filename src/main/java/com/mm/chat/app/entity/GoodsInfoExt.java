/*
 * Holds one named extra value of a goods item and turns it into a two-entry map under the keys
 * "key" and "value".
 */
package com.mm.chat.app.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 商品的一项扩展参数（名称和值），如 "产地"/"山东"。
 */
public class GoodsInfoExt {

	private String key;// 参数名
	private String value;// 参数值

	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		map.put("value", value);
		return map;
	}
}
