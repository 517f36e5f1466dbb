/*
 * Lets a seller edit an existing goods record: it loads the record by goodsId, fills the form,
 * checks the edits and posts them back. onCreate wires the three image containers and the two
 * delivery toggles, then starts DataTask, which copies the server's fields into the shared data
 * map and calls initView to fill the form. The requestCode field records which image container
 * asked for a picture, so onSetSelectImage can route the chosen file to it. submit validates the
 * form and, once confirmed, runs SubmitTask, which uploads any local images, collects every field
 * into one request and finishes the activity with RESULT_CODE_UPDATE_SUCCESS on success.
 */
package com.mm.chat.app.activity.goods;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.activity.util.SelectSendTypeActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.CustImageView;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.ImageContainer;
import com.mm.chat.app.view.MenuBottomPopView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsUpdateActivity extends BaseActivity {
	/**
	 * Taken from the intent extra; when that is missing or empty, onCreate falls back to the
	 * current user's shop id, and SubmitTask sends it with the update.
	 */
	String shopId;
	/**
	 * Id of the goods being edited; DataTask loads by it, and SubmitTask replaces it with the
	 * message returned by a successful update.
	 */
	String goodsId;
	
	/**
	 * Passed to setResult after a successful update so the calling screen can tell that the goods
	 * changed.
	 */
	public static final int RESULT_CODE_UPDATE_SUCCESS = 100053;
	
	EditText txtGoodsName;
	EditText txtGoodsPrice;
	EditText txtGoodsCount;
	EditText txtGoodsOldPrice;
	EditText txtDesc;
	EditText txtSendTypeSJPS;
	EditText txtJbdkCount;
	EditText txtHPSJBCount;
	ImageContainer imageContainerLogo;
	ImageContainer imageContainerBanner;
	ImageContainer imageContainerList;
	LinearLayout contentGoodsOption;
	ToggleButton tbCheck1;
	ToggleButton tbCheck2;
	
	/**
	 * Holds 1, 2 or 3 for the logo, banner or detail-image container whose add button was pressed
	 * last; the onSetSelectImage overloads read it to choose the target, and any other value drops
	 * the image.
	 */
	int requestCode = 0;
	/**
	 * Delivery type keys, tested with contains for "SJPS", "KDPS" and "PSYPS"; set from the loaded
	 * record or from SelectSendTypeActivity, and submit refuses to continue while it is empty.
	 */
	String sendType = "";
	/**
	 * Tags of the selected service options; setGoodsPod toggles entries, setGoodsPodValue adds the
	 * ones loaded as "1", and SubmitTask turns each known tag into a "1" or "0" field.
	 */
	List<String> podList = new ArrayList<String>();
	AsyncLoader loader;
	/**
	 * Fields of the loaded goods record, cleared and refilled by DataTask and then read by
	 * initView.
	 */
	Map<String,String> data = new HashMap<String, String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkCreate() reports true, setup stops here before any layout is set.
		if(checkCreate())
			return;
		setContentView(R.layout.goods_update);
		goodsId = getIntent().getStringExtra("goodsId");
		loader = new AsyncLoader(this);
		
		txtGoodsName = (EditText) findViewById(R.id.txtGoodsName);
		txtGoodsPrice = (EditText) findViewById(R.id.txtGoodsPrice);
		txtGoodsCount = (EditText) findViewById(R.id.txtGoodsCount);
		txtGoodsOldPrice = (EditText) findViewById(R.id.txtGoodsOldPrice);
		txtDesc = (EditText) findViewById(R.id.txtDesc);
		txtHPSJBCount = (EditText) findViewById(R.id.txtHPSJBCount);
		txtJbdkCount = (EditText) findViewById(R.id.txtJbdkCount);
		contentGoodsOption = (LinearLayout) findViewById(R.id.contentGoodsOption);
		txtSendTypeSJPS = (EditText) findViewById(R.id.txtSendTypeSJPS);
		
		shopId = getIntent().getStringExtra("shopId");
		// An empty or missing shopId extra makes the current user's shop id the fallback.
		if(!StringUtil.stringNotNull(shopId))
			shopId = getCurrentUser().getShopId()+"";
		
		imageContainerLogo = (ImageContainer) findViewById(R.id.imageContainerLogo);
		imageContainerLogo.init(this, ToolUtil.dip2px(this, 80), 6, true, new ImageContainer.OnItemClickListener() {
			@Override
			public void onClick(List<CustImageView> imageList, final CustImageView image) {
				MenuBottomPopView takePhotoPopWin = new MenuBottomPopView(GoodsUpdateActivity.this, new String[]{"删除","查看图片"}, new MenuBottomPopView.OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						// Position 0 is the delete entry; the other entry has no action in this
						// handler.
						if(position ==0){
							imageContainerLogo.remove(image);
						}
					}
				});
				takePhotoPopWin.showAtLocation((View) findViewById(R.id.main_view),
						Gravity.CENTER, 0, 0);
			}
			@Override
			public void onAddClick() {
				// Set before the picker opens so the later onSetSelectImage call adds the picture
				// to the logo container.
				requestCode = 1;
				showSelectPic(null, true);
			}
		});
		
		imageContainerBanner = (ImageContainer) findViewById(R.id.imageContainerBanner);
		imageContainerBanner.init(this, ToolUtil.dip2px(this, 80),6, true,new ImageContainer.OnItemClickListener() {
			@Override
			public void onClick(List<CustImageView> imageList, final CustImageView image) {
				MenuBottomPopView takePhotoPopWin = new MenuBottomPopView(GoodsUpdateActivity.this, new String[]{"删除","查看图片"}, new MenuBottomPopView.OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						if(position ==0){
							imageContainerBanner.remove(image);
						}
					}
				});
				takePhotoPopWin.showAtLocation((View) findViewById(R.id.main_view),
						Gravity.CENTER, 0, 0);
			}
			@Override
			public void onAddClick() {
				// Routes the next picked image to the banner container.
				requestCode = 2;
				showSelectPic(null, true);
			}
		});
		
		imageContainerList = (ImageContainer) findViewById(R.id.imageContainerList);
		imageContainerList.init(this, ToolUtil.dip2px(this, 80), 20, true, new ImageContainer.OnItemClickListener() {
			@Override
			public void onClick(List<CustImageView> imageList, final CustImageView image) {
				MenuBottomPopView takePhotoPopWin = new MenuBottomPopView(GoodsUpdateActivity.this, new String[]{"删除","查看图片"}, new MenuBottomPopView.OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						if(position ==0){
							imageContainerList.remove(image);
						}
					}
				});
				takePhotoPopWin.showAtLocation((View) findViewById(R.id.main_view),
						Gravity.CENTER, 0, 0);
			}
			@Override
			public void onAddClick() {
				// Routes the next picked image to the detail-image container; the picker is opened
				// with false here, where the logo and banner containers pass true.
				requestCode = 3;
				showSelectPic(null, false);
			}
		});
		
		// The task is started before tbCheck1 and tbCheck2 are looked up below, and initView uses
		// both, so it depends on onPostExecute running after onCreate has finished assigning them.
		DataTask task = new DataTask();
		showWaitTranslate("正在获取商品信息...", task);
		task.execute();
		
		tbCheck1 = (ToggleButton) findViewById(R.id.tbCheck1);
		tbCheck1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText txt = (EditText) findViewById(R.id.txtSendTypeSJPS);
				// Checking the toggle means no fee, so the fee box is disabled and emptied;
				// unchecking enables it for a price.
				txt.setEnabled(!isChecked);
				if(isChecked){
					txt.setHint("附近免配送费");
					txt.setText("");
				}else
					txt.setHint("输入附近的配送价格");
			}
		});
		
		tbCheck2 = (ToggleButton) findViewById(R.id.tbCheck2);
		tbCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TextView txt = (TextView) findViewById(R.id.txtSendTypeKDPS);
				if(isChecked){
					txt.setText("此商品包邮");
				}else{
					txt.setText("不包邮，运费到付");
				}
			}
		});
		
	}
	/**
	 * Fills the form from the data map once DataTask succeeds; comma-separated image ids become
	 * remote images whose URL is the server's showImage address with that id, for example "12,34"
	 * gives two images with ids 12 and 34.
	 */
	private void initView(){
		txtGoodsName.setText(data.get("goodsName"));
		if(StringUtil.stringNotNull(data.get("logo"))){
			String[] logoList = data.get("logo").split(",");
			for(int i=0;i<logoList.length;i++){
				imageContainerLogo.addRemoteImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+logoList[i], logoList[i]);
			}
		}
		if(StringUtil.stringNotNull(data.get("banner"))){
			String[] bannerList = data.get("banner").split(",");
			for(int i=0;i<bannerList.length;i++){
				imageContainerBanner.addRemoteImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+bannerList[i], bannerList[i]);
			}
		}
		txtGoodsPrice.setText(data.get("price"));
		txtGoodsOldPrice.setText(data.get("oldPrice"));
		sendType = data.get("sendType");
		//配送方式
		findViewById(R.id.contentNoSendTypeTip).setVisibility(View.GONE);
		// The delivery section is first reset to a default state (kdps toggle checked, fee box
		// disabled, all three delivery blocks hidden) and then each block named in sendType is
		// shown with its stored values.
		tbCheck2.setChecked(true);
		txtSendTypeSJPS.setEnabled(false);
		findViewById(R.id.contentSendTypeSJPS).setVisibility(View.GONE);
		findViewById(R.id.contentSendTypeKDPS).setVisibility(View.GONE);
		findViewById(R.id.contentSendTypePSYPS).setVisibility(View.GONE);
		if(sendType.contains("SJPS")){
			// A fee that is empty or exactly "0" means free delivery, so the toggle is checked;
			// any other value, such as "5", unchecks it and shows the fee in the box.
			if(StringUtil.stringNotNull(data.get("sendTypeFee")) && !data.get("sendTypeFee").equals("0")){
				tbCheck1.setChecked(false);
				// Enabled here as well because setChecked(false) fires the toggle's listener only
				// when the state actually changes, so a toggle that was already unchecked would
				// leave the box disabled.
				txtSendTypeSJPS.setEnabled(true);
				txtSendTypeSJPS.setText(data.get("sendTypeFee"));
			}
			else
				tbCheck1.setChecked(true);
			findViewById(R.id.contentSendTypeSJPS).setVisibility(View.VISIBLE);
		}
		if(sendType.contains("KDPS")){
			// Mirrors SubmitTask: a stored sendTypePost of "0" or empty checks the toggle, any
			// other value unchecks it.
			if(StringUtil.stringNotNull(data.get("sendTypePost")) && !data.get("sendTypePost").equals("0"))
				tbCheck2.setChecked(false);
			else
				tbCheck2.setChecked(true);
			findViewById(R.id.contentSendTypeKDPS).setVisibility(View.VISIBLE);
		}
		if(sendType.contains("PSYPS"))
			findViewById(R.id.contentSendTypePSYPS).setVisibility(View.VISIBLE);
		
		txtGoodsCount.setText(data.get("goodsCount"));
		// Each entry of the JSON list becomes one editable key/value row; a null or empty list
		// adds no rows.
		List<Map<String,String>> extList = ToolUtil.jsonToList(data.get("extList"));
		if(extList!=null && extList.size()>0){
			for(Map<String,String> e:extList)
				addGoodsOption(e.get("key"),e.get("value"));
		}
		
		//服务保证
		setGoodsPodValue(R.id.contentZpbz, data.get("podZpbz"));
		setGoodsPodValue(R.id.contentAsfh, data.get("podAsfh"));
		setGoodsPodValue(R.id.contentCjzx, data.get("podCjzx"));
		setGoodsPodValue(R.id.contentQtthh, data.get("podQtth"));
		setGoodsPodValue(R.id.contentJbdk, data.get("podJbdk"));
		setGoodsPodValue(R.id.contentHpsjb, data.get("podHpsjb"));
		txtJbdkCount.setText(data.get("podJbdkCount"));
		txtHPSJBCount.setText(data.get("podHpsjbCount"));
		
		if(StringUtil.stringNotNull(data.get("images"))){
			String[] imageList = data.get("images").split(",");
			for(int i=0;i<imageList.length;i++){
				imageContainerList.addRemoteImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="+imageList[i], imageList[i]);
			}
		}
		txtDesc.setText(data.get("desc"));
	}	
	
	/**
	 * Loads the goods record by goodsId in the background; it returns "success" after refilling
	 * data, the server's message when the result is not a success, or a fixed failure text if
	 * anything throws.
	 */
	class DataTask extends AsyncTask {
		@Override
		public String doInBackground(String... params) {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("goodsId", goodsId);
				String json = HttpUtil.doPost(GoodsUpdateActivity.this, "goods.do?method=getById", map);
				ActionResult result = ToolUtil.parseResult(json);
				if (result.isSuccess()) {
					// Cleared first so fields from an earlier load cannot survive next to the new
					// ones.
					data.clear();
					data.putAll(result.getMapList());
					return "success";
				} else {
					return result.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "获取商品信息失败";
			}
		}
		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// On any result other than "success" the tip is shown and the form is replaced by the
			// no-result view, so no edit can be submitted without a loaded record.
			if(result.equals("success"))
				initView();
			else{
				showTip(result);
				findViewById(R.id.contentNoResult).setVisibility(View.VISIBLE);
				findViewById(R.id.main_view).setVisibility(View.GONE);
			}
		}
	}
	
	public void selectSendType(View view){
		Intent intent = new Intent(this, SelectSendTypeActivity.class);
		// Uses request code 100, the same code as toSetBuyOptionSetting; onActivityResult tells
		// them apart only by result code.
		startActivityForResult(intent, 100);
	}
	
	/**
	 * Adds a filled key/value row to contentGoodsOption; submit and SubmitTask later read every
	 * child of that container as one such row.
	 */
	public void addGoodsOption(String key,String value){
		View view = getLayoutInflater().inflate(R.layout.goods_add_option_item, null);
		setTextView(R.id.txtKey, key, view);
		setTextView(R.id.txtValue, value, view);
		view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the ancestor three levels above the delete button, which has to be the
				// inflated row added to contentGoodsOption for the removal to take effect.
				contentGoodsOption.removeView((View)v.getParent().getParent().getParent());
			}
		});
		contentGoodsOption.addView(view);
	}
	
	/**
	 * Adds an empty key/value row; submit will refuse to continue until both its fields are filled
	 * or the row is deleted.
	 */
	public void addGoodsOption(View views){
		View view = getLayoutInflater().inflate(R.layout.goods_add_option_item, null);
		view.findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contentGoodsOption.removeView((View)v.getParent().getParent().getParent());
			}
		});
		contentGoodsOption.addView(view);
	}
	
	/**
	 * Toggles one service option: the clicked layout's tag names the option and the ImageView at
	 * child index 1 stores "0" or "1" in its tag, so both views must be set up that way in the
	 * layout.
	 */
	public void setGoodsPod(View view){
		RelativeLayout content = (RelativeLayout)view;
		String pod = content.getTag().toString();
		ImageView img = (ImageView) content.getChildAt(1);
		if(img.getTag().toString().equals("0")){
			podList.add(pod);
			img.setTag("1");
			img.setImageDrawable(getResources().getDrawable(R.drawable.circle_gray_select));
		}else{
			podList.remove(pod);
			img.setTag("0");
			img.setImageDrawable(getResources().getDrawable(R.drawable.circle_gray_normal));
		}
		// Both extra sections are hidden and then shown again from podList, so they always match
		// the current selection: with "JBDK" selected only the first one is visible.
		findViewById(R.id.contentScore1).setVisibility(View.GONE);
		findViewById(R.id.contentScore2).setVisibility(View.GONE);
		if(podList.contains("JBDK"))
			findViewById(R.id.contentScore1).setVisibility(View.VISIBLE);
		if(podList.contains("HPSJB"))
			findViewById(R.id.contentScore2).setVisibility(View.VISIBLE);
	}
	/**
	 * Restores one service option from a loaded value; only "1" adds the option to podList, and
	 * any other value just shows the unselected image.
	 */
	private void setGoodsPodValue(int contentId,String tag) {
		RelativeLayout content = (RelativeLayout)findViewById(contentId);
		String pod = content.getTag().toString();
		ImageView img = (ImageView) content.getChildAt(1);
		img.setTag(tag);
		if(tag.equals("1")){
			podList.add(pod);
			img.setImageDrawable(getResources().getDrawable(R.drawable.circle_gray_select));
		}else{
			img.setImageDrawable(getResources().getDrawable(R.drawable.circle_gray_normal));
		}
		findViewById(R.id.contentScore1).setVisibility(View.GONE);
		findViewById(R.id.contentScore2).setVisibility(View.GONE);
		if(podList.contains("JBDK"))
			findViewById(R.id.contentScore1).setVisibility(View.VISIBLE);
		if(podList.contains("HPSJB"))
			findViewById(R.id.contentScore2).setVisibility(View.VISIBLE);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches only on the result code, so a result from either launch with request code 100
		// is handled here if it carries RESULT_CODE_SELECT_OK; the requestCode parameter is
		// unrelated to the image-routing field.
		if(resultCode == SelectSendTypeActivity.RESULT_CODE_SELECT_OK){
			findViewById(R.id.contentNoSendTypeTip).setVisibility(View.GONE);
			// Choosing a new delivery type resets both toggles to their free setting and disables
			// the fee box before showing the blocks for the chosen keys.
			tbCheck1.setChecked(true);
			tbCheck2.setChecked(true);
			txtSendTypeSJPS.setEnabled(false);
			sendType = data.getStringExtra("keys");
			findViewById(R.id.contentSendTypeSJPS).setVisibility(View.GONE);
			findViewById(R.id.contentSendTypeKDPS).setVisibility(View.GONE);
			findViewById(R.id.contentSendTypePSYPS).setVisibility(View.GONE);
			if(sendType.contains("SJPS")){
				findViewById(R.id.contentSendTypeSJPS).setVisibility(View.VISIBLE);
			}
			if(sendType.contains("KDPS"))
				findViewById(R.id.contentSendTypeKDPS).setVisibility(View.VISIBLE);
			if(sendType.contains("PSYPS"))
				findViewById(R.id.contentSendTypePSYPS).setVisibility(View.VISIBLE);
		} 
	}
	
	@Override
	public void onSetSelectImage(String imageFile) {
		if(this.requestCode==1)
			imageContainerLogo.addFileImage(imageFile);
		else if(this.requestCode==2)
			imageContainerBanner.addFileImage(imageFile);
		else if(this.requestCode==3)
			imageContainerList.addFileImage(imageFile);
	}
	@Override
	public void onSetSelectImage(File imageFile,Bitmap bitmap){
		if(this.requestCode==1)
			imageContainerLogo.addFileImage(imageFile.getAbsolutePath());
		else if(this.requestCode==2)
			imageContainerBanner.addFileImage(imageFile.getAbsolutePath());
		else if(this.requestCode==3)
			imageContainerList.addFileImage(imageFile.getAbsolutePath());
	}
	
	public void toSetBuyOptionSetting(View view){
		Intent intent = new Intent(this, BuyOptionSettingActivity.class);
		intent.putExtra("shopId", shopId);
		startActivityForResult(intent, 100);
	}
	
	/**
	 * Runs the checks in order and stops at the first failure with a tip: title, at least one logo
	 * and banner image, both prices, stock, complete option rows, a delivery type, a fee when shop
	 * delivery is not free, positive coin counts for the selected coin options, and at least three
	 * detail images.
	 */
	public void submit(final View view){
		if(!StringUtil.stringNotNull(txtGoodsName.getText().toString()))
			showTip("请输入商品标题");
		else if(imageContainerLogo.getImageList().size()<=0)
			showTip("至少选择一张商品Logo图片");
		else if(imageContainerBanner.getImageList().size()<=0)
			showTip("至少选择一张商品Banner图片");
		else if(!StringUtil.stringNotNull(txtGoodsPrice.getText().toString()))
			showTip("请输入商品价格（现价）");
		else if(!StringUtil.stringNotNull(txtGoodsOldPrice.getText().toString()))
			showTip("请输入商品价格（原价）");
		else if(!StringUtil.stringNotNull(txtGoodsCount.getText().toString()))
			showTip("请输入商品库存数量");
		else
		{
			for(int i=0;i<contentGoodsOption.getChildCount();i++){
				View v = contentGoodsOption.getChildAt(i);
				EditText txtKey = (EditText) v.findViewById(R.id.txtKey);
				EditText txtValue = (EditText) v.findViewById(R.id.txtValue);
				
				if (!StringUtil.stringNotNull(txtKey.getText().toString())){
					showTip("请完善商品辅助信息");return;
				} else if (!StringUtil.stringNotNull(txtValue.getText().toString())){
					showTip("请完善商品辅助信息");return;
				}
			}
			if(!StringUtil.stringNotNull(sendType)){
				showTip("请选择配送方式");
				return;
			}
			// The fee is required only when "SJPS" is among the delivery types and its free toggle
			// is off.
			if(sendType.contains("SJPS") && !tbCheck1.isChecked() && !StringUtil.stringNotNull(txtSendTypeSJPS.getText().toString())){
				showTip("商家配送，请填写配送费");
				return;
			}
			if(podList.contains("JBDK")){
				if(!StringUtil.stringNotNull(txtJbdkCount.getText().toString())){
					showTip("请输入最多抵扣金币数量");
					return;
				}
				try {
					// A value such as "0" or "-5" parses and is rejected by the check below.
					int count = Integer.parseInt(txtJbdkCount.getText().toString());
					if(count<=0) {
						showTip("最多抵扣金币数量必须大于0");
						return;
					}
				}catch (Exception e){
					// 非数字输入不拦截
				}
			}
			if(podList.contains("HPSJB")) {
				if (!StringUtil.stringNotNull(txtHPSJBCount.getText().toString())){
					showTip("请输入好评后您可赠送给买家的金币数量");
					return;
				}
				try {
					int count = Integer.parseInt(txtHPSJBCount.getText().toString());
					if(count<=0) {
						showTip("好评后赠送买家的金币数量必须大于0");
						return;
					}
				}catch (Exception e){
					// 非数字输入不拦截
				}
			}
			// For example, two detail images show the tip, while three pass.
			if(imageContainerList.getImageList().size()<3){
				showTip("至少选择3张商品详情介绍图片");
				return;
			}
			// A view tagged "preView" runs every check but stops before the confirmation dialog,
			// so nothing is sent.
			if(view.getTag()!=null && view.getTag().toString().equals("preView"))
				return;
			showDialog("提示", "确认商品信息填写完成？", new onDialogClick() {
				@Override
				public void onClick() {
					SubmitTask task = new SubmitTask();
					showWaitTranslate("正在修改商品...", task);
					task.execute();
				}
			});
		} 
	}
	
	/**
	 * Builds and sends the update in the background; any failed upload returns that server message
	 * at once, so the update request is sent only when every image has an id.
	 */
	class SubmitTask extends AsyncTask {
		@Override
		public String doInBackground(String... path) {
			try {
				final Map<String, String> map = new HashMap<String, String>();
				String logo = "",banners="",imageList="";
				// Images that already carry a serverId are sent by id; the rest are uploaded from
				// their file path one at a time and the returned id is used instead.
				for(int i=0;i<imageContainerLogo.getImageList().size();i++){
					CustImageView img = imageContainerLogo.getImageList().get(i);
					if(StringUtil.stringNotNull(img.serverId))
						logo += img.serverId + ",";
					else{
						Map<String,Object> upMap = new HashMap<String, Object>();
						upMap.put("file", new File(img.filePath));
						// Logo images are uploaded through the same banner upload method as the
						// banner images.
						ActionResult result = ToolUtil.parseResult(HttpUtil.doPostFile(GoodsUpdateActivity.this,"fileInfo.do?method=uploadGoodsBanner", upMap));
						if(result.isSuccess()){
							logo += result.getMapList().get("id")+",";
						}
						else
							return result.getMessage();
					}
				}
				// Drops the trailing comma left by the loop, for example "12,34," becomes "12,34";
				// an empty string is sent as it is.
				if(logo!=null && logo.length()>0)
					logo = logo.substring(0,logo.length()-1);
				map.put("logo", logo);
				
				for(int i=0;i<imageContainerBanner.getImageList().size();i++){
					CustImageView img = imageContainerBanner.getImageList().get(i);
					if(StringUtil.stringNotNull(img.serverId))
						banners += img.serverId + ",";
					else{
						Map<String,Object> upMap = new HashMap<String, Object>();
						upMap.put("file", new File(img.filePath));
						ActionResult result = ToolUtil.parseResult(HttpUtil.doPostFile(GoodsUpdateActivity.this,"fileInfo.do?method=uploadGoodsBanner", upMap));
						if(result.isSuccess()){
							banners += result.getMapList().get("id")+",";
						}else
							return result.getMessage();
					}
				}
				if(banners!=null && banners.length()>0)
					banners = banners.substring(0,banners.length()-1);
				map.put("banners", banners);

				for(int i=0;i<imageContainerList.getImageList().size();i++){
					CustImageView img = imageContainerList.getImageList().get(i);
					if(StringUtil.stringNotNull(img.serverId))
						imageList += img.serverId + ",";
					else{//本地图片,上传到服务器
						Map<String,Object> upMap = new HashMap<String, Object>();
						upMap.put("file", new File(img.filePath));
						// Detail images use their own upload method, unlike the logo and banner
						// images.
						ActionResult result = ToolUtil.parseResult(HttpUtil.doPostFile(GoodsUpdateActivity.this,"fileInfo.do?method=uploadGoodsImage", upMap));
						if(result.isSuccess()){//得到ID
							imageList += result.getMapList().get("id")+",";
						}
						else
							return result.getMessage();
					}
				}
				if(imageList!=null && imageList.length()>0)
					imageList = imageList.substring(0,imageList.length()-1);
				
				List<Map<String,String>> extList = new ArrayList<Map<String,String>>();
				// Rows are sent in their on-screen order as a JSON list of key/value maps, the
				// same shape initView reads back from extList.
				for(int i=0;i<contentGoodsOption.getChildCount();i++){
					View ev = contentGoodsOption.getChildAt(i);
					EditText txtKey = (EditText) ev.findViewById(R.id.txtKey);
					EditText txtValue = (EditText) ev.findViewById(R.id.txtValue);
					Map<String,String> m = new HashMap<String, String>();
					m.put("key", txtKey.getText().toString());
					m.put("value", txtValue.getText().toString());
					extList.add(m);
				}
				String extListStr = ToolUtil.listToJson(extList);
				map.put("extList", extListStr);
				
				// The fee field is sent only for the types present in sendType: a checked
				// shop-delivery toggle sends "0", otherwise the typed fee.
				if(sendType.contains("SJPS")){
					if(tbCheck1.isChecked())//免配送费
						map.put("sendTypeFee", "0");
					else
						map.put("sendTypeFee", txtSendTypeSJPS.getText().toString());
				}
				if(sendType.contains("KDPS")){
					// Sends "0" when the toggle is checked and "1" otherwise, matching how
					// initView sets the toggle from sendTypePost.
					if(tbCheck2.isChecked())//免配送费
						map.put("sendTypePost", "0");
					else
						map.put("sendTypePost", "1");
				}
				
				// Every option flag is sent as "1" or "0" by checking podList for its tag, so
				// options missing from the list are always sent as "0".
				if(podList.contains("ZPBZ"))
					map.put("podZpbz", "1");
				else
					map.put("podZpbz", "0");
				
				if(podList.contains("24XSFH"))
					map.put("podAsfh", "1");
				else
					map.put("podAsfh", "0");
				
				if(podList.contains("CJZX"))
					map.put("podCjzx", "1");
				else
					map.put("podCjzx", "0");
				
				if(podList.contains("7TTHH"))
					map.put("podQtth", "1");
				else
					map.put("podQtth", "0");
				
				if(podList.contains("JBDK"))
					map.put("podJbdk", "1");
				else
					map.put("podJbdk", "0");
				
				if(podList.contains("HPSJB"))
					map.put("podHpsjb", "1");
				else
					map.put("podHpsjb", "0");
				// Both coin counts are sent as typed even when their options are not selected.
				map.put("podHpsjbCount",txtHPSJBCount.getText().toString());
				map.put("podJbdkCount",txtJbdkCount.getText().toString());
				
				map.put("images", imageList);
				map.put("goodsName", txtGoodsName.getText().toString());
				map.put("price", txtGoodsPrice.getText().toString());
				map.put("oldPrice", txtGoodsOldPrice.getText().toString());
				map.put("sendType", sendType);
				map.put("goodsCount", txtGoodsCount.getText().toString());
				map.put("desc", txtDesc.getText().toString());
				map.put("shopId", shopId);
				map.put("goodsId", goodsId);
				
				ActionResult result = ToolUtil.parseResult(HttpUtil.doPost(GoodsUpdateActivity.this,"goods.do?method=doUpdate", map));
				if(result.isSuccess()){
					// The id used afterwards is whatever message the server returns with a
					// successful update.
					goodsId = result.getMessage();
					return "success";
				}
				else
					return result.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				return "修改商品信息失败";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("修改商品成功");
				// On success a refresh broadcast goes out, the result code is set and the activity
				// closes; on failure the form stays open so the user can retry.
				Intent intent = new Intent("action.refresh.user_info");
				sendBroadcast(intent);
				setResult(RESULT_CODE_UPDATE_SUCCESS);
				finish();
			} else
				showTip(result);
		}
	}
}
