/*
 * Sends HTTP requests to SysConstant.serverUrl plus a relative path using Apache HttpClient, with
 * a new DefaultHttpClient for each call. doPost first makes sure a session id exists, replacing
 * device ids that contain "00:00:00" or "ff:ff:ff" with a UUID. It then adds that id and an "ad"
 * flag to the caller's map and sends the map as a UTF-8 form. doPostFile sends a multipart body of
 * text and file parts, and doGet sends a plain GET. Each returns the body on status 200 and
 * otherwise a string starting with "error", rather than throwing.
 */
package com.mm.chat.app.util;

import android.content.Context;

import com.mm.chat.app.activity.common.BaseActivity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
	public static String doPost(Context context, String endUrl) {
		// Passing null skips adding sessionId and "ad", so this overload sends an empty form body.
		return doPost(context, endUrl, null);
	}

	/**
	 * Post 提交的用法,参数和Get参数有所不同，参数需要参数化
	 * 
	 * @param context
	 *            上下文
	 * @param endUrl
	 * @param params
	 * @return
	 */
	public static String doPost(Context context, String endUrl, Map<String, String> params) {
		HttpClient httpClient = null;
		try {
			// The id is cached in the static SysConstant.sessionId and shared by every later
			// request from any caller.
			if (!StringUtil.stringNotNull(SysConstant.sessionId)) {
				SysConstant.sessionId = ToolUtil.getDeviceId(context);
			}
			// These checks run on every call, after the fetch, so even a previously cached id
			// containing either pattern is replaced with a UUID.
			if (SysConstant.sessionId != null && SysConstant.sessionId.contains("00:00:00")) {// 设备号无效时改用UUID
				SysConstant.sessionId = ToolUtil.getUUID(context);
			}
			if (SysConstant.sessionId != null && SysConstant.sessionId.contains("ff:ff:ff")) {// 设备号无效时改用UUID
				SysConstant.sessionId = ToolUtil.getUUID(context);
			}
			if (params != null) {
				// Writes into the caller's own map, so a map reused for another request already
				// carries these keys.
				params.put("sessionId", SysConstant.sessionId);
				params.put("ad", "true");
			}
			// 设置HttpPost请求参数
			List<BasicNameValuePair> p = new LinkedList<BasicNameValuePair>();
			if (params != null) {
				for (String key : params.keySet()) {
					String value = params.get(key);
					p.add(new BasicNameValuePair(key, value));
				}
			}
			String requestUrl = SysConstant.serverUrl + endUrl;
			HttpPost postMethod = new HttpPost(requestUrl);
			// 设置HttpPost请求参数
			postMethod.setEntity(new UrlEncodedFormEntity(p, "utf-8"));
			httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(postMethod);// 执行POST方法
			int resCode = response.getStatusLine().getStatusCode();
			String result = "error";
			// Any other status gives "error:" plus the code, for example "error:404", while an
			// exception gives the bare "error".
			if (resCode == 200) {
				result = EntityUtils.toString(response.getEntity(), "utf-8");
				return result;
			} else {
				result = "error:" + resCode;
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			if (httpClient != null) {
				// Shutting down in finally releases the connection whether the body was read, the
				// status was rejected or an exception was thrown.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * GET 提交的用法,参数和Post参数有所不同，参数不需要参数化，直接附加在URL后面
	 * 
	 * @param url
	 * @return
	 */
	public static String doGet(Context context, String url) {
		String result = "error";
		try {
			// Unlike doPost, this adds no session id and decodes the body without naming a
			// charset; exceptions and non-200 statuses both leave the bare "error".
			String requestUrl = SysConstant.serverUrl + url;
			HttpGet httpRequest = new HttpGet(requestUrl);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String doPostFile(BaseActivity activity, String url, Map<String, Object> params) {
		HttpClient client = null;
		try {
			String requestUrl = SysConstant.serverUrl + url;
			HttpPost post = new HttpPost(requestUrl);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// 通过传入本地文件给服务器端上传
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value instanceof String) {
					builder.addTextBody(key, value.toString());
				} else if (value instanceof File) {
					File file = (File) value;
					builder.addPart(key, new FileBody(file));
				}
			}
			HttpEntity entity = builder.build();
			post.setEntity(entity);// 设置文件
			// http客户端
			client = new DefaultHttpClient();
			HttpResponse response = client.execute(post);
			int resCode = response.getStatusLine().getStatusCode();
			String result = "error";
			if (resCode == 200) {
				result = EntityUtils.toString(response.getEntity(), "utf-8");
				return result;
			} else {
				result = "error:" + resCode;
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
	}
}
