/*
 * Shows a two-option sex picker, marks the option passed in the "sex" extra and returns the choice
 * to the caller. change reads the tapped view's tag into type and swaps the two check marks.
 * submit returns the code in "sex" and a display label in "sexStr" with RESULT_CODE_SELECT_OK.
 */
package com.mm.chat.app.activity.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.util.StringUtil;

public class SelectSexActivity extends BaseActivity {
	String type="0";
	public static final int RESULT_CODE_SELECT_OK=10004;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set and the option pre-marked only when checkCreate() returns false.
		if(!checkCreate()){
			//加载布局
			setContentView(R.layout.user_select_sex);
			type=getIntent().getStringExtra("sex");
			if(StringUtil.stringNotNull(type)){
				// Only "0" marks the first option; any other non-empty value marks the second.
				if(type.equals("0")){
					findViewById(R.id.imgGou1).setVisibility(View.VISIBLE);
					findViewById(R.id.imgGou2).setVisibility(View.GONE);
				}else{
					findViewById(R.id.imgGou1).setVisibility(View.GONE);
					findViewById(R.id.imgGou2).setVisibility(View.VISIBLE);
				}
			}
		}
	}
	public void change(View view){
		type=view.getTag().toString();
		if(type.equals("0")){
			findViewById(R.id.imgGou1).setVisibility(View.VISIBLE);
			findViewById(R.id.imgGou2).setVisibility(View.GONE);
		}else{
			findViewById(R.id.imgGou1).setVisibility(View.GONE);
			findViewById(R.id.imgGou2).setVisibility(View.VISIBLE);
		}
	}
	public void submit(View view){
		Intent intent=new Intent();
		// A missing value is sent as "0", i.e. 男, as the layout marks it.
		if(!StringUtil.stringNotNull(type)){
			type="0";
		}
		intent.putExtra("sex", type);
		// Any code other than "0" gets the label 女.
		if(type.equals("0")){
			intent.putExtra("sexStr", "男");
		}else{
			intent.putExtra("sexStr", "女");
		}
		setResult(RESULT_CODE_SELECT_OK, intent);
		finish();
	}
}
