/*
 * Edits an existing room's logo and description. onCreate copies the launching intent's extras
 * into the room map and fills in the name, type, description and logo from it. Picking an image
 * stores the file for later upload, and picking a room type through SelectRoomTypeActivity
 * refreshes the keyword chips. submit runs SubmitTask, which uploads the new logo first if one was
 * chosen, then posts the room id and description. On success it returns RESULT_CODE_UPDATE_SUCCESS
 * to the caller.
 */
package com.mm.chat.app.activity.room;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.util.SelectRoomTypeActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.util.UploadUtil;
import com.mm.chat.app.view.AutoLinefeedLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RoomUpdateActivity extends BaseActivity {

	/**
	 * Result code the caller can check to learn that the room was changed.
	 */
	public final static int RESULT_CODE_UPDATE_SUCCESS = 10545454;
	String roomId = "";
	AutoLinefeedLayout contentLineBreak;
	String ids = "";
	String names = "";
	EditText txtRemark;
	AsyncLoader loader;

	Map<String, String> room = new HashMap<String, String>();
	ImageView imgLogo;
	/**
	 * Set only by onSetSelectImage; it stays null when the user keeps the current logo, and
	 * SubmitTask then skips the upload.
	 */
	File imageFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_update);
		imgLogo = (ImageView) findViewById(R.id.imgLogo);

		txtRemark = (EditText) findViewById(R.id.txtRemark);
		contentLineBreak = (AutoLinefeedLayout) findViewById(R.id.contentLineBreak);
		contentLineBreak.removeAllViews();
		loader = new AsyncLoader(this, R.drawable.default_image_01, false);

		roomId = getIntent().getStringExtra("roomId");
		// getStringExtra returns null for extras that are not strings, so such keys end up in the
		// map with a null value.
		Iterator it = getIntent().getExtras().keySet().iterator();

		// copy every string extra of the intent into the room map
		while (it.hasNext()) {
			String key = (String) it.next();
			String value = getIntent().getStringExtra(key);
			room.put(key, value);
		}

		setTextView(R.id.txtRemark, room.get("desc"));
		names = room.get("keywordName");
		setTextView(R.id.txtRoomName, room.get("name"));
		setTextView(R.id.txtType, room.get("roomTypeName"));
		loader.displayImage(
				SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + room.get("logo"),
				(ImageView) findViewById(R.id.imgLogo));
	}

	public void showSelectImage(View view) {
		showSelectPic(view, true);
	}

	@Override
	public void onSetSelectImage(File imageFile, Bitmap bitmap) {
		imgLogo.setImageBitmap(bitmap);
		this.imageFile = imageFile;
	}

	public void selectType(View view) {
		Intent intent = new Intent(this, SelectRoomTypeActivity.class);
		intent.putExtra("roomType", room.get("type"));
		intent.putExtra("roomTypeName", room.get("roomTypeName"));
		// Passes the current type so the selection screen can start from it; the request code 100
		// is not checked when the result comes back.
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// result code returned by the room type selection screen
		if (resultCode == SelectRoomTypeActivity.RESULT_CODE_SELECT_OK) {
			// Replaces ids and names with the selection's comma-separated lists, then redraws the
			// chips from names.
			ids = data.getStringExtra("ids");
			names = data.getStringExtra("names");
			refreshKeywords();
		}
	}

	private void refreshKeywords() {
		String[] keyList = names.split(",");
		if (keyList != null && keyList.length > 0) {
			// Both branches show the keyword area; this branch also rebuilds the chips, one per
			// comma-separated name.
			contentLineBreak.removeAllViews();
			findViewById(R.id.contentKeyWords).setVisibility(View.VISIBLE);
			for (int i = 0; i < keyList.length; i++) {
				contentLineBreak.addView(createTextView(keyList[i]));
			}

		} else {
			findViewById(R.id.contentKeyWords).setVisibility(View.VISIBLE);
		}
	}

	private View createTextView(final String text) {
		View view = getLayoutInflater().inflate(R.layout.app_org_list_render_keywords_text, null);
		setTextView(R.id.txtDesc, text, view);
		return view;
	}

	public void submit(View view) {
		SubmitTask task = new SubmitTask();
		showWaitTranslate("正在修改群信息...", task);
		task.execute();
	}

	class SubmitTask extends AsyncTask {

		@Override
		public String doInBackground(String[] params) {

			try {
				Map<String, String> map = new HashMap<String, String>();

				// The upload happens before the update so that the new logo's id can go in the
				// same request; a failed upload returns early and the room is not updated.
				if (imageFile != null && imageFile.exists()) {
					String jsonHead = UploadUtil.uploadFile(imageFile,
							SysConstant.serverUrl + "fileInfo.do?method=uploadImage");
					ActionResult resultHead = ToolUtil.parseResult(jsonHead);
					if (resultHead.isSuccess()) {
						map.put("logo", resultHead.getMapList().get("id"));
					} else {
						return "上传图片失败";
					}
				}

				// Only roomId, desc and the optional logo id are sent.
				map.put("roomId", roomId);
				map.put("desc", txtRemark.getText().toString());
				String json = HttpUtil.doPost(RoomUpdateActivity.this, "room.do?method=doUpdate", map);

				ActionResult result = ToolUtil.parseResult(json);
				if (result.isSuccess()) {
					return "success";
				} else {
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return "修改失败";
		}

		@Override
		protected void onPostExecute(String result) {

			// The wait dialog opened by submit is closed on every outcome.
			hideWait();
			if (result.equals("success")) {
				showTip("群信息修改成功");
				// On success the result code is set before finishing so the caller receives it;
				// any other string, whether a server message or the fallback text, is shown as a
				// tip and the screen stays open.
				RoomUpdateActivity.this.setResult(RESULT_CODE_UPDATE_SUCCESS);
				RoomUpdateActivity.this.finish();
			} else {
				showTip(result);
			}

		};
	}

}
