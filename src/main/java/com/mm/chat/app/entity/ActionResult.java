/*
 * Turns a server JSON reply into a success flag and a message, and can also decode the reply's
 * "result" value into a list or a map. Each parse method reads the reply with ToolUtil.jsonToMap.
 * A reply counts as a success only when its "success" value is the string "true". In both branches
 * the raw "result" string is kept as the message. Any exception is printed and turns the result
 * into a failure with a fixed message, so these methods return an ActionResult instead of
 * throwing.
 */
package com.mm.chat.app.entity;

import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionResult {
	
	private boolean success = false;
	private String message = null;
	private int total = 0;	//总条数
	/**
	 * Starts as an empty list, so callers can iterate it without a null check until
	 * parseResultForList replaces it.
	 */
	private List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
	/**
	 * Starts as an empty map; parseResultForMap replaces it with the decoded "result" object.
	 */
	private Map<String, String> mapList = new HashMap<String, String>();
	
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public List<Map<String, String>> getResultList() {
		return resultList;
	}
	public void setResultList(List<Map<String, String>> resultList) {
		this.resultList = resultList;
	}
	
	public Map<String, String> getMapList() {
		return mapList;
	}
	public void setMapList(Map<String, String> mapList) {
		this.mapList = mapList;
	}
	
	public static ActionResult parseResult(String json){		
		ActionResult result = new ActionResult();	
		try {
			Map<String, String> mapJson = ToolUtil.jsonToMap(json);
			// The check compares strings, so a missing key, "false" or "1" all take the else
			// branch; the null check comes first so equals is never called on null.
			if (mapJson.get("success") != null && mapJson.get("success").equals("true")) {
				result.setSuccess(true);
				result.setMessage(mapJson.get("result"));
			}else{
				result.setSuccess(false);
				result.setMessage(mapJson.get("result"));
			}			
		} catch (Exception e) {
			// A malformed reply or a failed nested decode lands here and overwrites any success
			// flag that was already set.
			e.printStackTrace();
			result.setSuccess(false);
			result.setMessage("操作失败");
		}
		return result;
	}
	
	public static ActionResult parseResultForList(String json){
		
		ActionResult result = new ActionResult();
		
		try {
			Map<String, String> mapJson = ToolUtil.jsonToMap(json);
			if (mapJson.get("success") != null && mapJson.get("success").equals("true")) {
				result.setSuccess(true);
				// If "result" is not a JSON array, this throws after success was set to true; the
				// catch then resets it, so the caller sees success false and the message "操作失败".
				List<Map<String, String>> list = ToolUtil.jsonToList(mapJson.get("result"));
				result.setResultList(list);
				result.setMessage(mapJson.get("result"));
			}else{
				result.setSuccess(false);
				result.setMessage(mapJson.get("result"));
			}			
		} catch (Exception e) {
			e.printStackTrace();
			result.setSuccess(false);
			result.setMessage("操作失败");
		}
		return result;
	}
	
	public static ActionResult parseResultForMap(String json){
		
		ActionResult result = new ActionResult();
		
		try {
			Map<String, String> mapJson = ToolUtil.jsonToMap(json);
			if (mapJson.get("success") != null && mapJson.get("success").equals("true")) {				
				result.setSuccess(true);
				// As in the list variant, a "result" that is not a JSON object throws here, and
				// the catch turns the whole result into a failure.
				Map<String, String> mapResult = ToolUtil.jsonToMap(mapJson.get("result"));
				result.setMessage(mapJson.get("result"));
				result.setMapList(mapResult);
			}else{
				result.setSuccess(false);
				result.setMessage(mapJson.get("result"));
			}			
		} catch (Exception e) {
			e.printStackTrace();
			result.setSuccess(false);
			result.setMessage("操作失败");
		}
		return result;
	}
	
	public static ActionResult parseResultForPage(String json){
		
		ActionResult result = new ActionResult();
		
		return result;
		
	}
	
}
