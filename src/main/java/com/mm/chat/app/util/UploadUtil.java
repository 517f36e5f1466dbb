/*
 * Sends one file as a multipart POST under the part name "file" and returns the reply body as
 * text. A new client is made for each call, and its connection manager is shut down in finally.
 * Failures come back in the return value, not as exceptions: "error:" plus the status code for a
 * reply other than 200, and "error" for any exception. Callers must therefore check for the
 * "error" prefix.
 */
package com.mm.chat.app.util;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadUtil {

	/**
	 * 上传文件(表单字段 file)，返回服务器的回复，失败返回"error"
	 * 
	 * @param file
	 *            要上传的文件
	 * @param requestUrl
	 *            完整的请求地址
	 */
	public static String uploadFile(File file, String requestUrl) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(requestUrl);
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// Browser-compatible mode writes only the file name and content type in the part
			// headers, as HTML forms do.
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.addPart("file", new FileBody(file));
			HttpEntity entity = builder.build();
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			int resCode = response.getStatusLine().getStatusCode();
			if (resCode == 200) {
				return EntityUtils.toString(response.getEntity(), "utf-8");
			} else {
				// The body of a reply other than 200 is read to the end so the connection is
				// released before shutdown.
				EntityUtils.consume(response.getEntity());
				return "error:" + resCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
