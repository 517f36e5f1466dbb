/*
 * Shows the goods_add_success layout and nothing more; it keeps no state and sets no handlers of
 * its own.
 */
package com.mm.chat.app.activity.goods;

import android.os.Bundle;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;

//添加商品成功
public class AddGoodsSuccessActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_add_success);
	}
	
}
