/*
 * Opens and immediately finishes, so launching it shows no screen of its own.
 */
package com.mm.chat.app.activity.util;

import android.os.Bundle;

import com.mm.chat.app.activity.common.BaseActivity;

public class TempActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
