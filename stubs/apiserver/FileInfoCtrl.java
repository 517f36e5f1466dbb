/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "fileInfo.do" - uploaded images. Every
 * upload keeps the bytes of the first file part in memory under a new "fileInfo" row and answers
 * {id, serverPath}; showImage serves them by file id, showUserHead by user id (the user's
 * headFile). A "fileInfo" row with a "resource" (a class-path image the server ships, e.g. the shop
 * covers of ShopCtrl.findShopBannerList) serves that resource instead of uploaded bytes. Unknown ids
 * (also "null", "0", "", comma lists) answer HTTP 404. "scale" is ignored.
 */
package apiserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class FileInfoCtrl extends Ctrl {

	private final Map<String, byte[]> bytes = new HashMap<String, byte[]>();

	public Object uploadImage(Req r) {
		return upload(r);
	}

	public Object uploadShopLogo(Req r) {
		return upload(r);
	}

	public Object uploadGoodsBanner(Req r) {
		return upload(r);
	}

	public Object uploadGoodsImage(Req r) {
		return upload(r);
	}

	public Object uploadGoodsPing(Req r) {
		return upload(r);
	}

	public Object uploadMsgImage(Req r) {
		return upload(r);
	}

	public Object showImage(Req r) {
		return image(r.p("id"));
	}

	public Object showUserHead(Req r) {
		Map<String, String> user = db.get("userInfo", r.p("id"));
		return image(user == null ? "" : user.get("headFile"));
	}

	private Object upload(Req r) {
		if (r.file() == null) {
			throw fail("上传图片失败");
		}
		String type = null;
		try {
			type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(r.file()));
		} catch (IOException e) {
			type = null;
		}
		Map<String, String> file = db.insert("fileInfo", row("fileName", r.fileName(),
				"contentType", type != null ? type : "application/octet-stream", "size", String.valueOf(r.file().length)));
		file.put("serverPath", "fileInfo.do?method=showImage&id=" + file.get("id"));
		bytes.put(file.get("id"), r.file());
		return row("id", file.get("id"), "serverPath", file.get("serverPath"));
	}

	private ApiServer.Raw image(String fileId) {
		Map<String, String> file = db.get("fileInfo", fileId);
		byte[] data = file == null ? null : file.get("resource") == null ? bytes.get(fileId) : resource(file.get("resource"));
		return new ApiServer.Raw(file == null ? null : file.get("contentType"), data);
	}

	/** The bytes of a class-path resource (images the server ships, e.g. the shop covers); null when missing. */
	private static byte[] resource(String name) {
		try {
			InputStream in = FileInfoCtrl.class.getClassLoader().getResourceAsStream(name);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
