/*
 * Lists the comments on one goods item page by page in an AutoLoadListView. getData fetches a page
 * of comments for the goodsId extra and adds a formatted date to each row. listView.init receives
 * this activity, dataList and the adapter. The adapter binds each row's user name, date and
 * comment text, then also loads the avatar and the attached pictures.
 */
package com.mm.chat.app.activity.goods;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.CustImageView;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLoadListView;
import com.mm.chat.app.view.ImageContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 货物评论列表
 */
public class GoodsPingListActivity extends BaseActivity {
	SimpleAdapter adapter = null;
	/**
	 * Rows shared by the adapter and listView.init; getView reads the avatar and image fields from
	 * it by position.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	AutoLoadListView listView;
	AsyncLoader loaderUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_ping_list);
		
		loaderUser = new AsyncLoader(this, R.drawable.default_image_01, false);

		listView  = (AutoLoadListView) this.findViewById(R.id.listView);  
		
		adapter = new SimpleAdapter(this, dataList, R.layout.goods_ping_list_render, 
				  new String[] { "userName",  "createDateStr", "comment"}, 
				  new int[] { R.id.txtUserName, R.id.txtCreateDate, R.id.txtComment }) {
 
			@Override
			public View getView(int position,
					View convertView, ViewGroup parent) {
				// super binds the three text fields; the rest of getView fills what SimpleAdapter
				// cannot bind.
				View view = super.getView(position, convertView, parent);
				
				Map<String, String> dataItem = dataList.get(position);
				
				//显示用户头像
				ImageView imgHead = (ImageView) view.findViewById(R.id.imgHead);
				loaderUser.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + dataItem.get("userHeadFile"), imgHead);
				
				//显示几张图片
				final ImageContainer imageContainer = (ImageContainer) view.findViewById(R.id.imageContainer);
				// The container is set up again on every getView call because a row view may be
				// reused for another comment.
				imageContainer.init(GoodsPingListActivity.this, ToolUtil.dip2px(GoodsPingListActivity.this, 80.0F), 6, false, new ImageContainer.OnItemClickListener() {
					
					@Override
					public void onAddClick() {
						
					}

					@Override
					public void onClick(List<CustImageView> imageList,
							CustImageView imageView) {
						//查看图片
						imageContainer.viewImage(imageView);
					}
				});
				
				// Clearing first keeps pictures from a reused row out of this one; for example,
				// imageList "a,b" then adds two remote images, a and b.
				imageContainer.removeAllViews();
				if(StringUtil.stringNotNull(dataItem.get("imageList"))) {
					String [] ss = dataItem.get("imageList").split(",");
					for(int i=0; i<ss.length; i++) {
						imageContainer.addRemoteImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + ss[i], ss[i]);
					}
				}
				
				return view;
			} 
		};
		
		listView.setLoadingText("正在加载评论信息...");
		listView.init(this, dataList, adapter);
	}
	
	@Override
	public List getData(int pageIndex) {
		try {
			Map<String, String> paramMap = new HashMap<String, String>();
			// Requests ten rows for the goodsId extra at page pageIndex; only page 1 sets the
			// list's total count.
			paramMap.put("goodsId", getIntent().getStringExtra("goodsId"));
			paramMap.put("rows", "10");
			paramMap.put("page", pageIndex + "");
			String result = HttpUtil.doPost(this, "userPing.do?method=findByGoods", paramMap);
			
			ActionResult actionResult = ToolUtil.parseResultForPage(result);
			
			if(pageIndex == 1) {
				//设置总数
				listView.setTotal(actionResult.getTotal());
			}
			
			List<Map<String, String>> newDataList = actionResult.getResultList();
			//处理数据
			if(newDataList != null && newDataList.size() > 0) {
				for(Map<String, String> dataItem : newDataList) {
					// createDateStr is the key the adapter binds to txtCreateDate, so each
					// returned row gets it here.
					dataItem.put("createDateStr", ToolUtil.timeToStr(dataItem.get("createDate"), "yyyy-MM-dd HH:mm:ss"));
				}
			}
			
			return newDataList;
		}
		catch(Exception e) {
			e.printStackTrace();
			
			try {
				return null;
			}
			catch(Exception ex) {}
		}
		
		return null;
	}
}
