/*
 * Shows a user's name, avatar and a QR code built from a phone number. Each value comes from the
 * intent extras when present, and from the current user otherwise.
 */
package com.mm.chat.app.activity.sys;

import android.os.Bundle;
import android.widget.ImageView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;

public class MyCodeActivity extends BaseActivity{
	
	UserInfo user;
	AsyncLoader loader;
	ImageView imgHead;
	ImageView imgCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_code);
		
		user = getCurrentUser();
		String phone = getIntent().getStringExtra("phone");
		String headFile = getIntent().getStringExtra("headFile");
		String userName = getIntent().getStringExtra("userName");
		// missing extras fall back to the current user
		if(!StringUtil.stringNotNull(phone))phone = user.getPhone();
		if(!StringUtil.stringNotNull(headFile))headFile = user.getHeadFile()+"";
		if(!StringUtil.stringNotNull(userName))userName = user.getUserName();
		
		setTextView(R.id.txtUserName, userName);
		
		imgHead = (ImageView) findViewById(R.id.imgHead);
		loader = new AsyncLoader(this, R.drawable.user_head_normal, true);
		// The avatar is requested by its file id from the server's showImage endpoint, with
		// scale=1.
		loader.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + headFile, imgHead);
	
		imgCode = (ImageView) findViewById(R.id.imgCode);
		// The QR code encodes the phone string and is drawn straight into imgCode.
		ToolUtil.createQRImage(phone,imgCode);
	}
	
}
