/*
 * Drives the home screen: a grid of room-type shortcuts above a paged, pull-to-refresh list of
 * nearby rooms. onCreate wires things in order: it installs a location callback and starts
 * location updates, builds the row adapter over dataList, hands list and adapter to loadMoreView,
 * and runs a login with remembered credentials when both are stored. Each location fix is saved as
 * province and city. getData sends these with every page request, and a delayed area-change
 * broadcast copies the city back into the city label. dataList is shared by the adapter,
 * loadMoreView and receiverRoom, which flips a row's isChat flag to change where a click on that
 * row leads.
 */
package com.mm.chat.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.redpacket.RedPacketCenter;
import com.mm.chat.app.activity.room.RoomInfoActivity;
import com.mm.chat.app.activity.room.RoomListActivity;
import com.mm.chat.app.activity.room.RoomSearchListActivity;
import com.mm.chat.app.activity.room.RoomSearchPreActivity;
import com.mm.chat.app.activity.room.RoomTalkingActivity;
import com.mm.chat.app.activity.util.SelectRoomType2Activity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.LocationInfo;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.thread.LoadDefaultRoomTypeTask;
import com.mm.chat.app.thread.UserLoginTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.MaterLoadMoreView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 首页，默认加载于此
 */
public class DefaultPageNewActivity extends BaseActivity {

    ListView listView;

    View headView;
    MaterLoadMoreView loadMoreView;
    AsyncLoader loader;

    /**
     * Backing rows shared by the adapter, loadMoreView and receiverRoom; each map is one room
     * keyed by server field names plus the display keys getData adds.
     */
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter;
    UserInfo user = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = getCurrentUser();
        loader = new AsyncLoader(this, R.drawable.default_image_01, false);
        setContentView(R.layout.app_default_page_new);

        ChatApplication application = (ChatApplication) getApplication();

        // The callback is set before mLocationClient.start() below so it is in place for the first
        // fix; each fix stores the place, updates the city label and uploads the fix.
        application.setLocationCallBack(new ChatApplication.LocationCallBack() {
            @Override
            public void onComplete(LocationInfo locationInfo) {
                // Saves province and city under dataKeyCustCity as a one-element JSON array, e.g.
                // province P and city C become an array holding one object with keys province and
                // city.
                Map<String, String> temp = new HashMap<String, String>();
                temp.put("province", locationInfo.getProvince());
                temp.put("city", locationInfo.getCity());
                List<Map<String, String>> s = new ArrayList<Map<String, String>>();
                s.add(temp);
                JSONArray jsonArray = new JSONArray(s);
                DataUtil.putString(DefaultPageNewActivity.this, "dataKeyCustCity", jsonArray.toString());
                setAddress(locationInfo.getProvince(), locationInfo.getCity());
                UploadLocationTask ut = new UploadLocationTask(locationInfo);
                ut.execute();
            }
        });
        // The client comes from the application object and has to be assigned before InitLocation,
        // which applies options to it, and before start.
        mLocationClient = application.mLocationClient;
        InitLocation();
        mLocationClient.start();
        listView = (ListView) findViewById(R.id.listView);

        materialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.materialRefreshLayout);

        materialRefreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                // Overwrites the stored default room-type list with an empty string before
                // refreshRoomType loads the grid again, then has loadMoreView reload the room
                // rows.
                DataUtil.putString(DefaultPageNewActivity.this, "data.key.room.type.default.list", "");
                refreshRoomType();
                loadMoreView.reload();
            }
        });

        // Once a header is present the ListView wraps the adapter and shifts positions past the
        // header, so getView below can index dataList with its position directly.
        headView = getLayoutInflater().inflate(R.layout.app_default_page_new_head, null);
        listView.addHeaderView(headView);

        // Binds name, area, userCountStr and distanceStr to the row texts; area and the two Str
        // keys are filled in by getData.
        adapter = new SimpleAdapter(this, dataList, R.layout.app_default_page_new_list_render,
                new String[]{"name", "area", "userCountStr", "distanceStr"},
                new int[]{R.id.txtRoomName, R.id.txtArea, R.id.txtUserCount, R.id.txtDistance}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ImageView imgLogo = (ImageView) view.findViewById(R.id.imgLogo);

                final Map<String, String> map = dataList.get(position);
                // The logo is fetched from the server image endpoint using the row's logo id.
                loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + map.get("logo"), imgLogo);
                // Description and keyword lines are set to GONE when their value is empty, so rows
                // without them take no space for them.
                if (StringUtil.stringNotNull(map.get("desc"))) {
                    setTextView(R.id.txtDesc, map.get("desc"), view);
                    view.findViewById(R.id.txtDesc).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.txtDesc).setVisibility(View.GONE);
                }

                if (StringUtil.stringNotNull(map.get("keywordName"))) {
                    // Commas between keywords become a spaced bar, e.g. "a,b" shows as "a | b";
                    // the backslash keeps the bar literal in the regex replacement.
                    setTextView(R.id.txtKeywords, map.get("keywordName").replaceAll(",", " \\| "), view);
                    view.findViewById(R.id.txtKeywords).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.txtKeywords).setVisibility(View.GONE);
                }
                // btnTik shows only when isChating is exactly "1".
                if (StringUtil.stringNotNull(map.get("isChating")) && map.get("isChating").equals("1")) {
                    view.findViewById(R.id.btnTik).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.btnTik).setVisibility(View.GONE);
                }
                // isChat is read from the captured map at click time, so a change made by
                // receiverRoom applies to the next click: "1" opens the chat, any other value
                // opens the room details.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (map.get("isChat").equals("1")) {
                            Intent intent = new Intent(DefaultPageNewActivity.this, RoomTalkingActivity.class);
                            intent.putExtra("roomId", map.get("id"));
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(DefaultPageNewActivity.this, RoomInfoActivity.class);
                            intent.putExtra("roomId", map.get("id"));
                            startActivity(intent);
                        }
                    }
                });
                return view;
            }
        };
        // Created after the adapter because it takes it; it shares dataList with the adapter, and
        // init below ties it to the refresh layout.
        loadMoreView = new MaterLoadMoreView(DefaultPageNewActivity.this, listView, adapter, dataList);
        IntentFilter filterArea = new IntentFilter("action.area.change");
        // Each area-change broadcast re-reads the stored city into txtCityName; the next line
        // fills the label once right away.
        ToolUtil.registerAppReceiver(this, areaReceiver, filterArea);
        setTextView(R.id.txtCityName, DataUtil.getString(DefaultPageNewActivity.this, SysConstant.cityKey));
        loadMoreView.init(materialRefreshLayout);
        String account = DataUtil.getString(DefaultPageNewActivity.this, SysConstant.rememberPhoneKey);
        String pwd = DataUtil.getString(DefaultPageNewActivity.this, SysConstant.rememberLoginPwdKey);
        // Login runs only when both the remembered phone and the password are non-empty; on
        // completion it sends the action.refresh.user_info and action.login.huanxin broadcasts.
        if (StringUtil.stringNotNull(account) && StringUtil.stringNotNull(pwd)) {
            new UserLoginTask(this, account, pwd, new UserLoginTask.OnLoginListener() {
                @Override
                public void onComplete(ActionResult actionResult) {
                    Intent intentRefresh = new Intent("action.refresh.user_info");
                    sendBroadcast(intentRefresh);
                    Intent intent = new Intent("action.login.huanxin");
                    sendBroadcast(intent);
                }
            }).execute();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.room.added");
        filter.addAction("action.room.delete");
        ToolUtil.registerAppReceiver(this, receiverRoom, filter);
        // Loads the room-type grid once at start; pull-to-refresh repeats this.
        refreshRoomType();
    }


    /**
     * 搜索房间
     *
     * @param view
     */
    public void toSearch(View view) {
        Intent intent = new Intent(this, RoomSearchPreActivity.class);
        startActivity(intent);
    }

    /**
     * Finds the first row whose id equals the broadcast roomId and sets its isChat: "1" for added,
     * "0" for delete; a roomId not in dataList changes nothing.
     */
    BroadcastReceiver receiverRoom = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String roomId = intent.getStringExtra("roomId");
            if (intent.getAction().equals("action.room.added")) {
                for (Map<String, String> item : dataList) {
                    if (item.get("id").equals(roomId)) {
                        item.put("isChat", "1");
                        break;
                    }
                }
            } else if (intent.getAction().equals("action.room.delete")) {
                for (Map<String, String> item : dataList) {
                    if (item.get("id").equals(roomId)) {
                        item.put("isChat", "0");
                        break;
                    }
                }
            }
        }
    };

    /*
    * 区域变更的广播事件
    * */
    BroadcastReceiver areaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setTextView(R.id.txtCityName, DataUtil.getString(DefaultPageNewActivity.this, SysConstant.cityKey));
        }
    };

    //进入我的群列表
    public void toMyRoomList(View view) {
        // Request code 100 is shared with the more-types selector; onActivityResult checks only
        // the result code, not this code.
        Intent intent = new Intent(DefaultPageNewActivity.this, RoomListActivity.class);
        startActivityForResult(intent, 100);
    }

    LinearLayout contentRoomType;

    /**
     * 设置房间分类
     */
    private void refreshRoomType() {
        contentRoomType = (LinearLayout) findViewById(R.id.contentRoomType);
        LoadDefaultRoomTypeTask ldt = new LoadDefaultRoomTypeTask(this, new LoadDefaultRoomTypeTask.OnCompleteListener() {
            @Override
            public void onComplete(List<Map<String, String>> list) {
                // Item i goes to row i / 4, cell i % 4 of contentRoomType, e.g. item 5 lands in
                // row 1, cell 1; only the first eight items are placed.
                if (list != null && list.size() > 0) {
                    // Cells past the end of a shorter list stay empty.
                    setRoomType(list.get(0), 0, (LinearLayout) contentRoomType.getChildAt(0));
                    if (list.size() > 1) setRoomType(list.get(1), 1, (LinearLayout) contentRoomType.getChildAt(0));
                    if (list.size() > 2) setRoomType(list.get(2), 2, (LinearLayout) contentRoomType.getChildAt(0));
                    if (list.size() > 3) setRoomType(list.get(3), 3, (LinearLayout) contentRoomType.getChildAt(0));

                    if (list.size() > 4) setRoomType(list.get(4), 0, (LinearLayout) contentRoomType.getChildAt(1));
                    if (list.size() > 5) setRoomType(list.get(5), 1, (LinearLayout) contentRoomType.getChildAt(1));
                    if (list.size() > 6) setRoomType(list.get(6), 2, (LinearLayout) contentRoomType.getChildAt(1));
                    // With seven or fewer types, contentMoreType gets a listener that opens the
                    // full type selector; with eight or more, the eighth type fills the last cell
                    // and no listener is set here.
                    if (list.size() > 7) {
                        setRoomType(list.get(7), 3, (LinearLayout) contentRoomType.getChildAt(1));
                    } else {
                        findViewById(R.id.contentMoreType).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(DefaultPageNewActivity.this, SelectRoomType2Activity.class);
                                startActivityForResult(intent, 100);
                            }
                        });
                    }
                } else {
                    // A null or empty result hides the whole grid.
                    contentRoomType.setVisibility(View.GONE);
                }
            }
        });
        ldt.execute();
    }

    /**
     * 设置房间类型
     *
     * @param map
     * @param index
     * @param content
     */
    private void setRoomType(final Map<String, String> map, int index, LinearLayout content) {
        // index picks a cell within the row view passed as content; the cell's icon and label are
        // filled from the type map.
        ImageView imgIcon = (ImageView) content.getChildAt(index).findViewById(R.id.imgLogo);
        // An icon value starting with "http" is loaded remotely; any other value is treated as a
        // drawable name in this package and resolved through getResource.
        if (map.get("icon").startsWith("http")) {

            loader.displayImage(map.get("icon"), imgIcon);
        } else {
            imgIcon.setImageDrawable(getResources().getDrawable(getResource(map.get("icon"))));
        }

        setTextView(R.id.txtDesc, map.get("name"), content.getChildAt(index).findViewById(R.id.txtDesc));
        // Tapping a cell opens the room search list filtered by this type's id and name.
        content.getChildAt(index).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DefaultPageNewActivity.this, RoomSearchListActivity.class);
                intent.putExtra("roomType", map.get("id"));
                intent.putExtra("roomTypeName", map.get("name"));
                startActivity(intent);
            }
        });
    }

    /**
     * 设置返回的数据：房间类型
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Because only the result code is checked, a selection returned to either request that
        // used code 100 opens the room search list with the returned type.
        if (resultCode == SelectRoomType2Activity.RESULT_CODE_SELECT_OK) {
            Intent intent = new Intent(DefaultPageNewActivity.this, RoomSearchListActivity.class);
            intent.putExtra("roomType", data.getStringExtra("roomType"));
            intent.putExtra("roomTypeName", data.getStringExtra("roomTypeName"));
            startActivity(intent);
        }

    }

    /**
     * 根据图片名获取 drawable 资源 ID
     *
     * @param imageName
     * @return
     */
    public int getResource(String imageName) {
        Context ctx = getBaseContext();
        // getIdentifier returns 0 when no drawable has that name; e.g. "icon_chat" resolves to the
        // id of R.drawable.icon_chat only if that resource exists.
        int resId = getResources().getIdentifier(imageName, "drawable", ctx.getPackageName());
        return resId;
    }

    /**
     * 进入红包中心
     *
     * @param view
     */
    public void toRedPacketCenter(View view) {
        Intent intent = new Intent(this, RedPacketCenter.class);
        startActivity(intent);
    }

    //百度定位客户端
    private LocationClient mLocationClient;
    private MaterialRefreshLayout materialRefreshLayout;


    /**
     * 初始化百度的地图坐标接口，为了获取当前的地址信息
     */
    private void InitLocation() {
        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
        option.setOpenGps(true);//设置是否打开Gps
        option.setCoorType("bd09ll");//设置返回值的坐标类型，即百度的
        option.setScanSpan(1000);//设置定位请求的间隔，单位为毫秒，当小于1000的时候则不会定时请求
        option.setIsNeedAddress(true);//返回的定位结果包含地址信息
        mLocationClient.setLocOption(option);
    }

    /**
     * Stores city and province for getData and the city label, then broadcasts action.area.change
     * after 500 ms through a Handler tied to the calling thread's Looper; areaReceiver picks it
     * up.
     */
    private void setAddress(String province, String city) {
        DataUtil.putString(getApplicationContext(), SysConstant.cityKey, city);
        DataUtil.putString(getApplicationContext(), SysConstant.provinceKey, province);
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Intent intent = new Intent("action.area.change");
                sendBroadcast(intent);
            }
        };
        handler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Posts a request for one page of ten rooms near the stored province and city, the selected
     * ids and the current coordinates, then adds display fields to each returned row.
     */
    @Override
    public List getData(int pageIndex) {
        List<Map<String, String>> list;
        try {

            Map<String, String> parmMap = new HashMap<String, String>();
            parmMap.put("province", DataUtil.getString(this, SysConstant.provinceKey));
            parmMap.put("city", DataUtil.getString(this, SysConstant.cityKey));
            parmMap.put("provinceId", SysConstant.selectProvinceId);
            parmMap.put("cityId", SysConstant.selectCityId);
            // Coordinates go out in their string form, e.g. a double 30.5 is sent as "30.5".
            parmMap.put("lat", SysConstant.currentLat + "");
            parmMap.put("lng", SysConstant.currentLng + "");
            parmMap.put("rows", "10");
            parmMap.put("page", pageIndex + "");
            String jsonText = HttpUtil.doPost(this, "room.do?method=getNearRoom", parmMap);
            ActionResult result = ToolUtil.parseResultForPage(jsonText);
            // Page 1 starts over: loadMoreView drops the old rows, and the server total is recorded
            // for load-more paging.
            if (pageIndex == 1) {
                loadMoreView.setDataCount(result.getTotal());
            }
            list = result.getResultList();
            // Rows get display fields only when the page has any; otherwise the list from the
            // result, which may be null or empty, is returned as is.
            if (list != null && list.size() > 0) {
                for (Map<String, String> item : list) {
                    // userCountStr appends 人 to the count, e.g. "12" becomes "12人"; a missing
                    // count gives "null人".
                    item.put("userCountStr", new StringBuilder(String.valueOf(item.get("userCount"))).append("人").toString());
                    String dis = item.get("distance");
                    item.put("distanceStr", ToolUtil.countDistance(dis));
                    // area joins city and district names with no separator, e.g. "A" and "B" give
                    // "AB".
                    item.put("area", new StringBuilder(String.valueOf(item.get("cityName"))).append(item.get("disName")).toString());
                    item.put("createDateStr", ToolUtil.timeToStr(item.get("createDate"), "yyyy-MM-dd HH:mm:ss"));
                }
                return list;
            }
        } catch (Exception ex) {
            // Any failure in the request or in parsing is logged and yields an empty list instead
            // of an exception.
            ex.printStackTrace();
            list = new ArrayList<Map<String, String>>();
        }
        return list;
    }
    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows it.
     */
    private long exitTime = 0;
    /*
    * 点返回应该是退出程序
    * */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Two back presses within 2000 ms finish the activity, e.g. presses at t and t+1500 ms
            // exit, while t and t+2500 ms show the toast again and restart the window.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();

            } else {
                finish();
            }

            // The back press is consumed in both branches, so the default back handling never runs
            // for it.
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onDestroy() {
        // Releases both receivers registered in onCreate before super.onDestroy runs.
        unregisterReceiver(areaReceiver);
        unregisterReceiver(receiverRoom);
        super.onDestroy();
    }
    /**
     * 将位置信息提交回后台
     */
    class UploadLocationTask extends AsyncTask {
        LocationInfo locationInfo;

        public UploadLocationTask(LocationInfo locationInfo) {
            this.locationInfo = locationInfo;
        }

        @Override
        public String doInBackground(String[] params) {
            // Sends province, city, coordinates, district and street; returns "success" when the
            // server reports success, the server message otherwise, and null if the request or
            // parsing throws.
            try {
                Map<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("province", locationInfo.getProvince());
                dataMap.put("city", locationInfo.getCity());
                dataMap.put("lat", locationInfo.getLat());
                dataMap.put("lng", locationInfo.getLng());
                dataMap.put("dis", locationInfo.getDis());
                dataMap.put("street", locationInfo.getStreet());
                String jsonText = HttpUtil.doPost(DefaultPageNewActivity.this, "userInfo.do?method=uploadLocation", dataMap);
                ActionResult result = ToolUtil.parseResult(jsonText);
                if (result.isSuccess()) {
                    return "success";
                }
                return result.getMessage();
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }

    }
}
