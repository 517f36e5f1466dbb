/*
 * Static helpers used across the app: decoding server JSON replies into ActionResult and string
 * maps, device identity, time and distance text, emoticon rendering, QR codes, option lists, a
 * stored list of muted rooms, and copying and downloading files. The JSON helpers turn every value
 * into a string and keep nested objects and arrays as JSON text, so callers pass nested results to
 * jsonToMap or jsonToList again. The device UUID and the muted list are kept through DataUtil
 * under the keys declared at the top.
 */
package com.mm.chat.app.util;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mm.chat.app.R;
import com.mm.chat.app.entity.ActionResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolUtil {

	private static final String UUID_KEY = "deviceUUID";
	private static final String NOT_NOTIFY_KEY = "notNotifyRoomList";
	/**
	 * Matches emoticon codes such as "[ee_smile]" and captures "smile", the word characters after
	 * "ee_", for the drawable lookup in showSimleText.
	 */
	private static final Pattern SMILE_PATTERN = Pattern.compile("\\[ee_(\\w+)\\]");

	// ---------------- 服务器回复 ----------------

	/**
	 * 解析服务器回复 {"success":"true","result":...}（ActionResult.parseResult）<br>
	 * result为对象时另放入mapList，为数组时另放入resultList
	 */
	public static ActionResult parseResult(String json) {
		ActionResult ar = ActionResult.parseResult(json);
		String result = ar.getMessage();
		// The first character of the message text decides how it is read again: '{' fills mapList,
		// '[' fills resultList, and anything else, including text with leading spaces, leaves both
		// unset.
		if (result != null && result.startsWith("{")) {
			ar.setMapList(jsonToMap(result));
		} else if (result != null && result.startsWith("[")) {
			ar.setResultList(jsonToList(result));
		}
		return ar;
	}

	/**
	 * 解析分页回复 {"success":"true","total":"N","result":[...]}（ActionResult.parseResultForList 加上 total）
	 */
	public static ActionResult parseResultForPage(String json) {
		ActionResult ar = ActionResult.parseResultForList(json);
		// The whole reply is parsed twice, once for the check and once for the value. total must
		// be integer text such as "35"; otherwise parseInt throws and the exception reaches the
		// caller.
		if (ar.isSuccess() && jsonToMap(json).get("total") != null) {
			ar.setTotal(Integer.parseInt(jsonToMap(json).get("total")));
		}
		return ar;
	}

	// ---------------- JSON ----------------

	/**
	 * JSON对象 -> Map，值为对象/数组时保留为JSON文本
	 */
	public static Map<String, String> jsonToMap(String json) {
		// parseString throws on malformed text and getAsJsonObject throws when the text is an
		// array or a primitive; neither exception is caught here.
		return objectToMap(JsonParser.parseString(json).getAsJsonObject());
	}

	/**
	 * JSON数组 -> List，空文本返回null
	 */
	public static List<Map<String, String>> jsonToList(String json) {
		// Blank text such as "  " returns null rather than an empty list, so callers must check
		// for null.
		if (!StringUtil.stringNotNull(json)) {
			return null;
		}
		return arrayToList(JsonParser.parseString(json).getAsJsonArray());
	}

	public static String mapToJson(Map<String, String> map) {
		return mapToObject(map).toString();
	}

	public static String listToJson(List<Map<String, String>> list) {
		JsonArray array = new JsonArray();
		for (Map<String, String> m : list) {
			array.add(mapToObject(m));
		}
		return array.toString();
	}

	private static JsonObject mapToObject(Map<String, String> map) {
		JsonObject obj = new JsonObject();
		for (Map.Entry<String, String> e : map.entrySet()) {
			// Null values are written as JSON null instead of being dropped, so the key survives a
			// round trip and objectToMap reads it back as null.
			if (e.getValue() == null) {
				obj.add(e.getKey(), JsonNull.INSTANCE);
			} else {
				obj.add(e.getKey(), new JsonPrimitive(e.getValue()));
			}
		}
		return obj;
	}

	private static Map<String, String> objectToMap(JsonObject obj) {
		Map<String, String> map = new HashMap<String, String>();
		for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
			map.put(e.getKey(), elementToString(e.getValue()));
		}
		return map;
	}

	private static List<Map<String, String>> arrayToList(JsonArray array) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (JsonElement el : array) {
			// Elements that are not objects are skipped, so [1,{"a":"b"}] yields a list with a
			// single map.
			if (el.isJsonObject()) {
				list.add(objectToMap(el.getAsJsonObject()));
			}
		}
		return list;
	}

	// 字符串、数字(按服务器写法)取原文，对象、数组取JSON文本
	private static String elementToString(JsonElement el) {
		if (el == null || el.isJsonNull()) {
			return null;
		}
		if (el.isJsonPrimitive()) {
			// Primitives lose their JSON quoting: "abc" gives abc, 12 gives "12" and true gives
			// "true".
			return el.getAsString();
		}
		// Objects and arrays stay as compact JSON text, e.g. {"a":1}, ready to be passed to
		// jsonToMap again.
		return el.toString();
	}

	// ---------------- 设备 ----------------

	public static int getVersionCode(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	/**
	 * 设备号(ANDROID_ID)，取不到时用UUID
	 */
	public static String getDeviceId(Context context) {
		// ANDROID_ID can be null or empty on some devices; the fallback UUID is stored, so later
		// calls return the same value.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!StringUtil.stringNotNull(id)) {
			id = getUUID(context);
		}
		return id;
	}

	/**
	 * 本机保存的UUID，第一次调用时生成
	 */
	public static String getUUID(Context context) {
		// Generated on the first call and saved under deviceUUID; later calls read it back, so it
		// stays the same until the app's data is cleared.
		String uuid = DataUtil.getString(context, UUID_KEY);
		if (!StringUtil.stringNotNull(uuid)) {
			uuid = UUID.randomUUID().toString();
			DataUtil.putString(context, UUID_KEY, uuid);
		}
		return uuid;
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 gives
		// 27.5 + 0.5, which truncates to 28 px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int getScreentWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 服务是否在运行
	 * 
	 * @param className
	 *            服务的完整类名
	 */
	public static boolean isServiceWork(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 200 running services are checked, and each is compared by full class name; on
		// newer platform versions the system returns only the caller's own services.
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(200);
		for (ActivityManager.RunningServiceInfo info : list) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * From API 33 a runtime receiver must declare whether it is exported. NOT_EXPORTED still
	 * receives the app's own sendBroadcast calls, which is all the app's receivers listen for, and
	 * no other app's broadcast with the same action. Older levels have no flag overload.
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	// ---------------- 时间 ----------------

	/**
	 * 按pattern解析时间，转为简短的显示文字(刚刚、x分钟前、今天的时:分、昨天、月日、年月日)
	 */
	public static String timeToStr(String time, String pattern) {
		if (time == null) {
			return "";
		}
		Date date;
		try {
			date = new SimpleDateFormat(pattern).parse(time);
		} catch (Exception e) {
			// Text that does not parse is returned unchanged, so the caller still has something to
			// show.
			return time;
		}
		long diff = System.currentTimeMillis() - date.getTime();
		// The diff >= 0 checks keep future times out of these two branches; future times fall
		// through to the calendar comparisons.
		if (diff >= 0 && diff < 60 * 1000L) {
			return "刚刚";
		}
		if (diff >= 0 && diff < 60 * 60 * 1000L) {
			// Integer division in minutes: a time 150 seconds ago gives 150000 / 60000 = 2, shown
			// as "2分钟前".
			return diff / (60 * 1000L) + "分钟前";
		}
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		if (now.get(Calendar.YEAR) == c.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
			return new SimpleDateFormat("HH:mm").format(date);
		}
		// now is moved back one day to test for yesterday; add moves across the year boundary, so
		// January 1 compared with December 31 of the year before still matches on both year and
		// day.
		now.add(Calendar.DAY_OF_YEAR, -1);
		if (now.get(Calendar.YEAR) == c.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
			return "昨天 " + new SimpleDateFormat("HH:mm").format(date);
		}
		if (now.get(Calendar.YEAR) == c.get(Calendar.YEAR)) {
			return new SimpleDateFormat("M月d日 HH:mm").format(date);
		}
		// Times not caught above, from a different year than the one now holds, are shown as a
		// full date.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/**
	 * 时间文字从fromPattern格式转为toPattern格式，解析不了时原样返回
	 */
	public static String convertTime(String time, String fromPattern, String toPattern) {
		if (time == null) {
			return "";
		}
		try {
			// Each call creates its own formatters, so concurrent calls do not share
			// SimpleDateFormat state.
			Date date = new SimpleDateFormat(fromPattern).parse(time);
			return new SimpleDateFormat(toPattern).format(date);
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * 毫秒数文字 -> 按pattern格式化
	 */
	public static String getTime(String millis, String pattern) {
		// millis must be whole-number text; null or non-numeric text throws NumberFormatException
		// to the caller.
		return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(millis)));
	}

	public static String getCurrentTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	// ---------------- 显示 ----------------

	/**
	 * 距离(米) -> 显示文字，如 "350m"、"1.2km"
	 */
	public static String countDistance(String distance) {
		double d;
		try {
			d = Double.parseDouble(distance);
		} catch (Exception e) {
			return "";
		}
		// Below 1000 the fraction is cut off: "350.7" gives "350m". At 1000 and above one decimal
		// is shown: 1234 gives 1.234, formatted as "1.2km".
		if (d < 1000) {
			return (int) d + "m";
		}
		return new DecimalFormat("0.0").format(d / 1000) + "km";
	}

	/**
	 * 语音长度(秒) -> 空格，语音越长气泡越宽
	 */
	public static String countSpace(String recordTime) {
		int len;
		try {
			// "12.8" is truncated to 12, which gives 24 spaces; the cap at 30 limits the padding
			// to 60 spaces, and a negative length gives an empty string.
			len = (int) Double.parseDouble(recordTime);
		} catch (Exception e) {
			return "";
		}
		if (len > 30) {
			len = 30;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append("  ");
		}
		return sb.toString();
	}

	/**
	 * 表情按钮的tag -> 消息里的表情代码，对应图片 R.drawable.ee_tag
	 */
	public static String getSmile(String tag) {
		return "[ee_" + tag + "]";
	}

	/**
	 * 显示文字，其中的表情代码换成表情图片
	 */
	public static void showSimleText(Context context, String text, TextView textView) {
		if (text == null) {
			text = "";
		}
		SpannableString spannable = new SpannableString(text);
		Matcher m = SMILE_PATTERN.matcher(text);
		while (m.find()) {
			try {
				// Looks up the R.drawable field named ee_ plus the captured name by reflection; a
				// code with no matching drawable throws, and the catch leaves the code text
				// visible.
				int resId = (Integer) R.drawable.class.getDeclaredField("ee_" + m.group(1)).get(null);
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
				// The image covers exactly the matched range, e.g. the ten characters of
				// "[ee_smile]".
				spannable.setSpan(new ImageSpan(context, bitmap), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
				// 没有这个表情就显示原文
			}
		}
		textView.setText(spannable);
	}

	/**
	 * 生成二维码显示到ImageView
	 */
	public static void createQRImage(String text, ImageView imageView) {
		int size = 400;
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// The quiet-zone margin is one module wide, which leaves more room for the code itself
			// inside the 400×400 matrix.
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Row-major index: set modules become opaque black, all others opaque white.
					pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
			imageView.setImageBitmap(bitmap);
		} catch (Exception e) {
			// Encoding failures are printed, and the ImageView keeps its previous image.
			e.printStackTrace();
		}
	}

	/**
	 * 按子项高度之和设置ListView的高度
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) passes an UNSPECIFIED spec, so each item reports its natural height;
			// getView gets no recycled view, so a new item view is built for each position.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers appear only between items: three items of 100 px with a 2 px divider give 300 +
		// 2 × 2 = 304.
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	// ---------------- 校验 ----------------

	/**
	 * 手机号码(1开头，第二位3-9，共11位)
	 */
	public static boolean checkMobileNumber(String phone) {
		// matches needs the whole string to fit: "13812345678" passes, while "12812345678" and
		// "+8613812345678" fail.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	// ---------------- 选项 ----------------

	/**
	 * 距离筛选 key:显示文字 value:距离(米)，""为不限
	 */
	public static List<Map<String, String>> getSearchType2() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(option("不限", ""));
		list.add(option("500米", "500"));
		list.add(option("1千米", "1000"));
		list.add(option("3千米", "3000"));
		list.add(option("5千米", "5000"));
		list.add(option("10千米", "10000"));
		return list;
	}

	/**
	 * 排序 key:显示文字 value:排序字段
	 */
	public static List<Map<String, String>> getSearchType3() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(option("人气最高", "viewCount"));
		list.add(option("距离最近", "distance"));
		list.add(option("最新发布", "createDate"));
		list.add(option("价格最低", "price"));
		return list;
	}

	/**
	 * 配送方式 key:代码 value:名称
	 */
	public static List<Map<String, String>> getSendTypeList() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(option("SJPS", "商家配送"));
		list.add(option("KDPS", "快递配送"));
		list.add(option("PSYPS", "配送员配送"));
		return list;
	}

	/**
	 * Each option is a two-entry map with the keys "key" and "value"; what each side holds differs
	 * per list, as the docs above each list say.
	 */
	private static Map<String, String> option(String key, String value) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("key", key);
		m.put("value", value);
		return m;
	}

	// ---------------- 群消息免打扰 ----------------

	/**
	 * 免打扰的群ID，没有设置过时为null
	 */
	public static List<String> getNotNotifyList(Context context) {
		String str = DataUtil.getString(context, NOT_NOTIFY_KEY);
		if (!StringUtil.stringNotNull(str)) {
			return null;
		}
		// The stored text is a comma-joined list of ids: "3,7" becomes ["3","7"]. It is copied
		// into an ArrayList because Arrays.asList returns a fixed-size list and the callers add to
		// it or remove from it.
		return new ArrayList<String>(Arrays.asList(str.split(",")));
	}

	public static void putNotNotify(Context context, String roomId) {
		List<String> list = getNotNotifyList(context);
		if (list == null) {
			list = new ArrayList<String>();
		}
		// An id already present is not added twice.
		if (!list.contains(roomId)) {
			list.add(roomId);
		}
		saveNotNotify(context, list);
	}

	public static void removeNotNofity(Context context, String roomId) {
		List<String> list = getNotNotifyList(context);
		if (list == null) {
			return;
		}
		// Removes the first equal string. If the list becomes empty, "" is saved, and the next
		// read returns null.
		list.remove(roomId);
		saveNotNotify(context, list);
	}

	private static void saveNotNotify(Context context, List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String s : list) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(s);
		}
		// Joins the ids with commas: ["3","7"] is stored as "3,7", and an empty list is stored as
		// "".
		DataUtil.putString(context, NOT_NOTIFY_KEY, sb.toString());
	}

	// ---------------- 文件 ----------------

	/**
	 * 复制文件
	 */
	public static void copySdcardFile(String fromFile, String toFile) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(fromFile);
			out = new FileOutputStream(toFile);
			// Any failure, such as a missing source file, is printed and not rethrown; both
			// streams are closed in finally in every case.
			copy(in, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * 下载url到本地文件
	 */
	public static void downFile(String url, String path) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Allows 15 seconds to connect and 30 seconds between reads; a timeout throws an
		// IOException to the caller.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		InputStream in = null;
		OutputStream out = null;
		try {
			// Only status 200 is accepted. Any other code throws before the target file is opened,
			// so no empty file is left behind.
			if (conn.getResponseCode() != 200) {
				throw new IOException("下载失败:" + conn.getResponseCode());
			}
			File file = new File(path);
			// A bare file name has no parent directory, hence the null check before creating the
			// directories.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			copy(in, out);
		} finally {
			close(in);
			close(out);
			// The connection is released after both streams are closed, even when the status check
			// throws.
			conn.disconnect();
		}
	}

	/**
	 * 读取图片，长边不超过maxSize
	 */
	public static Bitmap getBitmapFromUri(Context context, Uri uri, int maxSize) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass decodes only the bounds, filling outWidth and outHeight without
		// allocating pixels; the stream is consumed by this pass, so it is reopened for the real
		// decode.
		opts.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, opts);
		} finally {
			close(in);
		}
		int sample = 1;
		// The sample size doubles until the long side fits: for 4000×3000 with maxSize 1000,
		// 4000/1 and 4000/2 are too large and 4000/4 = 1000 stops at 4. If reading the bounds
		// failed, outWidth is -1 and the sample stays 1.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > maxSize) {
			sample *= 2;
		}
		// Fresh options, so inJustDecodeBounds is false for the real decode.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			close(in);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int len;
		// Reads up to 8192 bytes at a time until read returns -1, and writes only the bytes
		// actually read.
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		out.flush();
	}

	/**
	 * Close failures are printed and ignored, so a failure closing the first stream in a finally
	 * block still lets the second one be closed.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
