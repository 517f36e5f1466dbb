/*
 * ImageView subclass that carries image metadata strings and a default drawable resource id; init
 * fills filePath and serverId from a map and returns the view so the call can be chained.
 */
package com.mm.chat.app.entity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mm.chat.app.R;

import java.util.Map;

public class CustImageView extends ImageView{

	public String imageUrl = "";
	public String filePath = "";
	public String serverId = "";
	public String title = "";
	public int drawable = R.drawable.default_image_01;
	
	public CustImageView(Context context) {
		super(context);
	}
	
	public CustImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CustImageView init(Map<String, String> map){
		// If a key is missing, the field becomes null rather than keeping its "" default.
		this.filePath = map.get("localFile");
		this.serverId = map.get("serverId");
		return this;
	}
	
}
