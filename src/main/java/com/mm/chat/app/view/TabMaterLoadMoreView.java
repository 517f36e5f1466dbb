/*
 * Drives paged loading for a ListView that sits inside a MaterialRefreshLayout. init installs the
 * footer and the refresh listener and starts the first DataTask. refresh resets pageIndex to 0,
 * while loadMore keeps it. Each DataTask bumps pageIndex in the background, asks the BaseActivity
 * for that page, then on the UI thread either replaces or appends to the shared dataList and
 * updates the footers. refresh and loadMore do nothing while the current task is unfinished.
 * dataCount, set by callers, is compared with the list size in toLoadingComplete to decide whether
 * more pages remain.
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

public class TabMaterLoadMoreView {
    /**
     * Footer states for changeViewBoyStatus; any value other than Loading or Fail is handled like
     * SUCCESS.
     */
    public static final int BOY_STATUS_SUCCESS = 0;
    public static final int BOY_STATUS_Loading = 1;
    public static final int BOY_STATUS_Fail = 2;

    BaseActivity baseActivity = null;
    ListView listView = null;
    SimpleAdapter adapter = null;
    List dataList = null;
    MaterialRefreshLayout refreshLayout = null;
    /**
     * Total item count expected from the source, supplied through setDataCount. While it is zero,
     * toLoadingComplete treats any non-empty list as complete.
     */
    int dataCount = 0;
    boolean isLoading = false;
    /**
     * Last page requested; 0 before the first fetch, so the next DataTask asks for page 1.
     */
    int pageIndex = 0;
    View viewBoy = null;
    View viewNoData = null;
    DataTask dataTask = null;
    View loading = null;
    LoadingScrollView loadingView = null;

    public TabMaterLoadMoreView(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    public TabMaterLoadMoreView(BaseActivity baseActivity, ListView listView,
            SimpleAdapter adapter, List dataList) {
        this.baseActivity = baseActivity;
        this.listView = listView;
        this.adapter = adapter;
        this.dataList = dataList;
    }
    
    public boolean isLoading(){
    	return this.isLoading;
    }

    public void init(MaterialRefreshLayout materialRefreshLayout) {
        viewBoy = baseActivity.getLayoutInflater().inflate(
                R.layout.public_boy_result_1, null);
        
        viewNoData = baseActivity.getLayoutInflater().inflate(
                R.layout.public_boy_result_2, null);

        // The ListView's direct parent must be a MaterialRefreshLayout, otherwise this cast
        // throws.
        refreshLayout = (MaterialRefreshLayout) listView.getParent();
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

        // The footer is added before setAdapter because ListView on older platform versions
        // rejects footers once an adapter is set.
        listView.addFooterView(viewBoy);
        listView.setAdapter(adapter);
        listView.setFooterDividersEnabled(false);
        changeViewBoyStatus(BOY_STATUS_Loading, "正在加载数据...");

        dataTask = new DataTask();
        dataTask.execute();
        // Load-more stays off until the first task's onPostExecute turns it back on.
        refreshLayout.setLoadMore(false);
    }
    
    /**
     * 刷新
     */
    public void refresh(){
        // A task that is pending or running is left alone; only the spinner is closed so the
        // gesture does not hang.
        if (dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
            refreshLayout.finishRefresh();
            return;
        }
    	// Resetting to 0 makes the new task fetch page 1, whose result replaces dataList.
    	pageIndex = 0;
        dataTask = new DataTask();
        dataTask.execute();
    }
    
    /**
     * 加载下页
     */
    public void loadMore(){
        if (dataTask != null && dataTask.getStatus() != AsyncTask.Status.FINISHED) {
            refreshLayout.finishRefreshLoadMore();
            return;
        }
    	// pageIndex is kept, so this fetches the page after the last one loaded.
    	dataTask = new DataTask();
        dataTask.execute();
    }

    public void toLoadingComplete(int pageIndex_) {
        if (pageIndex_ == 1 && dataList.size() == 0) {
            toLoadNoneData();//加载完毕，没有数据
        } else {
            // Remaining items. For example, dataCount 45 with 20 loaded gives 25, so load-more
            // stays on, while 45 loaded gives 0 and the end-of-data footer is shown.
            int count = dataCount - dataList.size();
            if (count > 0) {
                System.out.println("上拉加载更多数据");
            } else {
            	adapter.notifyDataSetChanged();
            	refreshLayout.setLoadMore(false);
                // Removing before adding keeps the no-data footer from appearing twice when this
                // branch runs again.
                listView.removeFooterView(viewNoData);
                listView.addFooterView(viewNoData);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void toLoadNoneData() {
    }

    private void changeViewBoyStatus(int boyStatus, String text) {
        // A new LoadingScrollView is wrapped around the footer's loading view on each call.
        loading = viewBoy.findViewById(R.id.boy_loading);
        loadingView = new LoadingScrollView(baseActivity, loading);
        TextView txtDesc = (TextView) viewBoy.findViewById(R.id.txtDesc);
        txtDesc.setText(text);
        if (boyStatus == BOY_STATUS_Loading) {
            viewBoy.setVisibility(View.VISIBLE);
            viewBoy.findViewById(R.id.boy_loading).setVisibility(View.VISIBLE);
            loadingView.showAndStart();
            viewBoy.findViewById(R.id.boy_result).setVisibility(View.GONE);
        } else if(boyStatus == BOY_STATUS_Fail) {
            loadingView.hideAndStop();
            viewBoy.findViewById(R.id.boy_loading).setVisibility(View.GONE);
            viewBoy.findViewById(R.id.boy_result).setVisibility(View.VISIBLE);
            viewBoy.setVisibility(View.VISIBLE);
            // Failure leaves viewBoy showing its result text and adds the no-data footer below it.
            listView.addFooterView(viewNoData);
            adapter.notifyDataSetChanged();
        } else if(boyStatus == BOY_STATUS_SUCCESS) {
            loadingView.hideAndStop();
            viewBoy.setVisibility(View.GONE);
            listView.removeFooterView(viewBoy);
            listView.removeFooterView(viewNoData);
            adapter.notifyDataSetChanged();
        }else{
        	loadingView.hideAndStop();
            viewBoy.setVisibility(View.GONE);
            listView.removeFooterView(viewBoy);
            listView.removeFooterView(viewNoData);
            adapter.notifyDataSetChanged();
        }
    }

    public void reload() {
        try {
            // Inside a try so that a missing task cannot stop the reload.
            dataTask.cancel(true);
        } catch (Exception e) {

        }

        dataList.clear();
        listView.removeFooterView(viewBoy);
        // Remove then add, so viewBoy ends up as a single footer whether or not a SUCCESS state
        // had removed it.
        listView.addFooterView(viewBoy);
        listView.removeFooterView(viewNoData);
        adapter.notifyDataSetChanged();
        changeViewBoyStatus(BOY_STATUS_Loading, "正在加载数据...");
        // 延迟 500ms 关闭上拉加载
        new Handler(){
            @Override
            public void handleMessage(Message msg) {
            	refreshLayout.setLoadMore(false);
            };
        }.sendEmptyMessageDelayed(0, 500);
        pageIndex = 0;
        dataTask = new DataTask();
        dataTask.execute();
    }

    public void setDataCount(int count) {
        dataCount = count;
    }

    public int getDataCount() {
        return dataCount;
    }

    class DataTask extends AsyncTask<Void, Void, List> {
        // the page this task asked for; pageIndex is rolled back when the fetch throws
        int page;
        @Override
        protected List doInBackground(Void... params) {

            List data = null;

            try {
                isLoading = true;
                // Runs off the UI thread. The increment happens before the fetch and is undone in
                // the catch, so a page whose fetch threw is requested again next time.
                pageIndex++;
                page = pageIndex;
                // Each fetch waits one second before calling getData.
                Thread.sleep(1000);
                data = baseActivity.getData(pageIndex);
                // An empty list is turned into null so onPostExecute has a single no-data case.
                if (data != null && data.size() != 0) {
                    return data;
                }
                data = null;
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
            refreshLayout.setLoadMore(true);
            baseActivity.notifyDataSet();
            // page, not pageIndex, selects the first-page branch, because a first fetch that threw
            // rolls pageIndex back to 0 while page stays 1.
            if (page == 1) {
            	refreshLayout.finishRefresh();
                // SUCCESS removes both footers first; an empty result then puts the failure footer
                // back.
                changeViewBoyStatus(BOY_STATUS_SUCCESS, "");

                if (result != null && result.size() > 0) {
                    // pageIndex 1 here means the first page arrived, so old rows are cleared
                    // before the new page goes in.
                    if (pageIndex == 1) {
                        dataList.clear();
                    }
                    dataList.addAll(result);
                    adapter.notifyDataSetChanged();
                } else {
                    changeViewBoyStatus(BOY_STATUS_Fail, "未能加载到数据");
                }
            } else {
                if (result != null && result.size() > 0) {
                    dataList.addAll(result);
                    adapter.notifyDataSetChanged();
                    // Scrolls one row past the current first visible position after appending.
                    listView.setSelection(listView.getFirstVisiblePosition() + 1);
                    refreshLayout.finishRefreshLoadMore();
                } else {
                	refreshLayout.finishRefreshLoadMore();
                }
            }
            // Receives pageIndex, so after a first fetch that threw it gets 0 and skips the
            // empty-list check.
            toLoadingComplete(pageIndex);
            // Cleared only here. A task cancelled in reload never reaches onPostExecute, so it
            // leaves isLoading as it was.
            isLoading = false;
        }
    }
}
