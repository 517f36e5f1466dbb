/*
 * Placeholder that swaps a content view for a loading or empty-result panel. One init overload
 * must run before any show or hide call. It inflates the normal or small layout according to them,
 * adds it, and wraps the loading view in LoadingScrollView. showAndStart and showNoneResult hide
 * subView and show the panel; hideAndStop reverses this.
 */
package com.mm.chat.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;

@SuppressLint("NewApi")
public class LoadAndResultView extends LinearLayout {
	String loadingStr = "";

	View view = null;

	View subView;

	View loading = null;

	TextView txtDesc;

	BaseActivity baseActivity;

	LoadingScrollView loadingView = null;

	/**
	 * Layout choice; it stays 0, THEM_NOMAL, unless the four-argument init sets it.
	 */
	int them;

	public static final int THEM_NOMAL = 0;

	public static final int THEM_SMALL = 1;

	public LoadAndResultView(Context context) {
		super(context);
		initView();
	}

	public LoadAndResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public LoadAndResultView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
	}

	public void init(BaseActivity baseActivity, String result, View subView) {
		this.baseActivity = baseActivity;
		this.subView = subView;
		this.loadingStr = result;

		// Only THEM_NOMAL and THEM_SMALL select a layout.
		if (them == THEM_NOMAL) {
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.public_load_and_result, null);
		} else if (them == THEM_SMALL) {
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.public_load_and_result_small, null);
		}
		// This overload finds the spinner by R.id.loading, while the four-argument one uses
		// R.id.boy_loading.
		loading = view.findViewById(R.id.loading);
		txtDesc = (TextView) view.findViewById(R.id.txtDesc);
		addView(view);
		txtDesc.setText(loadingStr);
		loadingView = new LoadingScrollView(baseActivity, loading);
	}

	public void init(BaseActivity baseActivity, String result, View subView,
			int them) {
		this.baseActivity = baseActivity;
		this.subView = subView;
		this.loadingStr = result;
		this.them = them;
		if (them == THEM_NOMAL) {
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.public_load_and_result, null);
		} else if (them == THEM_SMALL) {
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.public_load_and_result_small, null);
		}
		loading = view.findViewById(R.id.boy_loading);
		txtDesc = (TextView) view.findViewById(R.id.txtDesc);
		addView(view);
		txtDesc.setText(loadingStr);
		loadingView = new LoadingScrollView(baseActivity, loading);
	}

	/**
	 * Leaves the loading spinner's visibility and animation as they were; only the text changes to
	 * result.
	 */
	public void showNoneResult(String result) {
		setVisibility(VISIBLE);
		view.setVisibility(VISIBLE);
		subView.setVisibility(GONE);
		txtDesc.setVisibility(View.VISIBLE);
		txtDesc.setText(result);
	}

	/**
	 * Resets the text to loadingStr, replacing any message left by showNoneResult.
	 */
	public void showAndStart() {
		setVisibility(VISIBLE);
		view.setVisibility(VISIBLE);
		loadingView.showAndStart();
		loading.setVisibility(View.VISIBLE);
		txtDesc.setVisibility(View.VISIBLE);
		subView.setVisibility(View.GONE);
		txtDesc.setText(loadingStr);
	}

	/**
	 * Hides the whole panel, stops the animation and shows subView again.
	 */
	public void hideAndStop() {
		setVisibility(GONE);
		view.setVisibility(GONE);
		loadingView.hideAndStop();
		loading.setVisibility(View.GONE);
		txtDesc.setVisibility(View.GONE);
		subView.setVisibility(View.VISIBLE);
	}

}
