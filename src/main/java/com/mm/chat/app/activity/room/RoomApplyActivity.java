/*
 * Collects the details for a new room application (logo image, name, region, map location, and a
 * type with keyword tags) and submits them. Each picker is a separate activity started with
 * request code 100, and onActivityResult stores what it returns in the string fields that submit
 * later checks. After a confirm dialog, SubmitTask first uploads the logo, then posts the uploaded
 * file's id with the other fields in a second request. A successful apply sends the
 * "action.refresh.user_info" broadcast and closes the screen.
 */
package com.mm.chat.app.activity.room;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.util.ProvinceActivity;
import com.mm.chat.app.activity.util.SelectRoomTypeActivity;
import com.mm.chat.app.activity.util.UpdateLatLngActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.util.UploadUtil;
import com.mm.chat.app.view.AutoLinefeedLayout;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RoomApplyActivity extends BaseActivity {

	/**
	 * Picker results; all start as empty strings, so submit's checks fail until the matching
	 * picker has returned.
	 */
	String provinceId = "";
	String cityId = "";
	String disId = "";
	String lat = "";
	String lng = "";
	String address = "";
	String ids = "";
	String names = "";
	String roomType = "";
	String roomTypeName = "";
	
	ImageView imgLogo;
	EditText txtRoomName;
	TextView txtLatLng;
	TextView txtArea;
	
	AutoLinefeedLayout contentLineBreak;
	
	/**
	 * Set only by onSetSelectImage; submit requires it to be non-null and to exist on disk before
	 * anything is sent.
	 */
	File imageFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkCreate()) {
			setContentView(R.layout.room_apply);
			imgLogo = (ImageView) findViewById(R.id.imgLogo);
			txtRoomName = (EditText) findViewById(R.id.txtRoomName);
			txtLatLng = (TextView) findViewById(R.id.txtLatLng);
			txtArea = (TextView) findViewById(R.id.txtArea);
			contentLineBreak = (AutoLinefeedLayout) findViewById(R.id.contentLineBreak);
			// Starts with no keyword views; refreshKeywords fills this layout once a room type has
			// been picked.
			contentLineBreak.removeAllViews();
			//首先选择群类型
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					selectType(null);
				}
			}.sendEmptyMessageDelayed(0, 400);
		}
	}
	
	public void selectType(View view) {
		Intent intent = new Intent(this, SelectRoomTypeActivity.class);
		startActivityForResult(intent, 100);
	}
	
	public void selectArea(View view) {
		Intent intent = new Intent(this, ProvinceActivity.class);
		intent.putExtra("level", 3);
		startActivityForResult(intent, 100);
	}
	
	public void selectAddress(View view) {
		Intent intent = new Intent(this, UpdateLatLngActivity.class);
		// Passes the last chosen location, which is empty strings before any pick, to the location
		// picker.
		intent.putExtra("lat", lat);
		intent.putExtra("lng", lng);
		intent.putExtra("address", address);
		startActivityForResult(intent, 100);
	}
	
	/**
	 * All three pickers share request code 100, so the resultCode constant each one returns is
	 * what selects the branch; any other result code leaves every field unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == ProvinceActivity.RESULT_CODE_SELECT_SUCCESS) {
			//地址信息
			provinceId = data.getStringExtra("provinceId");
			cityId = data.getStringExtra("cityId");
			disId = data.getStringExtra("disId");
			// The label joins the three names with " - ", while only the three ids are kept for
			// submission.
			setTextView(R.id.txtArea, data.getStringExtra("provinceName") + " - " + data.getStringExtra("cityName") + " - " + data.getStringExtra("disName"));
		} else if (resultCode == UpdateLatLngActivity.RESULT_CODE_SELECT_OK) {
			//经纬度信息
			lat = data.getStringExtra("lat");
			lng = data.getStringExtra("lng");
			address = data.getStringExtra("address");
			setTextView(R.id.txtLatLng, address + "（" + lat + "|" + lng + "）");
		} else if (resultCode == SelectRoomTypeActivity.RESULT_CODE_SELECT_OK) {
			//设置群关键字
			ids = data.getStringExtra("ids");
			names = data.getStringExtra("names");
			roomType = data.getStringExtra("roomType");
			roomTypeName = data.getStringExtra("roomTypeName");
			setTextView(R.id.txtType, roomTypeName);
			// Tags are rebuilt from names on every type pick, replacing the views from any earlier
			// pick.
			refreshKeywords();
		}
	}
	
	/**
	 * Splits the comma-separated names into one inflated text view each inside the wrapping
	 * layout; for example "a,b,c" yields three views, added in that order.
	 */
	private void refreshKeywords() {
		String[] keyList = names.split(",");
		if (keyList != null && keyList.length > 0) {
			contentLineBreak.removeAllViews();
			findViewById(R.id.contentKeyWords).setVisibility(View.VISIBLE);
			for (int i = 0; i < keyList.length; i++) {
				contentLineBreak.addView(createTextView(keyList[i]));
			}
		} else {
			findViewById(R.id.contentKeyWords).setVisibility(View.VISIBLE);
		}
	}
	
	private View createTextView(String text) {
		// Inflated with no parent; setTextView writes the tag into the row's txtDesc view.
		View view = getLayoutInflater().inflate(R.layout.app_org_list_render_keywords_text, null);
		setTextView(R.id.txtDesc, text, view);
		return view;
	}
	
	public void showSelectImage(View view) {
		showSelectPic(view, true);
	}

	@Override
	public void onSetSelectImage(File imageFile, Bitmap bmp) {
		imgLogo.setImageBitmap(bmp);
		this.imageFile = imageFile;
	}

	public void submit(View view) {
		if (imageFile == null || !imageFile.exists()) {
			showTip("请选择群Logo图片");
			return;
		}
		// Checks run in a fixed order (logo, name, region, location, type) and only the first
		// failing one shows its tip.
		if (!StringUtil.stringNotNull(txtRoomName.getText().toString())) {
			showTip("请输入群名称");
			return;
		}
		if (!StringUtil.stringNotNull(provinceId) || !StringUtil.stringNotNull(cityId) || !StringUtil.stringNotNull(disId)) {
			showTip("请选择所在区域");
			return;
		}
		// Tests the location label's text rather than the lat and lng fields.
		if (!StringUtil.stringNotNull(txtLatLng.getText().toString())) {
			showTip("请选择详细坐标");
			return;
		}
		
		// Besides roomType, ids must be non-empty before the form can be sent.
		if (!StringUtil.stringNotNull(roomType) || ids.length() <= 0) {
			showTip("请选择群分类和标签信息");
			return;
		} 
		
		// No request is made until the user confirms the dialog.
		showDialog("提示", "确定填写完成，开始申请群？", new onDialogClick() {
			public void onClick() {
				SubmitTask task = new SubmitTask();
				showWaitTranslate("正在提交申请...", task);
				task.execute();
			}
		});
	}
	
	class SubmitTask extends AsyncTask {
		@Override
		@SuppressWarnings("unchecked")
		public String doInBackground(String[] params) {
			String result;
			try {
				// The upload comes first because the apply request needs the new file's id, read
				// from the upload reply's map under "id" and sent as "logo".
				String jsonHead = UploadUtil.uploadFile(imageFile, SysConstant.serverUrl + "fileInfo.do?method=uploadImage");
				ActionResult ar = ToolUtil.parseResult(jsonHead);
				Map<String, String> map = new HashMap<String, String>();
				if (ar.isSuccess()) {
					map.put("logo", ar.getMapList().get("id"));
					map.put("provinceId", provinceId);
					map.put("cityId", cityId);
					map.put("disId", disId);
					map.put("lat", lat);
					map.put("lng", lng);
					map.put("keywordId", ids);
					map.put("keywordName", names);
					map.put("name", txtRoomName.getText().toString());
					map.put("type", roomType);
					String json = HttpUtil.doPost(RoomApplyActivity.this, "room.do?method=apply", map);
					ActionResult ar2 = ToolUtil.parseResult(json);
					result = ar2.isSuccess() ? "success" : ar2.getMessage();
				} else {
					result = "上传图片失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "提交失败";
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("申请成功，请等待审核");
				Intent intent = new Intent("action.refresh.user_info");
				sendBroadcast(intent);
				finish();
			} else {
				showTip(result);
			}
		}
	}
}
