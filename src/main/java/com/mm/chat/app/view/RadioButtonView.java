/*
 * A LinearLayout that holds a single-choice list. init inflates one row per label, each with an
 * unselected and a selected image, and setTab keeps only the chosen row's selected image visible.
 * Clicking a row or calling setChecked selects it and notifies the change listener.
 * setEnabled(false) blocks setChecked, but row clicks still select.
 */
package com.mm.chat.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.chat.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择按钮
 *
 */
@SuppressLint("NewApi")
public class RadioButtonView extends LinearLayout {

	public RadioButtonView(Context context) {
		super(context);
	}

	public RadioButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadioButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Rows are added in the same order as this list, so a list index is also the option index
	 * passed to the listener.
	 */
	List<ViewHolder> radioList = new ArrayList<ViewHolder>();
	private OnChangeListener onChangeListener;
	private int checkIndex = 0;

	/**
	 * Needs at least one label: the final setTab(0) reads radioList's first entry and throws on an
	 * empty list.
	 */
	public void init(String...args) {
		for (int i = 0; i < args.length; i++) {
			final int index = i;
			View view = LayoutInflater.from(getContext()).inflate(
					R.layout.public_radio_button_item, null);

			ViewHolder holder = new ViewHolder();
			holder.imgNormal = (ImageView) view
					.findViewById(R.id.imgRdoNormal);
			holder.imgSelected = (ImageView) view
					.findViewById(R.id.imgRdoSelect);
			holder.textView = (TextView) view.findViewById(R.id.txtDesc);
			holder.textView.setText(args[i]);
			radioList.add(holder);

			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					setTab(index);
				}
			});

			addView(view);
		}
		// If a listener was set before init, it receives onChange(0) here.
		setTab(0);
	}

	/**
	 * Hides every selected image, then shows the one at index. An index outside 0 to size-1 throws
	 * IndexOutOfBoundsException after checkIndex has already been overwritten.
	 */
	private void setTab(int index) {
		checkIndex = index;
		for (int i = 0; i < radioList.size(); i++) {
			ViewHolder view = radioList.get(i);
			view.imgSelected.setVisibility(View.GONE);
			view.imgNormal.setVisibility(View.VISIBLE);
		}
		radioList.get(index).imgSelected.setVisibility(View.VISIBLE);
		radioList.get(index).imgNormal.setVisibility(View.GONE);
		
		if(onChangeListener != null){
			onChangeListener.onChange(index);
		}
	}
	
	boolean isChange = true;//是否可以改变状态
	
	/**
	 * 禁用/启用
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// isChange is checked only by setChecked; the row click listeners call setTab directly.
		isChange = enabled;
	}


	public interface OnChangeListener {
		public void onChange(int index);
	}
	
	public void setOnChangeListener(OnChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}
	
	/**
	 * 设置当前显示选项
	 */
	public void setChecked(int checkIndex){
		if(isChange){
			setTab(checkIndex);
		}
	}
	
	/**
	 * @return 当前选择索引数值
	 */
	public int getCheckIndex(){
		return checkIndex;
	}

	class ViewHolder {
		public ImageView imgNormal;
		public ImageView imgSelected;
		public TextView textView;

	}
}
