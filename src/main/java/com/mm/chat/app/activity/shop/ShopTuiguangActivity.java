/*
 * Offers two promotion paths, each ending in a choice between two red-packet release screens. The
 * shop path passes the shop id, name and logo received from the launching intent. The goods path
 * first starts a goods picker for a result, then forwards the chosen goods' id, name and logo.
 * Both paths share the two-entry selectList shown by showSelectDialog.
 */
package com.mm.chat.app.activity.shop;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.user.red.RedPacketReleaseActivity;
import com.mm.chat.app.activity.user.red.RedPacketReleaseMoneyActivity;
import com.mm.chat.app.activity.util.SelectGoodsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopTuiguangActivity extends BaseActivity {
	/**
	 * The dialog index follows the order of this list: entry 0 opens the money screen and entry 1
	 * opens the other release screen.
	 */
	List<Map<String, String>> selectList=new ArrayList<Map<String, String>>();
	String shopId="",goodsId="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_tuiguang);
		shopId=getIntent().getStringExtra("shopId");
		Map<String, String> map=new HashMap<>();
		map.put("key", "发现金红包");
		Map<String, String> map2=new HashMap<>();
		map2.put("key", "发金币红包");
		selectList.add(map);
		selectList.add(map2);
		
	}
	/**
	 * 点击进去发送货币
	 * @param view
	 */
	public void releaseShopRedPacket(View view){
		// Clears any goods chosen earlier, since this path sends shop details only.
		goodsId="";
		// Both dialogs display each entry's "key" value as its label.
		showSelectDialog("", "key", selectList, "", true, new OnSelectListener() {
			
			@Override
			public void itemClick(int index, String id) {
				if(index==0){
					Intent intent=new Intent(ShopTuiguangActivity.this,RedPacketReleaseMoneyActivity.class);
					intent.putExtra("shopId",shopId);
					intent.putExtra("shopName", getIntent().getStringExtra("shopName"));
					intent.putExtra("shopLogo", getIntent().getStringExtra("shopLogo"));
					startActivity(intent);
				}else{
					// Any index other than 0 opens this screen.
					Intent intent=new Intent(ShopTuiguangActivity.this,RedPacketReleaseActivity.class);
								intent.putExtra("shopId",shopId);
					intent.putExtra("shopName", getIntent().getStringExtra("shopName"));
					intent.putExtra("shopLogo", getIntent().getStringExtra("shopLogo"));
					startActivity(intent);
				}
			}
		});
	
	}
	public void releaseGoodsRedPacket(View view){
		Intent intent=new Intent(this,SelectGoodsActivity.class);
		startActivityForResult(intent, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 已选中商品
		if(resultCode==10035454){
			goodsId=data.getStringExtra("goodsId");
			// The names are final so the listener below can capture them; goodsId instead is read
			// from the field when an item is clicked.
			final	String goodsName=data.getStringExtra("goodsName");
			final	String goodsLogo=data.getStringExtra("goodsLogo");
		  
		  // The shop extras are not passed on the goods path, only the goods id, name and logo.
		  showSelectDialog("", "key", selectList, "", true, new OnSelectListener() {
			
			@Override
			public void itemClick(int index, String id) {
				if(index==0){
					Intent intent=new Intent(ShopTuiguangActivity.this,RedPacketReleaseMoneyActivity.class);
					intent.putExtra("goodsId",goodsId);
					intent.putExtra("goodsName", goodsName);
					intent.putExtra("goodsLogo", goodsLogo);
					startActivity(intent);
				}else{
					Intent intent=new Intent(ShopTuiguangActivity.this,RedPacketReleaseActivity.class);
								intent.putExtra("goodsId",goodsId);
								intent.putExtra("goodsName", goodsName);
								intent.putExtra("goodsLogo", goodsLogo);
					startActivity(intent);
				}
			}
		  });
	
		}
	}

}
