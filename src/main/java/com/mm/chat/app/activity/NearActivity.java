/*
 * Shows a four-tab nearby screen: rooms, users, goods, and a score-mall web page. Each of the
 * three list tabs pairs a ListView, a SimpleAdapter, a backing list and a MaterLoadMoreView.
 * getData(page) fetches one page from the server for the tab named by tabIndex and reshapes its
 * rows to fit that tab's adapter. setPageIndex swaps the visible page and initialises a tab's
 * load-more view only on its first visit. A background task fetches the mall address once at
 * creation and loads it into view4. A city picked in another screen comes back through
 * onActivityResult, is stored, and is broadcast so the receiver can refresh the city label.
 */
package com.mm.chat.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.common.IResultCode;
import com.mm.chat.app.activity.goods.GoodsInfoActivity;
import com.mm.chat.app.activity.room.RoomInfoActivity;
import com.mm.chat.app.activity.user.UserDefaultPageActivity;
import com.mm.chat.app.activity.user.UserLoginActivity;
import com.mm.chat.app.activity.user.score.ScoreMainActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.MallView;
import com.mm.chat.app.view.MaterLoadMoreView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearActivity extends BaseActivity {
	/**
	 * view1 to view3 are inflated here and appended to the content layout, while view4 already
	 * sits in the activity layout and hosts the mall page; setPageIndex keeps at most one of the
	 * four visible.
	 */
	View view1, view2, view3, view4;
	AsyncLoader loader;
	MaterLoadMoreView loadMoreViewQun;
	MaterLoadMoreView loadMoreViewRen;
	MaterLoadMoreView loadMoreViewGoods;
	ListView listViewQun, listViewRen, listViewGoods;
	private MaterialRefreshLayout materialRefreshLayoutQun;
	private MaterialRefreshLayout materialRefreshLayoutRen;
	private MaterialRefreshLayout materialRefreshLayoutGoods;
	/**
	 * The adapters and load-more views both hold these exact list objects, and the adapters read
	 * rows from them by position, so the lists must be filled in place and never replaced.
	 */
	List<Map<String, String>> dataListQun = new ArrayList<Map<String, String>>();
	List<Map<String, String>> dataListRen = new ArrayList<Map<String, String>>();
	List<Map<String, String>> dataListGoods = new ArrayList<Map<String, String>>();
	SimpleAdapter adapterQun, adapterRen, adapterGoods;
	/**
	 * Written only by setPageIndex; getData reads it to choose which endpoint to call and how to
	 * shape the rows.
	 */
	int tabIndex = 0;
	/**
	 * Set by RedirectScoreMallTask in doInBackground on success and read in onPostExecute to load
	 * the mall page.
	 */
	String smallUrl;

	/**
	 * Fires on the "action.area.change" broadcast that onActivityResult sends, and re-reads the
	 * stored city name instead of taking it from the intent.
	 */
	BroadcastReceiver areaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setTextView(R.id.txtCityName,
					DataUtil.getString(NearActivity.this, SysConstant.cityKey));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_find);
		// One image loader is shared by all three adapters, with default_image_01 as its
		// placeholder.
		loader = new AsyncLoader(this, R.drawable.default_image_01, false);
		view1 = getLayoutInflater().inflate(R.layout.app_find_page_1, null);
		listViewQun = (ListView) view1.findViewById(R.id.listView);
		view2 = getLayoutInflater().inflate(R.layout.app_find_page_2, null);
		listViewRen = (ListView) view2.findViewById(R.id.listView);
		view3 = getLayoutInflater().inflate(R.layout.app_find_page_3, null);
		listViewGoods = (ListView) view3.findViewById(R.id.listView);
		// Not inflated like the other three pages, so it is never added to content.
		view4 = findViewById(R.id.view4);
		LinearLayout content = (LinearLayout) findViewById(R.id.content);
		content.addView(view1);
		content.addView(view2);
		content.addView(view3);

		// Pulling down on a page reloads that tab's load-more view. The load-more views are
		// assigned further down in onCreate, which is safe because these listeners only run later,
		// on a user pull.
		materialRefreshLayoutQun = (MaterialRefreshLayout) view1
				.findViewById(R.id.materialRefreshLayout);
		materialRefreshLayoutQun
				.setMaterialRefreshListener(new MaterialRefreshListener() {
					@Override
					public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
						loadMoreViewQun.reload();
					}
				});
		materialRefreshLayoutRen = (MaterialRefreshLayout) view2
				.findViewById(R.id.materialRefreshLayout);
		materialRefreshLayoutRen
				.setMaterialRefreshListener(new MaterialRefreshListener() {
					@Override
					public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
						loadMoreViewRen.reload();
					}
				});
		materialRefreshLayoutGoods = (MaterialRefreshLayout) view3
				.findViewById(R.id.materialRefreshLayout);
		materialRefreshLayoutGoods
				.setMaterialRefreshListener(new MaterialRefreshListener() {
					@Override
					public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
						loadMoreViewGoods.reload();
					}
				});

		// The four keys bound here are not raw server fields; getData adds userCountStr,
		// distanceStr and area to each room row for tab 0. The logo, the description and the click
		// target are bound by hand below.
		adapterQun = new SimpleAdapter(this, dataListQun,
				R.layout.app_find_page_1_list_render, new String[] { "name",
						"area", "userCountStr", "distanceStr" }, new int[] {
						R.id.txtRoomName, R.id.txtArea, R.id.txtUserCount,
						R.id.txtDistance }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				final ImageView imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
				
				final Map<String, String> map = dataListQun.get(position);
				// The image address is the server base URL plus the row's logo id; the loader
				// fetches it into the recycled ImageView.
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + map.get("logo"),imgLogo);
				setTextView(R.id.txtDesc, map.get("desc"), view);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(NearActivity.this,
								RoomInfoActivity.class);
						intent.putExtra("roomId", map.get("id"));
						startActivity(intent);
					}
				});
				return view;
			}
		};

		// Cell size for the user grid: screen width minus 40dp, split three ways. For example, a
		// 1080 px wide screen at 3x density gives (1080 - 120) / 3 = 320 px.
		int dp40 = ToolUtil.dip2px(this, 40f);
		final int width = (ToolUtil.getScreentWidth(this) - dp40) / 3;
		// No keys are bound automatically, because each row holds up to three users that getData
		// packs as JSON strings under m1, m2 and m3.
		adapterRen = new SimpleAdapter(this, dataListRen,
				R.layout.app_find_page_2_list_render, new String[] {}, new int[] {}) {
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				LinearLayout contentUser1 = (LinearLayout) view
						.findViewById(R.id.contentUser1);
				LinearLayout contentUser2 = (LinearLayout) view
						.findViewById(R.id.contentUser2);
				LinearLayout contentUser3 = (LinearLayout) view
						.findViewById(R.id.contentUser3);
				ImageView img1 = (ImageView) contentUser1
						.findViewById(R.id.imgHead);
				ImageView img2 = (ImageView) contentUser2
						.findViewById(R.id.imgHead);
				ImageView img3 = (ImageView) contentUser3
						.findViewById(R.id.imgHead);
				setHeight(img1);
				setHeight(img2);
				setHeight(img3);

				// SimpleAdapter reuses convertView, so every cell is first reset to hidden and
				// unclickable. A cell is shown again only when its key is present, so a short last
				// row does not keep a stale user from a recycled view.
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
				final Map<String, String> map = dataListRen.get(position);
				// The user is decoded back from the JSON string that getData stored, and the
				// decoded map is captured by the click listener for the profile id.
				if (map.get("m1") != null) {
					for (int i = 0; i < contentUser1.getChildCount(); i++) {
						contentUser1.getChildAt(i).setVisibility(View.VISIBLE);
					}
					contentUser1.setClickable(true);
					final Map<String, String> data = ToolUtil.jsonToMap(map.get("m1"));
					setTextView(R.id.txtUserName,
							data.get("userName"), contentUser1);
					setTextView(
							R.id.txtAge,
							data.get("age") + "岁",
							contentUser1);
					loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + data.get("headFile"),(ImageView) contentUser1.findViewById(R.id.imgHead));
					ImageView imgSex = (ImageView) contentUser1
							.findViewById(R.id.imgSex);
					// Only a sex value of "1" selects icon_nv; any other value, including a
					// missing one, selects icon_nan.
					if (data.get("sex") != null
							&& data.get("sex").equals("1")) {
						imgSex.setImageDrawable(getResources().getDrawable(
								R.drawable.icon_nv));
					} else {
						imgSex.setImageDrawable(getResources().getDrawable(
								R.drawable.icon_nan));
					}
					contentUser1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(NearActivity.this,
									UserDefaultPageActivity.class);
							intent.putExtra("id", data.get("id"));
							startActivity(intent);
						}
					});
				}
				// Same steps as the first cell, applied to the second user in the row.
				if (map.get("m2") != null) {
					for (int i = 0; i < contentUser2.getChildCount(); i++) {
						contentUser2.getChildAt(i).setVisibility(View.VISIBLE);
					}
					contentUser2.setClickable(true);
					final Map<String, String> data = ToolUtil.jsonToMap(map.get("m2"));
					setTextView(R.id.txtUserName,
							data.get("userName"), contentUser2);
					setTextView(
							R.id.txtAge,
							data.get("age") + "岁",
							contentUser2);
					loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + data.get("headFile"),(ImageView) contentUser2.findViewById(R.id.imgHead));
					ImageView imgSex = (ImageView) contentUser2
							.findViewById(R.id.imgSex);
					if (data.get("sex") != null
							&& data.get("sex").equals("1")) {
						imgSex.setImageDrawable(getResources().getDrawable(
								R.drawable.icon_nv));
					} else {
						imgSex.setImageDrawable(getResources().getDrawable(
								R.drawable.icon_nan));
					}
					contentUser2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(NearActivity.this,
									UserDefaultPageActivity.class);
							intent.putExtra("id", data.get("id"));
							startActivity(intent);
						}
					});
				}
				// Same steps again, applied to the third user in the row.
				if (map.get("m3") != null) {
					for (int i = 0; i < contentUser3.getChildCount(); i++) {
						contentUser3.getChildAt(i).setVisibility(View.VISIBLE);
					}
					contentUser3.setClickable(true);
					final Map<String, String> data = ToolUtil.jsonToMap(map.get("m3"));
					setTextView(R.id.txtUserName,
							data.get("userName"), contentUser3);
					setTextView(
							R.id.txtAge,
							data.get("age") + "岁",
							contentUser3);
					loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + data.get("headFile"),(ImageView) contentUser3.findViewById(R.id.imgHead));
					ImageView imgSex = (ImageView) contentUser3
							.findViewById(R.id.imgSex);
					if (data.get("sex") != null
							&& data.get("sex").equals("1")) {
						imgSex.setImageDrawable(getResources().getDrawable(
								R.drawable.icon_nv));
					} else {
						imgSex.setImageDrawable(getResources().getDrawable(
								R.drawable.icon_nan));
					}
					contentUser3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(NearActivity.this,
									UserDefaultPageActivity.class);
							intent.putExtra("id", data.get("id"));
							startActivity(intent);
						}
					});
				}

				return view;
			}

			// Sets the head image height to the computed cell width. The cast requires the image's
			// parent in the row layout to be a LinearLayout.
			private void setHeight(ImageView img) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img
						.getLayoutParams();
				params.height = width;
				img.setLayoutParams(params);
			}
		};

		// Every field is set by hand, each with its own suffix or prefix text; a click opens the
		// goods page with both its id and its name.
		adapterGoods = new SimpleAdapter(this, dataListGoods,
				R.layout.app_find_page_3_list_render, new String[] {},
				new int[] {}) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				final Map<String, String> map = dataListGoods.get(position);
				final ImageView imgLogo = (ImageView) view.findViewById(R.id.imgLogo);
				loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + map.get("logo"),imgLogo);
				setTextView(R.id.txtGoodsName, map.get("goodsName"), view);
				setTextView(R.id.txtDesc, "来自群：" + map.get("roomName"), view);
				setTextView(R.id.txtPrice, map.get("price") + "金币", view);
				// City and district names are concatenated with no separator, the same way getData
				// builds the area key.
				setTextView(R.id.txtArea, map.get("cityName") + map.get("disName"), view);
				setTextView(R.id.txtCount, map.get("viewCount") + "次浏览", view);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(NearActivity.this,
								GoodsInfoActivity.class);
						intent.putExtra("goodsId", map.get("id"));
						intent.putExtra("goodsName", map.get("goodsName"));
						startActivity(intent);
					}
				});
				return view;
			}
		};

		
		// Each load-more view is tied to its tab's list view, adapter and backing list;
		// setDataCount is called on these same objects from getData.
		loadMoreViewQun = new MaterLoadMoreView(this, listViewQun, adapterQun,
				dataListQun);
		loadMoreViewRen = new MaterLoadMoreView(this, listViewRen, adapterRen,
				dataListRen);
		loadMoreViewGoods = new MaterLoadMoreView(this, listViewGoods,
				adapterGoods, dataListGoods);
		
		
		// The mall address is fetched once at creation, whichever tab is shown first, so view4 is
		// ready before the user opens the fourth tab.
		RedirectScoreMallTask redirectScoreMallTask = new RedirectScoreMallTask();
		redirectScoreMallTask.execute();
		
		// Opening on tab 0 initialises the room list right away; the other tabs load nothing until
		// they are first selected.
		setPageIndex(0);
		IntentFilter filter = new IntentFilter("action.area.change");
		ToolUtil.registerAppReceiver(this, areaReceiver, filter);

		// Set directly here because the receiver only reacts to later city changes.
		setTextView(R.id.txtCityName,
				DataUtil.getString(this, SysConstant.cityKey));
	}
	
	/**
	 * Posts an empty parameter map to the auto-login endpoint. On success the response message is
	 * the mall address; otherwise the message is passed on to be shown as the error.
	 */
	class RedirectScoreMallTask extends  AsyncTask implements IResultCode{
		@Override
		public String doInBackground(String[] params) {
			String result = null;
			try {
				Map<String, String> map = new HashMap<String, String>();
				String json = HttpUtil.doPost(NearActivity.this,
						"userInfo.do?method=getScoreAutoLogin", map);
				ActionResult res = ToolUtil.parseResult(json);
				if (res.isSuccess()) {
					// Kept in a field rather than returned, because the returned string only
					// signals "success" or carries the error text.
					smallUrl = res.getMessage();
					result = "success";
				} else {
					result = res.getMessage();
				}
				
			} catch (Exception ex) {
				// Any network or parse exception becomes this fixed message, which onPostExecute
				// then shows as a tip.
				result = "获取金币商城地址失败";
				ex.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// Only the literal "success" builds the MallView into view4; any other result is
			// treated as an error message.
			if (result.equals("success")) {
				MallView mallView = new MallView(NearActivity.this,view4);
				mallView.init(smallUrl, new ScoreMainActivity.CreditsListener() {
					@Override
					public void onShareClick(WebView view, String creditsUrl,
							String jsonShareThumbnail, String jsonShareTitle,
							String jsonShareSubTitle) {
						showShare(jsonShareTitle,jsonShareSubTitle,jsonShareThumbnail,creditsUrl);
					}

					@Override
					public void onLoginClick(WebView view, String creditsUrl,
							Activity activity) {
						Intent intent = new Intent(NearActivity.this,
								UserLoginActivity.class);
						// Starts the login screen from the activity that MallView passes in, with
						// request code 100, rather than from this activity.
						activity.startActivityForResult(intent, 100);
					}

					@Override
					public void onLocalRefresh(WebView view, String creditsUrl) {

					}

					@Override
					public void onCopyCode(WebView view, String cardNum) {

						// Both buttons have null listeners, so either one only closes the dialog,
						// which shows the code it was given.
						new AlertDialog.Builder(view.getContext())
								.setTitle("复制券码")
								.setMessage("已复制，券码为：" + cardNum)
								.setPositiveButton("是", null)
								.setNegativeButton("否", null).show();
					}
				});
			} else {
				showTip(result);
			}
		}
	}
	
	public void changeCity(View view){
	}

	/**
	 * Each tab view in the layout must carry a numeric tag from 0 to 3; a non-numeric tag makes
	 * parseInt throw NumberFormatException.
	 */
	public void setPage(View view) {
		int index = Integer.parseInt(view.getTag().toString());
		setPageIndex(index);
	}

	/**
	 * Hides every page and divider and greys every tab label, then shows and highlights only the
	 * chosen one. Any index outside 0 to 3 leaves all four pages hidden.
	 */
	private void setPageIndex(int index) {
		this.tabIndex = index;
		view1.setVisibility(View.GONE);
		view2.setVisibility(View.GONE);
		view3.setVisibility(View.GONE);
        view4.setVisibility(View.GONE);
        
		findViewById(R.id.split1).setVisibility(View.GONE);
		findViewById(R.id.split2).setVisibility(View.GONE);
		findViewById(R.id.split3).setVisibility(View.GONE);
		findViewById(R.id.split4).setVisibility(View.GONE);

		TextView txtTab1 = this.getTextView(R.id.txtTab1);
		TextView txtTab2 = this.getTextView(R.id.txtTab2);
		TextView txtTab3 = this.getTextView(R.id.txtTab3);
		TextView txtTab4 = this.getTextView(R.id.txtTab4);
		
		txtTab1.setTextColor(getResources().getColor(R.color.gray_text));
		txtTab2.setTextColor(getResources().getColor(R.color.gray_text));
		txtTab3.setTextColor(getResources().getColor(R.color.gray_text));
		txtTab4.setTextColor(getResources().getColor(R.color.gray_text));

		if (index == 0) {
			view1.setVisibility(View.VISIBLE);
			// init runs only on the first visit, so switching back to a tab keeps the rows it
			// already loaded.
			if (!loadMoreViewQun.isInit) {
				loadMoreViewQun.init(materialRefreshLayoutQun);
			}
			findViewById(R.id.split1).setVisibility(View.VISIBLE);
			txtTab1.setTextColor(getResources().getColor(R.color.bg_title));
		} else if (index == 1) {
            view2.setVisibility(View.VISIBLE);
			if (!loadMoreViewRen.isInit) {
				loadMoreViewRen.init(materialRefreshLayoutRen);
			}
			findViewById(R.id.split2).setVisibility(View.VISIBLE);
			txtTab2.setTextColor(getResources().getColor(R.color.bg_title));
		} else if (index == 2) {
            view3.setVisibility(View.VISIBLE);
			if (!loadMoreViewGoods.isInit) {
				loadMoreViewGoods.init(materialRefreshLayoutGoods);
			}
			findViewById(R.id.split3).setVisibility(View.VISIBLE);
			txtTab3.setTextColor(getResources().getColor(R.color.bg_title));
		} else if (index == 3) {
            // The mall tab has no load-more view; its content depends only on whether the task
            // managed to build the MallView.
            view4.setVisibility(View.VISIBLE);
            findViewById(R.id.split4).setVisibility(View.VISIBLE);
            txtTab4.setTextColor(getResources().getColor(R.color.bg_title));
		}
	}
	
	// 根据TAB切换使用
	@Override
	public List getData(int page) {
		// Returns one page of rows for the current tab. Any exception is printed and turned into
		// an empty list, so the caller never gets null from the catch path.
		List<Map<String, String>> list;
		try {
			
			// 群
			if (tabIndex == 0) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("province",
						DataUtil.getString(this, SysConstant.provinceKey));
				map.put("city", DataUtil.getString(this, SysConstant.cityKey));
				map.put("provinceId", SysConstant.selectProvinceId);
				map.put("cityId", SysConstant.selectCityId);
				// Latitude and longitude are sent as their string forms, as the server request map
				// takes only strings.
				map.put("lat", SysConstant.currentLat + "");
				map.put("lng", SysConstant.currentLng + "");
				// Rooms are fetched ten per page.
				map.put("rows", "10");
				map.put("page", page + "");
				String json = HttpUtil
						.doPost(this, "room.do?method=getNearRoom", map);
				ActionResult result = ToolUtil.parseResultForPage(json);
				// Page 1 is a reload: the load-more view drops the old rows, and the total count is
				// reset from this response.
				if (page == 1) {
					loadMoreViewQun.setDataCount(result.getTotal());
				}
				list = result.getResultList();

				if (list != null && list.size() > 0) {
					for (Map<String, String> m : list) {
						// These derived keys are exactly the ones adapterQun binds to its text
						// views.
						m.put("userCountStr", m.get("userCount") + "人");
						m.put("distanceStr",
								ToolUtil.countDistance(m.get("distance")));
						m.put("area", m.get("cityName") + m.get("disName"));
						m.put("createDateStr", ToolUtil.timeToStr(
								m.get("createDate"), "yyyy-MM-dd HH:mm:ss"));
					}
				}
			} else if (tabIndex == 1) {
				// 人
				Map<String, String> map = new HashMap<String, String>();
				// Users are fetched thirty per page, which makes ten grid rows of three.
				map.put("rows", "30");
				map.put("page", page + "");
				map.put("province",
						DataUtil.getString(this, SysConstant.provinceKey));
				map.put("city", DataUtil.getString(this, SysConstant.cityKey));
				map.put("lat", SysConstant.currentLat + "");
				map.put("lng", SysConstant.currentLng + "");
				String json = HttpUtil
						.doPost(this, "userInfo.do?method=findNearUser", map);
				ActionResult result = ToolUtil.parseResultForPage(json);
				// The user total is converted into a row count by rounding up. For example, 31
				// users gives 31 / 3 = 10, plus 1 for the remainder, so 11 rows.
				if (page == 1) {
					loadMoreViewRen
							.setDataCount((result.getTotal() / 3)
									+ (result.getTotal() % 3 > 0 ? 1 : 0));
				}
				list = result.getResultList();

				List<Map<String, String>> templist = new ArrayList<Map<String, String>>();
				if (list != null && list.size() > 0) {
					// Groups users three at a time. A get past the end throws and leaves that slot
					// null. For example, 7 users make the rows {0,1,2}, {3,4,5} and {6}, and the
					// last row has only m1.
					for (int i = 0; i < list.size(); i += 3) {
						Map<String, String> m1 = null, m2 = null, m3 = null;
						Map<String, String> mapTemp = new HashMap<String, String>();
						try {
							m1 = list.get(i);
						} catch (Exception ext) {

						}
						try {
							m2 = list.get(i + 1);
						} catch (Exception ext) {

						}
						try {
							m3 = list.get(i + 2);
						} catch (Exception ext) {

						}
						if (m1 != null) {
							// Each user is stored as a JSON string so that the packed row stays a
							// Map<String, String>, the type the adapter's list holds.
							mapTemp.put("m1", ToolUtil.mapToJson(m1));
						}
						if (m2 != null) {
							mapTemp.put("m2", ToolUtil.mapToJson(m2));
						}
						if (m3 != null) {
							mapTemp.put("m3", ToolUtil.mapToJson(m3));
						}
						templist.add(mapTemp);
					}
				}
				// What is returned is the list of packed rows, not of users, which matches the row
				// count passed to setDataCount.
				list = templist;
			} else if (tabIndex == 2) {
				// 物品
				Map<String, String> map = new HashMap<String, String>();
				map.put("province",
						DataUtil.getString(this, SysConstant.provinceKey));
				map.put("city", DataUtil.getString(this, SysConstant.cityKey));
				map.put("provinceId", SysConstant.selectProvinceId);
				map.put("cityId", SysConstant.selectCityId);
				map.put("lat", SysConstant.currentLat + "");
				map.put("lng", SysConstant.currentLng + "");
				map.put("rows", "10");
				map.put("page", page + "");
				String json = HttpUtil.doPost(this, "goods.do?method=find", map);
				ActionResult result = ToolUtil.parseResultForPage(json);
				if (page == 1) {
					loadMoreViewGoods.setDataCount(result.getTotal());
				}
				list = result.getResultList();

				if (list != null && list.size() > 0) {
					for (Map<String, String> m : list) {
						// The area key is built for goods rows too, although adapterGoods builds
						// its own area text from the same two fields.
						m.put("area", m.get("cityName") + m.get("disName"));
						m.put("createDateStr", ToolUtil.timeToStr(
								m.get("createDate"), "yyyy-MM-dd HH:mm:ss"));
					}
				}
			} else {
				// Tab 3, the mall, and any other index have no list data.
				list = new ArrayList<Map<String, String>>();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			list = new ArrayList<Map<String, String>>();
		}
		return list;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 101010 is handled, whatever the request code. Region ids go into
		// SysConstant statics and names into DataUtil, so the next getData request sends the new
		// region.
		if(resultCode == 101010){
			SysConstant.selectCityId = data.getStringExtra("cityId");
			DataUtil.putString(this, SysConstant.provinceKey, data.getStringExtra("provinceName"));
			DataUtil.putString(this, SysConstant.cityKey, data.getStringExtra("cityName"));
			SysConstant.selectProvinceId = data.getStringExtra("provinceId");
			
			// The broadcast only refreshes the city label through areaReceiver; the lists are not
			// reloaded here.
			Intent intent = new Intent("action.area.change");
			sendBroadcast(intent);
		}
	}

	/**
	 * Time of the last back press that showed the exit toast; 0 means none yet.
	 */
	private long exitTime = 0;// 程序退出

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		boolean result;
		if ((key == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			result = true;
			// Two-press exit: a press more than 2000 ms after the last recorded one shows the
			// toast and records the time, and a press within 2000 ms finishes the activity. For
			// example, presses at 0 ms and 1500 ms relative to each other exit, while presses 2500
			// ms apart show the toast twice. The back key is consumed either way.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				this.finish();
				result = true;
			}
		} else {
			result = super.onKeyDown(key, event);
		}
		return result;
	}

	@Override
	public void notifyDataSet() {
	}

}
