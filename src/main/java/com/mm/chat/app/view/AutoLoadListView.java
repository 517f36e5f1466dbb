/*
 * Shows a list that loads the next page when the footer scrolls into view. init binds the
 * activity, data list and adapter, adds the footer once, and calls reload. loadNextPage fetches
 * page pageIndex + 1 through baseActivity.getData on a new thread and posts the result back to the
 * UI thread. There, onLoaded appends the rows, advances pageIndex and may mark the list complete.
 * isLoading and isComplete block further fetches, and loadId lets reload throw away results from
 * fetches started before it. init must come before reload, since reload uses dataList, adapter and
 * footer.
 */
package com.mm.chat.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;

import java.util.List;
import java.util.Map;

/**
 * 自动分页的列表：滚到底部时自动加载下一页。
 * Pages come from baseActivity.getData(page), page 1 first, on a background thread; the activity
 * calls setTotal on page 1. Loading stops when the list holds total rows or a page comes back
 * empty or null.
 */
public class AutoLoadListView extends ListView {

	BaseActivity baseActivity = null;//界面
	List<Map<String, String>> dataList = null;//数据列表
	SimpleAdapter adapter = null;//adapter

	View footer = null;//底部加载提示
	String loadingText = "正在加载...";//加载中的提示文字

	/**
	 * Written by setTotal, which getData calls on the background thread, and read on the UI thread
	 * in onLoaded.
	 */
	volatile int total = 0;//数据总条数
	int pageIndex = 0;//已加载的页码
	boolean isLoading = false;//加载状态
	boolean isComplete = false;//是否已全部加载
	int loadId = 0;//每次reload加1，丢弃旧的加载结果

	ScrollViewListener scrollViewListener = null;
	/**
	 * The last estimated y passed to the listener; it becomes oldY on the next callback.
	 */
	int oldY = 0;

	public AutoLoadListView(Context context) {
		super(context);
		initScroll();
	}

	public AutoLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroll();
	}

	public AutoLoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScroll();
	}

	private void initScroll() {
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (scrollViewListener != null && getChildCount() > 0) {
					// Rows are taken as equally tall as the first visible one, so y is an estimate in px.
					View first = getChildAt(0);
					// Example: first visible position 3, row height 100, first row top at -40
					// gives y = 300 + 40 = 340.
					int y = firstVisibleItem * first.getHeight() - first.getTop();
					scrollViewListener.onScrollChanged(AutoLoadListView.this, 0, y, 0, oldY);
					oldY = y;
				}
				// The footer is the last item: once it shows, the next page is fetched.
				if (baseActivity != null && !isLoading && !isComplete
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					// isLoading is set at once, so further scroll callbacks do not start a second
					// fetch.
					loadNextPage();
				}
			}
		});
	}

	/**
	 * 绑定数据并加载第一页
	 */
	public void init(BaseActivity baseActivity, List<Map<String, String>> dataList, SimpleAdapter adapter) {
		this.baseActivity = baseActivity;
		this.dataList = dataList;
		this.adapter = adapter;
		// Guards against adding a second footer when init is called again.
		if (footer == null) {
			// Inflated without attaching, because addFooterView adds it; false marks the footer as
			// not selectable.
			footer = baseActivity.getLayoutInflater().inflate(R.layout.public_auto_load_list_view_footer, this, false);
			addFooterView(footer, null, false);
		}
		setAdapter(adapter);
		reload();
	}

	/**
	 * 清空列表，从第一页重新加载
	 */
	public void reload() {
		// A fetch still running captured the old id, so its callback fails the id check and is
		// dropped.
		loadId++;
		isLoading = false;
		isComplete = false;
		pageIndex = 0;
		// Old rows vanish right away rather than when page 1 arrives.
		dataList.clear();
		adapter.notifyDataSetChanged();
		loadNextPage();
	}

	private void loadNextPage() {
		isLoading = true;
		showLoading();
		final int id = loadId;
		// After reload, pageIndex is 0, so this requests page 1.
		final int page = pageIndex + 1;
		new Thread() {
			@Override
			public void run() {
				// Runs off the UI thread; a null result is treated as a failed load.
				final List result = baseActivity.getData(page);
				baseActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (id == loadId) {
							onLoaded(page, result);
						}
					}
				});
			}
		}.start();
	}

	@SuppressWarnings("unchecked")
	private void onLoaded(int page, List result) {
		baseActivity.notifyDataSet();
		pageIndex = page;
		// Page 1 replaces whatever the list holds.
		if (page == 1) {
			dataList.clear();
		}
		if (result != null) {
			dataList.addAll(result);
		}
		adapter.notifyDataSetChanged();
		isLoading = false;
		// A null result marks the list complete, so scrolling stops retrying until reload.
		if (result == null) {
			showComplete("加载失败");
		} else if (result.size() == 0 || dataList.size() >= total) {
			showComplete(dataList.size() == 0 ? "暂无数据" : "已经全部加载完毕");
		}
	}

	private void showLoading() {
		footer.findViewById(R.id.contentLoading).setVisibility(View.VISIBLE);
		footer.findViewById(R.id.contentLoadComplete).setVisibility(View.GONE);
		((TextView) footer.findViewById(R.id.txtLoadingText)).setText(loadingText);
	}

	private void showComplete(String text) {
		// onScroll checks this flag, so nothing more loads until reload.
		isComplete = true;
		footer.findViewById(R.id.contentLoading).setVisibility(View.GONE);
		footer.findViewById(R.id.contentLoadComplete).setVisibility(View.VISIBLE);
		((TextView) footer.findViewById(R.id.loadComplete)).setText(text);
	}

	/**
	 * 加载中显示的文字
	 */
	public void setLoadingText(String loadingText) {
		this.loadingText = loadingText;
		// Before init there is no footer; the stored text is applied at the next showLoading.
		if (footer != null) {
			((TextView) footer.findViewById(R.id.txtLoadingText)).setText(loadingText);
		}
	}

	/**
	 * 设置数据总条数（在 getData 的第一页里调用）
	 */
	public void setTotal(int total) {
		this.total = total;
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	/**
	 * 列表滚动的回调
	 */
	public interface ScrollViewListener {
		void onScrollChanged(AutoLoadListView scrollView, int x, int y, int oldX, int oldY);
	}
}
