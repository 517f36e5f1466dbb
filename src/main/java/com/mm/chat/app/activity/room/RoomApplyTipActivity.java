/*
 * Shows a static screen of tips about applying for a room and, from toFeedBack, opens the feedback
 * activity; the layout is set only when checkCreate() returns false.
 */
package com.mm.chat.app.activity.room;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.sys.FeedBackActivity;

public class RoomApplyTipActivity extends BaseActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkCreate()) {
			setContentView(R.layout.room_apply_tip);
		}
	}
	
	public void toFeedBack(View view) {
		Intent intent = new Intent(RoomApplyTipActivity.this, FeedBackActivity.class);
		startActivity(intent);
	}
	
}
