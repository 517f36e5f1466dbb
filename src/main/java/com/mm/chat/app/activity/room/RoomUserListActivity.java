/*
 * Shows a chat room's header details and a paged grid of its members, three to a list row, and
 * lets a manager mute or unmute members. onCreate builds an adapter that fills each row by hand
 * from JSON strings, then starts GetRoomInfoTask. That task loads the list of mute durations into
 * timeList and the room details into room, fills the header, and initialises the auto-loading
 * list. getData(page) fetches 30 members per page and packs them into row maps keyed m1, m2 and
 * m3. NoSpeakTask posts a mute change chosen in showNoSpeakDialog and reloads the list on success.
 */
package com.mm.chat.app.activity.room;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.UserDefaultPageActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 群成员列表
 */
public class RoomUserListActivity extends BaseActivity {

	AutoLoadListView listView;
	AsyncLoader loader;
	/**
	 * Filled from the getRoomInfo response in GetRoomInfoTask and read back in its onPostExecute
	 * to fill the header views.
	 */
	Map<String, String> room = new HashMap<String, String>();
	SimpleAdapter adapter = null;
	/**
	 * Rows backing the adapter; each map holds up to three keys, m1 to m3, whose values are member
	 * maps serialised to JSON. It is cleared when page 1 is fetched.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	/**
	 * Taken from the launching intent; it decides whether each cell shows the mute button or the
	 * age text.
	 */
	boolean isManager = false;
	/**
	 * Mute durations from the server, shown as the choices of the mute dialog; the "key" of the
	 * picked entry is sent as timeKey.
	 */
	List<Map<String, String>> timeList = new ArrayList<Map<String, String>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate reports true, setup stops here before any view, adapter or task is
		// created.
		if (checkCreate()) {
			return;
		}
		isManager = this.getIntent().getBooleanExtra("isManager", false);
		loader = new AsyncLoader(this, R.drawable.default_image_01,false);
		this.setContentView(R.layout.room_user_list);
		listView = (AutoLoadListView) findViewById(R.id.listView);
		// Cell width is the screen width minus the spacing, split three ways; for example, a 1080
		// px screen with 120 px spacing gives 320 px, which setHeight also uses as the head image
		// height.
		int spacing = ToolUtil.dip2px(this, 40);
		final int width = (ToolUtil.getScreentWidth(this) - spacing) / 3;
		// The from and to arrays are empty, so SimpleAdapter binds nothing itself; getView fills
		// every cell by hand.
		adapter = new SimpleAdapter(this, dataList, R.layout.app_find_page_2_list_render, new String[] {}, new int[] {}) {
			public View getView(final int position, View convertView, ViewGroup parent) {
				// super.getView may hand back a recycled row, so every cell's visibility,
				// clickability and listeners are reset or reassigned below before the new data is
				// bound.
				View view = super.getView(position, convertView, parent);
				final LinearLayout contentUser1 = (LinearLayout) view.findViewById(R.id.contentUser1);
				final LinearLayout contentUser2 = (LinearLayout) view.findViewById(R.id.contentUser2);
				final LinearLayout contentUser3 = (LinearLayout) view.findViewById(R.id.contentUser3);
				ImageView img1 = (ImageView) contentUser1.findViewById(R.id.imgHead);
				ImageView img2 = (ImageView) contentUser2.findViewById(R.id.imgHead);
				ImageView img3 = (ImageView) contentUser3.findViewById(R.id.imgHead);
				setHeight(img1);
				setHeight(img2);
				setHeight(img3);
				// Both the mute button and the age text are hidden first; then exactly one of them
				// is shown, depending on isManager.
				contentUser1.findViewById(R.id.btnNoSpeak).setVisibility(View.GONE);
				contentUser2.findViewById(R.id.btnNoSpeak).setVisibility(View.GONE);
				contentUser3.findViewById(R.id.btnNoSpeak).setVisibility(View.GONE);
				contentUser1.findViewById(R.id.txtAge).setVisibility(View.GONE);
				contentUser2.findViewById(R.id.txtAge).setVisibility(View.GONE);
				contentUser3.findViewById(R.id.txtAge).setVisibility(View.GONE);
				if (isManager) {
					contentUser1.findViewById(R.id.btnNoSpeak).setVisibility(View.VISIBLE);
					contentUser2.findViewById(R.id.btnNoSpeak).setVisibility(View.VISIBLE);
					contentUser3.findViewById(R.id.btnNoSpeak).setVisibility(View.VISIBLE);
				} else {
					contentUser1.findViewById(R.id.txtAge).setVisibility(View.VISIBLE);
					contentUser2.findViewById(R.id.txtAge).setVisibility(View.VISIBLE);
					contentUser3.findViewById(R.id.txtAge).setVisibility(View.VISIBLE);
				}
				// Each cell starts blank and not clickable, so a short last row (one or two
				// members) leaves its unused cells empty, even on a recycled view.
				contentUser1.setClickable(false);
				contentUser2.setClickable(false);
				contentUser3.setClickable(false);
				for (int i = 0; i < contentUser1.getChildCount(); i++) {
					contentUser1.getChildAt(i).setVisibility(View.GONE);
				}

				for (int i = 0; i < contentUser2.getChildCount(); i++) {
					contentUser2.getChildAt(i).setVisibility(View.GONE);
				}

				for (int i = 0; i < contentUser3.getChildCount(); i++) {
					contentUser3.getChildAt(i).setVisibility(View.GONE);
				}

				// A missing m1, m2 or m3 key means that cell has no member and stays blank.
				final Map<String, String> map = dataList.get(position);

				if (map.get("m1") != null) {
					for (int i = 0; i < contentUser1.getChildCount(); i++) {
						contentUser1.getChildAt(i).setVisibility(View.VISIBLE);
					}
					contentUser1.setClickable(true);
					// Declared final so the click listeners below keep this member's parsed map;
					// NoSpeakTask later writes noSpeakKey into the same map.
					final Map<String, String> data = ToolUtil.jsonToMap(map.get("m1"));
					setTextView(R.id.txtUserName, data.get("userName"), contentUser1);
					setTextView(R.id.txtAge, data.get("age") + "岁", contentUser1);
					String url = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + data.get("headFile");
					loader.displayImage(url, (ImageView) contentUser1.findViewById(R.id.imgHead));
					ImageView imgSex = (ImageView) contentUser1.findViewById(R.id.imgSex);
					// Only a sex value of "1" selects icon_nv; null or any other value falls to
					// icon_nan.
					if (data.get("sex") != null && data.get("sex").equals("1")) {
						imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nv));
					} else {
						imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nan));
					}
					// Tapping the cell opens the member's page, passing the member's id extra.
					contentUser1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(RoomUserListActivity.this, UserDefaultPageActivity.class);
							intent.putExtra("id", data.get("id"));
							startActivity(intent);
						}
					});
					// A non-empty noSpeakKey, as judged by StringUtil.stringNotNull, means the
					// member is already muted, so the button offers "remove"; otherwise it offers
					// "add".
					if (StringUtil.stringNotNull(data.get("noSpeakKey"))) {
						((Button) contentUser1.findViewById(R.id.btnNoSpeak)).setText("取消禁言");
						contentUser1.findViewById(R.id.btnNoSpeak).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showNoSpeakDialog(data, "remove");
							}
						});
					} else {
						((Button) contentUser1.findViewById(R.id.btnNoSpeak)).setText("禁言");
						contentUser1.findViewById(R.id.btnNoSpeak).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showNoSpeakDialog(data, "add");
							}
						});
					}
				}

				// Same binding as the first cell, applied to the second member of the row.
				if (map.get("m2") != null) {
					for (int i = 0; i < contentUser2.getChildCount(); i++) {
						contentUser2.getChildAt(i).setVisibility(View.VISIBLE);
					}
					contentUser2.setClickable(true);
					final Map<String, String> data = ToolUtil.jsonToMap(map.get("m2"));
					setTextView(R.id.txtUserName, data.get("userName"), contentUser2);
					setTextView(R.id.txtAge, data.get("age") + "岁", contentUser2);
					String url = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + data.get("headFile");
					loader.displayImage(url, (ImageView) contentUser2.findViewById(R.id.imgHead));
					ImageView imgSex = (ImageView) contentUser2.findViewById(R.id.imgSex);
					if (data.get("sex") != null && data.get("sex").equals("1")) {
						imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nv));
					} else {
						imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nan));
					}
					contentUser2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(RoomUserListActivity.this, UserDefaultPageActivity.class);
							intent.putExtra("id", data.get("id"));
							startActivity(intent);
						}
					});
					if (StringUtil.stringNotNull(data.get("noSpeakKey"))) {
						((Button) contentUser2.findViewById(R.id.btnNoSpeak)).setText("取消禁言");
						contentUser2.findViewById(R.id.btnNoSpeak).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showNoSpeakDialog(data, "remove");
							}
						});
					} else {
						((Button) contentUser2.findViewById(R.id.btnNoSpeak)).setText("禁言");
						contentUser2.findViewById(R.id.btnNoSpeak).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showNoSpeakDialog(data, "add");
							}
						});
					}
				}

				// Same binding as the first cell, applied to the third member of the row.
				if (map.get("m3") != null) {
					for (int i = 0; i < contentUser3.getChildCount(); i++) {
						contentUser3.getChildAt(i).setVisibility(View.VISIBLE);
					}
					contentUser3.setClickable(true);
					final Map<String, String> data = ToolUtil.jsonToMap(map.get("m3"));
					setTextView(R.id.txtUserName, data.get("userName"), contentUser3);
					setTextView(R.id.txtAge, data.get("age") + "岁", contentUser3);
					String url = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + data.get("headFile");
					loader.displayImage(url, (ImageView) contentUser3.findViewById(R.id.imgHead));
					ImageView imgSex = (ImageView) contentUser3.findViewById(R.id.imgSex);
					if (data.get("sex") != null && data.get("sex").equals("1")) {
						imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nv));
					} else {
						imgSex.setImageDrawable(getResources().getDrawable(R.drawable.icon_nan));
					}
					contentUser3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(RoomUserListActivity.this, UserDefaultPageActivity.class);
							intent.putExtra("id", data.get("id"));
							startActivity(intent);
						}
					});
					if (StringUtil.stringNotNull(data.get("noSpeakKey"))) {
						((Button) contentUser3.findViewById(R.id.btnNoSpeak)).setText("取消禁言");
						contentUser3.findViewById(R.id.btnNoSpeak).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showNoSpeakDialog(data, "remove");
							}
						});
					} else {
						((Button) contentUser3.findViewById(R.id.btnNoSpeak)).setText("禁言");
						contentUser3.findViewById(R.id.btnNoSpeak).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showNoSpeakDialog(data, "add");
							}
						});
					}
				}

				return view;
			}

			// Sets the head image's height to the computed cell width so the images line up across
			// the row; the cast needs the image's parent to be a LinearLayout.
			private void setHeight(ImageView img) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) img.getLayoutParams();
				layoutParams.height = width;
				img.setLayoutParams(layoutParams);
			}
		};
		listView.setLoadingText("正在加载群成员列表...");
		GetRoomInfoTask getRoomInfoTask = new GetRoomInfoTask();
		// The wait display is tied to the task before it is started, and the task's onPostExecute
		// hides it again.
		this.showWaitTranslate("正在加载...", getRoomInfoTask);
		getRoomInfoTask.execute();
	}

	/**
	 * For "add", a selection dialog is built from timeList using each entry's "desc" field, and
	 * the chosen entry's key becomes the mute duration. For "remove", a confirmation dialog runs
	 * the task with an empty timeKey.
	 */
	private void showNoSpeakDialog(final Map<String, String> user, final String oper) {
		if (oper.equals("add")) {
			showSelectDialog("对" + user.get("userName") + "禁言", "desc", timeList, "", true, new OnSelectListener() {
				@Override
				public void itemClick(int position,String value) {
					// position indexes timeList directly, so this relies on the dialog listing the
					// entries in timeList order.
					NoSpeakTask noSpeakTask = new NoSpeakTask(user, timeList.get(position).get("key"), "add");
					showWaitTranslate("正在禁言...", noSpeakTask);
					noSpeakTask.execute();
				}
			});
		} else {
			showDialog("提示", "确定要解除对" + user.get("userName") + "禁言？", new onDialogClick() {
				public void onClick() {
					NoSpeakTask noSpeakTask = new NoSpeakTask(user, "", "remove");
					showWaitTranslate("正在解除禁言...", noSpeakTask);
					noSpeakTask.execute();
				}
			});
		}
	}

	/**
	 * Sends one mute or unmute request for one member of the room given by the intent's roomId,
	 * and updates that member's map when the request succeeds.
	 */
	class NoSpeakTask extends com.mm.chat.app.thread.AsyncTask {
		String oper = "";
		Map<String, String> user;
		String timeKey = "";

		public NoSpeakTask(Map<String, String> user, String timeKey, String oper) {
			this.oper = oper;
			this.user = user;
			this.timeKey = timeKey;
		}

		@Override
		public String doInBackground(String[] args) {
			String result = "";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", user.get("id"));
				params.put("timeKey", timeKey);
				params.put("roomId", getIntent().getStringExtra("roomId"));
				// The method name is built from oper, giving addNoSpeak or removeNoSpeak.
				String json = HttpUtil.doPost(RoomUserListActivity.this, "roomNoSpeak.do?method=" + oper + "NoSpeak", params);
				ActionResult ar = ToolUtil.parseResult(json);
				if (ar.isSuccess()) {
					result = "success";
				} else {
					result = ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "操作失败";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				if (oper.equals("add")) {
					showTip("禁言成功");
				} else {
					showTip("已取消禁言");
				}
				// Stores the sent timeKey on the member's map (the empty string for "remove")
				// before the list reloads, so the cell's button can switch between mute and
				// unmute.
				user.put("noSpeakKey",timeKey);
				listView.reload();
			} else {
				showTip(result);
			}
		}
	}

	/**
	 * Loads the mute durations and the room details one after the other on the background thread;
	 * UI work waits for onPostExecute.
	 */
	class GetRoomInfoTask extends com.mm.chat.app.thread.AsyncTask {
		@Override
		public String doInBackground(String[] args) {
			String result = "";
			try {
                Map<String,String> params = new HashMap<String,String>();
                // The duration list is requested with no parameters; if that call fails, timeList
                // keeps its old contents and the room request still runs.
                String timeJson = HttpUtil.doPost(RoomUserListActivity.this, "roomNoSpeak.do?method=getNoSpeakTimeList", params);
                ActionResult ar1 = ToolUtil.parseResult(timeJson);
                if (ar1.isSuccess()) {
                	timeList.clear();
                	timeList.addAll(ar1.getResultList());
                }
				// The same params map is reused, now carrying roomId for the room details request.
				params.put("roomId", getIntent().getStringExtra("roomId"));
				String json = HttpUtil.doPost(RoomUserListActivity.this, "room.do?method=getRoomInfo", params);
				ActionResult ar = ToolUtil.parseResult(json);
				if (ar.isSuccess()) {
					room.clear();
					// Replaces the previous room contents with the response's map data.
					room.putAll(ar.getMapList());
					result = "success";
				} else {
					result = ar.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "获取群信息失败";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				setTextView(R.id.txtCreateDate, room.get("desc"));
				setTextView(R.id.txtRemark, room.get("desc"));
				setTextView(R.id.txtRoomName, room.get("name"));
				setTextView(R.id.txtArea, room.get("provinceName") + "  " + room.get("cityName") + "  " + room.get("disName"));
				String url = SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + room.get("logo");
				loader.displayImage(url, (ImageView) findViewById(R.id.imgLogo));
			} else {
				showTip(result);
			}
			// For managers, an empty timeList means the mute dialog would have nothing to choose
			// from, so a warning is shown.
			if (isManager) {
				if (timeList == null || timeList.size() <= 0) {
					showTip("获取禁言时间失败，无法进行禁言操作");
				}
			}
			// The list is initialised whether or not the room request succeeded, so members still
			// load when the header fails.
			listView.init(RoomUserListActivity.this, dataList, adapter);
		}
	}

	@Override
	public List getData(int page) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("rows", "30");
			params.put("page", page + "");
			params.put("province", DataUtil.getString(this, SysConstant.provinceKey));
			params.put("city", DataUtil.getString(this, SysConstant.cityKey));
			params.put("lat", "" + SysConstant.currentLat);
			params.put("lng", "" + SysConstant.currentLng);
			params.put("roomId", getIntent().getStringExtra("roomId"));
			String json = HttpUtil.doPost(this, "room.do?method=getRoomUserList", params);
			ActionResult rs = ToolUtil.parseResultForPage(json);
			if (page == 1) {
				dataList.clear();
				// The total is converted from members to rows, rounding up; for example, 31
				// members give 31 / 3 = 10, plus 1 for the remainder, so 11 rows.
				listView.setTotal(rs.getTotal() / 3 + (rs.getTotal() % 3 > 0 ? 1 : 0));
			}
			List<Map<String, String>> list = rs.getResultList();
			List<Map<String, String>> templist = new ArrayList<Map<String, String>>();
			// An empty or missing result list returns an empty list rather than null.
			if (list == null || list.size() <= 0) {
				return templist;
			} else {
				Map<String, String> m1 = null;
				Map<String, String> m2 = null;
				Map<String, String> m3 = null;
				// Walks the page three members at a time. An index past the end throws and is
				// caught, which leaves that slot null; for example, with 31 members, i = 30 fills
				// only m1.
				for (int i = 0; i < list.size(); i += 3) {
					Map<String, String> data = new HashMap<String, String>();
					try {
						m1 = list.get(i);
					} catch (Exception e) {
						m1 = null;
					}
					try {
						m2 = list.get(i + 1);
					} catch (Exception e) {
						m2 = null;
					}
					try {
						m3 = list.get(i + 2);
					} catch (Exception e) {
						m3 = null;
					}
					if (m1 != null) {
						data.put("m1", ToolUtil.mapToJson(m1));
					}
					if (m2 != null) {
						data.put("m2", ToolUtil.mapToJson(m2));
					}
					if (m3 != null) {
						data.put("m3", ToolUtil.mapToJson(m3));
					}
					// Every step adds a row, even a partial one, and each present member is stored
					// as a JSON string for getView to parse.
					templist.add(data);
				}
				return templist;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
