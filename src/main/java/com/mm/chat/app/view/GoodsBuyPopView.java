/*
 * Full-screen popup where the buyer picks one value in each option group and a quantity, then
 * confirms. The constructor builds one row per entry of buyOptionArr from the matching map in
 * buyOptionList. It marks the first value of each row as chosen and records choices in
 * optionSelectIndex, keyed by row index. Each change of choice or count recomputes the shown
 * price: refreshPriceAndDepot looks up the joined option texts in buyOptionMapping for a unit
 * price and stock, falling back to the goods map, and setTotalPrice multiplies by count. Confirm
 * parses the stored price strings and passes price, total, count, chosen keys and joined texts to
 * OnSelectListener.
 */
package com.mm.chat.app.view;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.Mapping;
import com.mm.chat.app.util.AsyncLoader;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoodsBuyPopView extends PopupWindow {
	/** 上下文 */
	private BaseActivity mContext;

	/** 视图 */
	private View view;

	/** 监听 */
	private OnSelectListener onSelectListener;

	/**
	 * Row index to the chosen key of that row's value map, parsed as an int. currentKey and
	 * currentKeyIdList read rows 0 to size()-1, so every row index up to the last must be present.
	 */
	Map<Integer, Integer> optionSelectIndex = new HashMap<Integer, Integer>();

	Map<String, String> goods = null;

	ImageView imgGoods;

	TextView txtBuyOptionPrice;

	TextView txtBuyOptionCount;

	LinearLayout contentBuyOption;

	/**
	 * Keyed by the comma-joined option texts that currentKey builds; a hit supplies the unit price
	 * and stock for that combination.
	 */
	Map<String, Mapping> buyOptionMapping = new HashMap<String, Mapping>();

	/**
	 * One value map per option group, in the same order as buyOptionArr; keys must parse as ints
	 * because they go into view tags and optionSelectIndex.
	 */
	List<Map<String, String>> buyOptionList;

	String[] buyOptionArr;

	AsyncLoader loader;

	/**
	 * Unit price string for the current selection; refreshPriceAndDepot sets it and the count
	 * buttons multiply it by count.
	 */
	String price;

	/**
	 * Last total shown, kept as a plain decimal string and parsed again on confirm.
	 */
	String totalPrice;

	/**
	 * Quantity, starting at 1; jianCount never lets it fall below 1.
	 */
	int count = 1;

	public GoodsBuyPopView(final BaseActivity mContext,
			Map<String, String> goods, String[] buyOptionArr,
			List<Map<String, String>> buyOptionList,
			Map<String, Mapping> buyOptionMapping,
			final OnSelectListener onSelectListener) {
		this.loader = new AsyncLoader(mContext, R.drawable.default_image_01,
				false);
		this.mContext = mContext;
		this.goods = goods;
		this.onSelectListener = onSelectListener;
		this.buyOptionList = buyOptionList;
		this.buyOptionArr = buyOptionArr;
		this.buyOptionMapping = buyOptionMapping;

		price = goods.get("price");
		totalPrice = goods.get("price");

		view = LayoutInflater.from(mContext).inflate(
				R.layout.goods_info_new_buy_pre, null);

		view.findViewById(R.id.btnJia).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jiaCount(v);
					}
				});

		view.findViewById(R.id.btnJian).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jianCount(v);
					}
				});

		imgGoods = (ImageView) view.findViewById(R.id.imgGoods);
		// Only the first comma-separated id in the logo field is used to build the image URL.
		loader.displayImage(
				SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id="
						+ goods.get("logo").split(",")[0], imgGoods);
		txtBuyOptionPrice = (TextView) view
				.findViewById(R.id.txtBuyOptionPrice);
		txtBuyOptionCount = (TextView) view
				.findViewById(R.id.txtBuyOptionCount);
		txtBuyOptionPrice.setText("￥" + goods.get("price"));
		contentBuyOption = (LinearLayout) view
				.findViewById(R.id.contentBuyOption);

		contentBuyOption.removeAllViews();

		// One row per option group; i is both the row index and the index into buyOptionList.
		for (int i = 0; i < buyOptionArr.length; i++) {
			View item = mContext.getLayoutInflater().inflate(
					R.layout.goods_add_buy_option_item, null);
			mContext.setTextView(R.id.txtOptionName, buyOptionArr[i], item);
			final AutoLinefeedLayout autoLinefeedLayout = (AutoLinefeedLayout) item
					.findViewById(R.id.contentLineBreak);
			int j = 0;
			String selectTemp = null;
			for (Iterator<String> it = buyOptionList.get(i).keySet().iterator(); it
					.hasNext();) {
				String key = null;
				String temp = it.next();
				// selectTemp keeps the first key the iterator yields, which becomes the row's
				// initial choice; that order depends on the map implementation passed in.
				if (selectTemp == null) {
					key = temp;
					selectTemp = key;
				} else
					key = temp;
				String value = buyOptionList.get(i).get(temp);
				View txtViewItem = createTextView(value);
				View txtView = txtViewItem.findViewById(R.id.content);
				TextView txt = (TextView) txtView.findViewById(R.id.txtDesc);
				txt.setText(value);
				// The tag carries {row, key} so the shared click handler can record the choice; a
				// non-numeric key makes parseInt throw here.
				txtView.setTag(new int[] { i, Integer.parseInt(key) });
				// The first value is drawn green to match the default choice stored after this
				// loop.
				if (j == 0) {
					txtView.setBackgroundDrawable(mContext.getResources()
							.getDrawable(R.drawable.btn_green_normal));
					txt.setTextColor(mContext.getResources().getColor(
							R.color.white));
				}
				txtView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView txt = (TextView) v.findViewById(R.id.txtDesc);
						// Every value in this row is reset to the gray border first, so only the
						// tapped one looks chosen.
						for (int k = 0; k < autoLinefeedLayout.getChildCount(); k++) {
							TextView t = (TextView) autoLinefeedLayout
									.getChildAt(k).findViewById(R.id.txtDesc);
							autoLinefeedLayout
									.getChildAt(k)
									.findViewById(R.id.content)
									.setBackgroundDrawable(
											mContext.getResources()
													.getDrawable(
															R.drawable.btn_gray_border_normal));
							t.setTextColor(mContext.getResources().getColor(
									R.color.gray_text));
						}

						v.findViewById(R.id.content).setBackgroundDrawable(
								mContext.getResources().getDrawable(
										R.drawable.btn_green_normal));
						txt.setTextColor(mContext.getResources().getColor(
								R.color.white));

						int[] tag = (int[]) v.getTag();
						optionSelectIndex.put(tag[0], tag[1]);
						refreshPriceAndDepot();
					}
				});
				autoLinefeedLayout.addView(txtViewItem);
				j++;
			}

			// Runs after the inner loop; an empty value map leaves selectTemp null and parseInt
			// throws.
			optionSelectIndex.put(i, Integer.parseInt(selectTemp));
			contentBuyOption.addView(item);
			// Runs once per row, so at row i the key covers only rows 0 to i; the call for the
			// last row uses every row.
			refreshPriceAndDepot();
		}

		btn_cancel = (ImageView) view.findViewById(R.id.btn_cancel);

		// 关闭事件
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// 确认事件
		view.findViewById(R.id.btnOk).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Any parse failure, including a null price, falls into the catch and
							// shows a tip instead of calling the listener.
							Double totalPrice = Double
									.parseDouble(GoodsBuyPopView.this.totalPrice);
							Double price = Double
									.parseDouble(GoodsBuyPopView.this.price);
							String idList = currentKeyIdList();
							String idListStr = currentKey();
							onSelectListener.onSelect(price, totalPrice, count
									+ "", idList, idListStr);
							dismiss();
						} catch (Exception e) {
							mContext.showTip("获取金额错误，请刷新商品重试");
						}
					}
				});

		this.setOutsideTouchable(true);

		// view添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch released above the top of pop_layout, on the dimmed area, closes the
				// popup; returning true consumes every touch on the root view.
				int height = view.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
		// 设置弹出窗体的View
		this.setContentView(view);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体可获得焦点
		this.setFocusable(true);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.take_photo_anim);
	}

	private ImageView btn_cancel;

	// 减少数量
	private void jianCount(View view) {
		// Decrements, then clamps back to 1, so pressing minus at 1 leaves the count at 1.
		count--;
		if (count <= 0)
			count = 1;
		mContext.setTextView(R.id.txtBuyCount, count + "", this.view);
		// If price does not parse, the raw unit string is shown without multiplying.
		try {
			Double p = Double.parseDouble(price);
			setTotalPrice(p);
		} catch (Exception e) {
			txtBuyOptionPrice.setText("￥" + price);
		}
	}

	// Shows and keeps the price times count, computed exactly (19.9 x 3 gives 59.7).
	private void setTotalPrice(Double p) {
		totalPrice = BigDecimal.valueOf(p.doubleValue()).multiply(BigDecimal.valueOf(count)).toPlainString();
		txtBuyOptionPrice.setText("￥" + totalPrice);
	}

	// 增加数量
	private void jiaCount(View view) {
		// Unlike jianCount there is no clamp here; the stock figure is shown but not compared.
		count++;
		mContext.setTextView(R.id.txtBuyCount, count + "", this.view);
		try {
			Double p = Double.parseDouble(price);
			setTotalPrice(p);
		} catch (Exception e) {
			txtBuyOptionPrice.setText("￥" + price);
		}
	}

	/**
	 * Example: key "Red,L" maps to price "10.5" and count is 2, so the total shown is ￥21.0 and
	 * the stock line uses that mapping's depotCount. Without a match, the goods price and
	 * goodsCount are used instead.
	 */
	private void refreshPriceAndDepot() {
		String key = currentKey();
		if (buyOptionMapping.containsKey(key)) {
			Mapping mapping = buyOptionMapping.get(key);
			try {
				Double p = Double.parseDouble(mapping.price);
				setTotalPrice(p);
			} catch (Exception e) {
				txtBuyOptionPrice.setText("￥" + mapping.price);
			}
			txtBuyOptionCount.setText("库存：" + mapping.depotCount + "件");
			// price is stored after the total is shown, so later count changes multiply this
			// option's unit price.
			price = mapping.price;
		} else {
			try {
				Double p = Double.parseDouble(goods.get("price"));
				setTotalPrice(p);
			} catch (Exception e) {
				txtBuyOptionPrice.setText("￥" + goods.get("price"));
			}
			txtBuyOptionCount.setText("库存：" + goods.get("goodsCount") + "件");
			price = goods.get("price");
		}
	}

	/**
	 * Inflates one value chip; the caller then looks up its content and txtDesc children.
	 */
	private View createTextView(String text) {
		View view = mContext.getLayoutInflater().inflate(
				R.layout.app_org_list_render_keywords_text, null);
		mContext.setTextView(R.id.txtDesc, text, view);
		return view;
	}

	/**
	 * Joins the chosen option texts in group order into the lookup key for buyOptionMapping. For
	 * example, {"1":"Red"} chosen 1 and {"3":"L"} chosen 3 give "Red,L". With no groups the string
	 * is empty.
	 */
	private String currentKey() {
		String key = "";
		for (int i = 0; i < optionSelectIndex.size(); i++) {
			String str = buyOptionList.get(i).get(
					"" + optionSelectIndex.get(i) + "");
			key += str + ",";
		}
		return key.isEmpty() ? key : key.substring(0, key.length() - 1);
	}

	/**
	 * Returns each row's chosen key, comma-joined in row order; choices 1 and 3 give "1,3". A row
	 * whose chosen key is not found contributes an empty segment, and with no rows the result is
	 * empty.
	 */
	private String currentKeyIdList() {
		String key = "";
		for (int i = 0; i < optionSelectIndex.size(); i++) {
			String str = "";
			for (Iterator<String> it = buyOptionList.get(i).keySet().iterator(); it
					.hasNext();) {
				String temp = it.next();
				String s = buyOptionList.get(i).get(temp);
				if (temp.equals("" + optionSelectIndex.get(i) + "")) {
					str = temp;
					break;
				}
			}
			key += str + ",";
		}
		return key.isEmpty() ? key : key.substring(0, key.length() - 1);
	}

	// 确认选择后的回调
	public interface OnSelectListener {
		/**
		 * price and totalPrice come from the stored strings parsed as doubles; count is sent as
		 * text.
		 */
		public void onSelect(Double price, Double totalPrice, String count,
				String buyOptionId, String buyOptionStr);
	}

}
