/*
 * Shows what the user entered on the form, one row per field, so it can be checked before the
 * message is published. Each row pairs AddMessageFormActivity.formList and valueList by index. The
 * screen also collects attached images and tracks a location. Location fields come either from the
 * application's location callback or from the picker in UpdateLatLngActivity, whichever wrote
 * last. After confirmation, SubmitTask uploads images that have no server id and posts the values,
 * location and joined image ids to "release". On success it sets RESULT_CODE_RELEASE_OK and
 * finishes.
 */
package com.mm.chat.app.activity.msg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.location.LocationClient;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.ChatApplication;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.util.UpdateLatLngActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.CustImageView;
import com.mm.chat.app.entity.LocationInfo;
import com.mm.chat.app.entity.MsgInfoExt;
import com.mm.chat.app.entity.MsgTypeForm;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.ImageContainer;
import com.mm.chat.app.view.MenuBottomPopView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddMessageConfirmActivity extends BaseActivity {

	LinearLayout contentList;
	ImageContainer imageContainerList;
	public static final int RESULT_CODE_RELEASE_OK = 1021242;
	String lat = "";
	String lng = "";
	String address = "";
	String province = "";
	String city = "";
	String dis = "";

	public LocationClient mLocationClient;

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread constructing
	 * the activity; the location callback only posts here and the label update runs on that
	 * looper.
	 */
	Handler locHandler = new Handler() {
		public void handleMessage(Message msg) {
			setTextView(R.id.txtLocation, city + dis);
		}
	};

	// 输入类型 text,select,date,keyvalue
	static final String TYPE_TEXT = "text";
	static final String TYPE_TEXT_AREA = "textArea";
	static final String TYPE_SELECT = "select";
	static final String TYPE_DATE = "date";
	static final String TYPE_KEYVALUE = "keyvalue";
	static final String TYPE_KEYWORDS = "keywords";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (checkCreate())
			return;
		setContentView(R.layout.add_message_confirm);
		setTextView(R.id.txtTitle, getIntent().getStringExtra("formName"));
		contentList = (LinearLayout) findViewById(R.id.contentList);
		contentList.removeAllViews();
		// 遍历表单显示相关填写信息
		for (int i = 0; i < AddMessageFormActivity.formList.size(); i++) {
			MsgTypeForm f = new MsgTypeForm(AddMessageFormActivity.formList.get(i));
			MsgInfoExt m = AddMessageFormActivity.valueList.get(i);
			View v = this.getLayoutInflater().inflate(R.layout.add_message_confirm_item,null);
			setTextView(R.id.txtKey, f.getfName(), v);
			if (m.getFormType().equals(TYPE_KEYVALUE)) {
				// A keyvalue value is a JSON list of maps with "key" and "value", joined with a
				// full-width colon and CRLF between entries, none after the last; [{a,1},{b,2}]
				// shows "a：1\r\nb：2".
				List<Map<String, String>> jsonList = ToolUtil.jsonToList(m.getValue());
				String value = "";
				if (jsonList != null && jsonList.size() > 0) {
					for (int j = 0; j < jsonList.size(); j++) {
						if (j == jsonList.size() - 1) {
							value=value+jsonList.get(j).get("key") + "：" + jsonList.get(j).get("value");
						} else {
							value=value+jsonList.get(j).get("key") + "：" + jsonList.get(j).get("value") + "\r\n";
						}
					}
				}

				setTextView(R.id.txtValue, value,v);
			} else {
				setTextView(R.id.txtValue, m.getValue(), v);			
			}

			// When the field has a tip, the row text is rewritten as the raw value followed by the
			// tip, replacing whatever was set above, the joined keyvalue text included.
			if (StringUtil.stringNotNull(f.getTip())) {
				setTextView(R.id.txtValue, m.getValue() + f.getTip(), v);
			} 			
			contentList.addView(v);
		}

		// 显示图片列表
		imageContainerList = (ImageContainer) findViewById(R.id.imageContainerList);
		// Thumbnails are 80dp converted to pixels for this screen's density.
		imageContainerList.init(this, ToolUtil.dip2px(this, 80), 20, true, new ImageContainer.OnItemClickListener() {

			@Override
			public void onClick(final List<CustImageView> imageList, final CustImageView imageView) {
				MenuBottomPopView takePhotoPopWin = new MenuBottomPopView(AddMessageConfirmActivity.this, new String[] {
						"删除", "查看图片" }, new MenuBottomPopView.OnItemClickListener() {

					@Override
					public void onItemClick(int index) {
						// Menu entry 0 removes the tapped image; any other index opens it for
						// viewing.
						if (index == 0) {
							imageContainerList.remove(imageView);
						} else {
							imageContainerList.viewImage(imageView);
						}
					}
				});
				takePhotoPopWin.showAtLocation((View) findViewById(R.id.main_view), Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL, 0, 0);
			}

			@Override
			public void onAddClick() {

				// The picked image comes back through one of the onSetSelectImage overrides below,
				// which add its path to the container.
				showSelectPic(null, false);
			}
		});

		// 初始化定位
		ChatApplication application = (ChatApplication) getApplication();
		// Registers on the application object; onDestroy clears it so the application stops
		// calling into a finished activity.
		application.setLocationCallBack(new ChatApplication.LocationCallBack() {

			@Override
			public void onComplete(LocationInfo info) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("province", info.getProvince());
				map.put("city", info.getCity());
				
				lat = info.getLat();
				lng = info.getLng();
				province = info.getProvince();
				city = info.getCity();
				dis = info.getDis();
				// The automatic address is city plus district with no separator; a picked location
				// instead supplies its own "address" extra.
				address = info.getCity() + info.getDis();
				locHandler.sendEmptyMessage(0);

			}
		});

		// The client belongs to the application and is shared; this screen only starts it.
		mLocationClient = application.mLocationClient;
		mLocationClient.start();

	}

	@Override
	protected void onDestroy() {
		if (mLocationClient != null) {
			((ChatApplication) getApplication()).setLocationCallBack(null);
		}
		super.onDestroy();
	}

	/**
	 * The string overload also calls the base class first, while the file overload only adds the
	 * file's absolute path.
	 */
	public void onSetSelectImage(String stringValue) {
		super.onSetSelectImage(stringValue);
		imageContainerList.addFileImage(stringValue);
	}

	@Override
	public void onSetSelectImage(File file, Bitmap bm) {
		imageContainerList.addFileImage(file.getAbsolutePath());
	}

	public void selectLocation(View v) {
		Intent intent = new Intent(this, UpdateLatLngActivity.class);
		// onActivityResult checks only the result code, not this request code 100.
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A picked location overwrites all six location fields, so a later automatic callback can
		// overwrite them again.
		if (resultCode == UpdateLatLngActivity.RESULT_CODE_SELECT_OK) {// 更新地址
			lat = data.getStringExtra("lat");
			lng = data.getStringExtra("lng");
			province = data.getStringExtra("province");
			city = data.getStringExtra("city");
			dis = data.getStringExtra("dis");
			address = data.getStringExtra("address");
			setTextView(R.id.txtLocation, address);
		}
	}

	public void submit(View v) {

		// Publishing starts only after the user confirms this dialog.
		showDialog("提示", "确定填写完成并发布？", new onDialogClick() {

			@Override
			public void onClick() {

				SubmitTask task = new SubmitTask();
				showWaitTranslate("正在发布...", task);
				task.execute();
			}

		});
	}

	class SubmitTask extends com.mm.chat.app.thread.AsyncTask {

		@Override
		public String doInBackground(String... params) {

			
			try {
				
				Map<String, String> map = new HashMap<String, String>();

				List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
				// Every entry in valueList is serialised through toMap and sent as one JSON list
				// under "dataJson".
				for (int i = 0; i < AddMessageFormActivity.valueList.size(); i++) {
					MsgInfoExt f = AddMessageFormActivity.valueList.get(i);
					dataList.add(f.toMap());
				}

				map.put("dataJson", ToolUtil.listToJson(dataList));
				map.put("lat", lat);
				map.put("lng", lng);
				map.put("address", address);
				map.put("province", province);
				map.put("city", city);
				map.put("dis", dis);

				String imageIds = "";
				// Images that already have a server id reuse it; the others are uploaded one at a
				// time. The first failed upload returns its message and nothing is released. Ids 5
				// and 9 build "5,9," and the trailing comma is cut, giving "5,9"; with no images
				// the value stays "".
				for (int i = 0; i < imageContainerList.getImageList().size(); i++) {

					CustImageView civ = imageContainerList.getImageList().get(i);
					if (StringUtil.stringNotNull(civ.serverId)) {
						imageIds += civ.serverId + ",";
					} else {
						Map<String, Object> fileParams = new HashMap<String, Object>();
						fileParams.put("file", new File(civ.filePath));
						ActionResult result = ToolUtil.parseResult(HttpUtil.doPostFile(
								AddMessageConfirmActivity.this, "fileInfo.do?method=uploadMsgImage", fileParams));
						if (result.isSuccess()) {
							imageIds += result.getMapList().get("id") + ",";
						} else {
							return result.getMessage();
						}
					}
				}
				if (imageIds != null && imageIds.length() > 0) {
					imageIds = imageIds.substring(0, imageIds.length() - 1);
				}

				map.put("images", imageIds);
				
				// Read from this activity's own launching intent, not from the form lists.
				map.put("msgTypeId", getIntent().getStringExtra("msgTypeId"));
				// The same address string is sent as both "address" and "areaDesc".
				map.put("areaDesc", address);
				

				ActionResult result = ToolUtil.parseResult(HttpUtil.doPost(AddMessageConfirmActivity.this, "msgInfo.do?method=release", map));
				
				if (result.isSuccess()) {					
					return "success";
				} else {
					return result.getMessage();
				}

			} catch (Exception e) {

				// Any exception, including one during an upload, ends with this fixed failure
				// message.
				return "发布失败";
			}

		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the wait opened in submit before either branch, so it is closed on success
			// and failure alike.
			hideWait();
			if (result.equals("success")) {
				showTip("发布成功");
				setResult(RESULT_CODE_RELEASE_OK);
				finish();
			} else {
				showTip(result);
			}
		}
	}

}
