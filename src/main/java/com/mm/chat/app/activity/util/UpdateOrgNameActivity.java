/*
 * Edits one text value, given as the value extra, and returns it with RESULT_CODE_WRITE_OK. The
 * tip extra sets the title and the hint. It also switches the field to number input when it names
 * contact details or age. An optional minHeight in dip enlarges the edit area.
 */
package com.mm.chat.app.activity.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.DrawableEditText;

public class UpdateOrgNameActivity extends BaseActivity{
	public final static int RESULT_CODE_WRITE_OK=10005;
	DrawableEditText txtName;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!checkCreate()){
			setContentView(R.layout.update_org_name);
			txtName=(DrawableEditText) this.findViewById(R.id.txtName);
			
			String v=this.getIntent().getStringExtra("value");
			txtName.setText(StringUtil.stringNotNull(v)?v:"");
			
			// Shows the soft keyboard on the field 500 ms after creation rather than at once.
			new Handler(){
	            @Override
	            public void handleMessage(Message msg) {
	            	UpdateOrgNameActivity.this.showInput(UpdateOrgNameActivity.this.txtName.getEditText());
	            }
		    }.sendEmptyMessageDelayed(0, 500);

			String tip=this.getIntent().getStringExtra("tip");
			setTextView(R.id.txtTitle, tip);
			
			if(tip.contains("联系方式")||tip.contains("年龄")){
				// Input type 2 is InputType.TYPE_CLASS_NUMBER, so the numeric keyboard is used.
				txtName.getEditText().setInputType(2);
			}
			
			String minHeight = getIntent().getStringExtra("minHeight");
			if(StringUtil.stringNotNull(minHeight)){
				LinearLayout contentEdit = (LinearLayout) this.findViewById(R.id.contentEdit);
				 
				// minHeight is given in dip; ToolUtil.dip2px converts it to pixels for this
				// screen's density.
				int height = ToolUtil.dip2px(this, Float.parseFloat(minHeight));
			 	contentEdit.setMinimumHeight(height);
			}
			
			txtName.getEditText().setHint("请输入"+this.getIntent().getStringExtra("tip"));
		}
	}
	
	public void submit(View view){
		// Blank input keeps the screen open and repeats the hint text as a tip.
		if(!StringUtil.stringNotNull(txtName.getText().toString())){
			showTip("请输入"+this.getIntent().getStringExtra("tip"));
		}
		else{
			Intent intent=new Intent();
			intent.putExtra("value", txtName.getText().toString());
			setResult(RESULT_CODE_WRITE_OK, intent);
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hideInput(txtName.getEditText());
	}
}
