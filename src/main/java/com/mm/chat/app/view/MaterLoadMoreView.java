/*
 * Drives paged loading for a ListView inside a MaterialRefreshLayout. init wires the pull-down and
 * pull-up callbacks to refresh and loadMore, installs a spinner footer and launches the first
 * DataTask. Each task increments the shared pageIndex off the UI thread and fetches that page from
 * the activity's getData. On the UI thread it then replaces dataList for page 1 or appends to it
 * for later pages. toLoadingComplete compares dataList's size with dataCount, which the caller
 * sets, to switch off load-more and add the no-more-data footer. refresh and loadMore close the
 * gesture and return while a task is still pending.
 */
package com.mm.chat.app.view;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;

import java.util.List;

public class MaterLoadMoreView {

	BaseActivity baseActivity = null;//界面
	ListView listView = null;//ListView
	SimpleAdapter adapter = null;//adapter
	/**
	 * The task clears and fills this list and then calls notifyDataSetChanged, so the adapter is
	 * expected to read from this same list.
	 */
	List dataList = null;//数据列表
	MaterialRefreshLayout refreshLayout = null;//刷新控件
	
	/**
	 * Stays 0 unless setDataCount is called, and then every load that leaves items in the list is
	 * treated as the last page.
	 */
	int dataCount = 0;//数据总条数
	boolean isLoading = false;//加载状态
	/**
	 * Number of the last page requested; at 0 the next task fetches page 1.
	 */
	int pageIndex = 0;//页码
	
	View viewBoy = null;
	View viewNoData = null;
	public boolean isInit = false;//是否完成初始化动作
	DataTask dataTask = null;
	
	View loading = null;//加载动画控件
	LoadingScrollView loadingView = null;//加载控制器
	
	public MaterLoadMoreView(BaseActivity baseActivity) {
		super();
		this.baseActivity = baseActivity;
	}
	
	public MaterLoadMoreView(BaseActivity baseActivity, ListView listView, SimpleAdapter adapter, List dataList) {
		super();
		this.baseActivity = baseActivity;
		this.listView = listView;
		this.adapter = adapter;
		this.dataList = dataList;
	}

	/**
	 * @return 判断当前是否正在加载中
	 */
	public boolean isLoading() {
		return isLoading;
	}
	
	/**
	 * 初始化滚动到底部动画
	 */
	public void init() {
		isInit=true;
		viewBoy = baseActivity.getLayoutInflater().inflate(
				R.layout.public_boy_result_1, null);
		viewNoData = baseActivity.getLayoutInflater().inflate(
				R.layout.public_boy_result_2, null);
		
		// This overload requires the ListView's direct parent to be the MaterialRefreshLayout; the
		// other overload takes the layout as an argument.
		refreshLayout = (MaterialRefreshLayout)listView.getParent();
		refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
			@Override
			public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
				refresh();
			}

			@Override
			public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
				loadMore();
			}
		});
		
		
		// Adding the footer before setAdapter works on every Android version; older platforms
		// refused footers added afterwards.
		listView.addFooterView(viewBoy);
		listView.setAdapter(this.adapter);
		
		listView.setFooterDividersEnabled(false);

		changeViewBoyStatus(1, "正在加载数据...");

		dataTask = new DataTask();
		dataTask.execute();
		
		// Pull-up stays off until the first task's onPostExecute turns it on, so no load-more
		// gesture starts during the initial fetch.
		refreshLayout.setLoadMore(false);
	}
	
	/**
	 * 初始化滚动到底部动画
	 */
	public void init(MaterialRefreshLayout materialRefreshLayout) {
		isInit=true;
		viewBoy = baseActivity.getLayoutInflater().inflate(
				R.layout.public_boy_result_1, null);
		viewNoData = baseActivity.getLayoutInflater().inflate(
				R.layout.public_boy_result_2, null);
		
		refreshLayout = materialRefreshLayout;
		refreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
			@Override
			public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
				refresh();
			}

			@Override
			public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
				loadMore();
			}
		});
		
		
		listView.addFooterView(viewBoy);
		listView.setAdapter(this.adapter);
		adapter.notifyDataSetChanged();
		
		listView.setFooterDividersEnabled(false);

		changeViewBoyStatus(1, "正在加载数据...");

		dataTask = new DataTask();
		dataTask.execute();
		
		refreshLayout.setLoadMore(false);
	}

	public void refresh(){
		// A task that is not FINISHED means a fetch is in flight, so the spinner is closed at
		// once. An AsyncTask cannot be executed twice, and two tasks would both change pageIndex.
		if (dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
			refreshLayout.finishRefresh();
			return;
		}
		//重置变量
		this.pageIndex = 0;
		
		// With pageIndex at 0 the new task requests page 1, and its result replaces the list
		// instead of being appended.
		dataTask = new DataTask();
		dataTask.execute();
	}
	
	public void loadMore(){
		if (dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
			refreshLayout.finishRefreshLoadMore();
			return;
		}
		dataTask = new DataTask();
		dataTask.execute();
	}
	
	class DataTask extends AsyncTask<Void, Void, List> {
		// the page this task asked for; pageIndex is rolled back when the fetch throws
		int page;

		@Override
		protected List doInBackground(Void... params) {
			List data = null;
			try {
				isLoading = true;
				// Worked example: after pages 1 and 2, pageIndex is 2 and this task asks for 3. If
				// getData throws, pageIndex drops back to 2, so the next loadMore retries page 3.
				pageIndex++;
				page = pageIndex;
				// The one-second pause comes before every fetch, the first one included.
				Thread.sleep(1000);
				data = baseActivity.getData(pageIndex);
				// An empty page is returned as null, the same as a missing one.
				if (data == null || data.size() == 0) {
					data = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				pageIndex--;
				data = null;
			}
			return data;
		}

		@Override
		protected void onPostExecute(List result) {
			super.onPostExecute(result);
			
			// Re-enables pull-up; toLoadingComplete may switch it off again once all dataCount
			// items are present.
			refreshLayout.setLoadMore(true);
			
			baseActivity.notifyDataSet();
			
			// Page 1 is a first load or a refresh, so the list is replaced rather than appended
			// to.
			if(page == 1){
				refreshLayout.finishRefresh();
				// SUCCESS first removes both footers so an earlier no-data footer does not linger;
				// FAIL adds it back when the page came back empty.
				changeViewBoyStatus(MaterLoadMoreView.BOY_STATUS_SUCCESS, "");
				
				dataList.clear();
				if (result != null && result.size() > 0) {
					dataList.addAll(result);
					adapter.notifyDataSetChanged();
				} else {
					changeViewBoyStatus(MaterLoadMoreView.BOY_STATUS_Fail,
							"未能加载到数据");
				}
			}else{
				if (result != null && result.size() > 0) {
					dataList.addAll(result);
					adapter.notifyDataSetChanged();
					// Moves the top visible row one position down the list so the appended rows
					// start coming into view.
					listView.setSelection(listView.getFirstVisiblePosition() + 1);
				}
				refreshLayout.finishRefreshLoadMore();
			}
			// Receives the shared pageIndex, which has already been rolled back if the fetch
			// threw.
			toLoadingComplete(pageIndex);

			isLoading = false;
		}
	}

	/**
	 * 纯数据为空的情况下做的处理
	 */
	public void toLoadingComplete(int pageIndex) {
		// Only a first page that left the list empty goes to the empty-data hook. Example: with
		// dataCount 45 and 40 items, count is 5 and load-more stays on; at 45 items count is 0, so
		// load-more is disabled and the no-data footer is appended.
		if (pageIndex == 1 && dataList.size() == 0) {
			toLoadNoneData();
		} else {
			int count = this.dataCount - dataList.size();
			if (count > 0) {
				System.out.println("上拉加载更多数据");
			} else {
				adapter.notifyDataSetChanged();
				
				refreshLayout.setLoadMore(false);

				// Removing before adding keeps the footer from being attached twice when several
				// loads reach this branch.
				listView.removeFooterView(viewNoData);
				listView.addFooterView(viewNoData);
				adapter.notifyDataSetChanged();
			}
		}
	}

	//纯数据为空的情况做的处理
	private void toLoadNoneData() {
	}

	/**
	 * 加载进度变量
	 */
	public static final int BOY_STATUS_SUCCESS = 0;
	public static final int BOY_STATUS_Loading = 1;
	public static final int BOY_STATUS_Fail = 2;

	/**
	 * 改变滚到底部的状态
	 */
	private void changeViewBoyStatus(int boyStatus, String str) {

		// Every call looks the footer views up again and builds a new LoadingScrollView;
		// hideAndStop clears whatever animation the view currently holds.
		loading = viewBoy.findViewById(R.id.boy_loading);
		loadingView = new LoadingScrollView(baseActivity, loading);
		TextView txtDesc = (TextView) viewBoy.findViewById(R.id.txtDesc);
		txtDesc.setText(str);

		// Status 1 shows the spinner and hides the result area. Status 2 shows the result text and
		// adds the no-data footer. 0 and any other value hide the spinner footer and detach both
		// footers.
		if (boyStatus == BOY_STATUS_Loading) {
			viewBoy.setVisibility(View.VISIBLE);
			viewBoy.findViewById(R.id.boy_loading).setVisibility(View.VISIBLE);
			loadingView.showAndStart();

			viewBoy.findViewById(R.id.boy_result).setVisibility(View.GONE);

		} else if (boyStatus == BOY_STATUS_Fail) {
			loadingView.hideAndStop();

			viewBoy.findViewById(R.id.boy_loading).setVisibility(View.GONE);

			viewBoy.findViewById(R.id.boy_result).setVisibility(View.VISIBLE);
			viewBoy.setVisibility(View.VISIBLE);

			listView.addFooterView(viewNoData);
			adapter.notifyDataSetChanged();

		} else if (boyStatus == BOY_STATUS_SUCCESS) {
			loadingView.hideAndStop();

			viewBoy.setVisibility(View.GONE);
			// Later loads never add viewBoy back; only reload re-adds it.
			listView.removeFooterView(viewBoy);

			listView.removeFooterView(viewNoData);
			adapter.notifyDataSetChanged();
		} else {
			loadingView.hideAndStop();

			viewBoy.setVisibility(View.GONE);
			listView.removeFooterView(viewBoy);
			listView.removeFooterView(viewNoData);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 重新加载数据
	 */
	public void reload() {
		try{
			// cancel(true) interrupts the background thread, and a cancelled AsyncTask does not
			// run onPostExecute.
			dataTask.cancel(true);
		}catch(Exception ex){}
		dataList.clear();
		listView.removeFooterView(viewBoy);
		listView.addFooterView(viewBoy);
		listView.removeFooterView(viewNoData);
		adapter.notifyDataSetChanged();
		changeViewBoyStatus(1, "正在加载数据...");
		
		// Pull-up is switched off half a second from now. The new task sleeps a full second first,
		// so this normally lands before its onPostExecute turns pull-up back on.
		new Handler(){
			@Override
			public void handleMessage(Message msg) {
				refreshLayout.setLoadMore(false);
			}
		}.sendEmptyMessageDelayed(0, 500);
		
		// Reset to 0 so the new task fetches page 1 and replaces the list.
		pageIndex = 0;
		dataTask = new DataTask();
		dataTask.execute();
	}
	
	/**
	 * 设置数据总条数
	 */
	public void setDataCount(int dataCount){
		this.dataCount = dataCount;
	}
	
	/**
	 * @return 数据总条数
	 */
	public int getDataCount(){
		return this.dataCount;
	}
}
