/*
 * Builds one page of a multi-page message form. It takes the field definitions in the static
 * formList whose "group" matches groupList[groupIndex], then creates a MsgTypeForm and an empty
 * MsgInfoExt for each one. It inflates a widget for each field type: text, text area, select,
 * date, keywords or key-value. submit copies the widget state into the values and checks required
 * fields. It then opens the next page, which is this activity with groupIndex+1, or
 * AddMessageConfirmActivity after the last group. Each page adds its values to the static
 * valueList on create and removes them on back or finish, so valueList holds the values of every
 * page still on the stack.
 */
package com.mm.chat.app.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.MsgInfoExt;
import com.mm.chat.app.entity.MsgTypeForm;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.AutoLinefeedLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddMessageFormActivity extends BaseActivity {
	
	/**
	 * Result code that walks back up the page chain: onActivityResult sets it again and finishes,
	 * so every stacked page closes in turn.
	 */
	public static final int RESULT_CODE_RELEASE_OK = 1021242;
	
	final static String TYPE_TEXT = "text";//文本
	final static String TYPE_TEXT_AREA = "textArea";//多行文本
	final static String TYPE_SELECT = "select";//选择
	final static String TYPE_DATE = "date";//选择日期
	final static String TYPE_KEYWORDS = "keywords";//关键字
	final static String TYPE_KEYVALUE = "keyvalue";//键值、参数对
	
	/**
	 * Field definitions shared by all pages and read as maps; each entry's "group" value is
	 * compared with equals, so it must be non-null.
	 */
	public static List<Map<String,String>> formList = new ArrayList<Map<String,String>>();
	/**
	 * Answers gathered across all open pages; it holds the same MsgInfoExt objects as
	 * groupFormValue, so values filled in later by submit show up here too.
	 */
	public static List<MsgInfoExt> valueList = new ArrayList<MsgInfoExt>();
	
	/**
	 * Group names in page order; groupIndex indexes this list, and the last index leads to the
	 * confirm screen instead of another page.
	 */
	public static List<String> groupList = new ArrayList<String>();
	
	/**
	 * Parallel to groupFormValue: index n in both lists refers to the same field, and both
	 * onCreate and submit depend on that pairing.
	 */
	List<MsgTypeForm> groupFormList = new ArrayList<MsgTypeForm>();
	List<MsgInfoExt> groupFormValue = new ArrayList<MsgInfoExt>();
	
	Button btnSubmit;
	LinearLayout content;
	AsyncLoader loader ;
	/**
	 * Page index taken from the intent extra "groupIndex", 0 for the first page.
	 */
	int groupIndex = 0;
	String groupName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// If checkCreate returns true, setup stops before any layout or state is built.
		if (checkCreate()) {
			return;
		}
		setContentView(R.layout.add_msg_form);
		
		groupIndex = getIntent().getIntExtra("groupIndex", 0);
		
		loader = new AsyncLoader(this,R.drawable.default_image_01,true);
		content = (LinearLayout) findViewById(R.id.content);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		
		// groupList must already contain an entry at groupIndex, otherwise get throws
		// IndexOutOfBoundsException.
		groupName = groupList.get(groupIndex);
		
		setTextView(R.id.txtTitle, getIntent().getStringExtra("formName"));
		
		for (int i = 0; i < formList.size(); i++) {
			if (formList.get(i).get("group").equals(groupName)) {
				
				final MsgTypeForm form = new MsgTypeForm(formList.get(i));
				groupFormList.add(form);
				final MsgInfoExt value = new MsgInfoExt();
				groupFormValue.add(value);
			}
		}
		
		// Values are added to the shared list before they are filled in, so they are visible to
		// later pages as soon as this page exists.
		for (MsgInfoExt value : groupFormValue) {
			valueList.add(value);
		}
		
		for (int n = 0; n < groupFormList.size(); n++) {
			final MsgTypeForm form = groupFormList.get(n);
			final MsgInfoExt value = groupFormValue.get(n);
			// Copies each field's metadata into its value so the value can describe itself without
			// the form.
			value.setFormId(form.getId());
			value.setFormType(form.getfType());
			value.setName(form.getfName());
			value.setField(form.getField());
			value.setTip(form.getTip());
			View view = null;
			EditText txt = null;
			// TYPE_TEXT_AREA must be tested before TYPE_TEXT because "textArea" also starts with
			// "text" and would otherwise get the single-line layout.
			if (form.getfType().startsWith(TYPE_TEXT_AREA)) {
				view = getLayoutInflater().inflate(R.layout.add_msg_form_text_area, null);
				txt = (EditText) view.findViewById(R.id.txtDesc);
				txt.setHint(form.getfHint());
			}else if (form.getfType().startsWith(TYPE_TEXT)) {
				view = getLayoutInflater().inflate(R.layout.add_msg_form_text, null);
				txt = (EditText) view.findViewById(R.id.txtDesc);
				txt.setHint(form.getfHint());
				// Any type string that contains "int" switches the keyboard to the number input
				// type below.
				if (form.getfType().contains("int") ) {
					// signed number input
					txt.setInputType(0x00001002);
				}
				// When a tip is present, this input type replaces the one set just above, and the
				// tip is shown under the field.
				if (StringUtil.stringNotNull(form.getTip())) {
					// decimal number input
					txt.setInputType(0x00002002);
					view.findViewById(R.id.txtTip).setVisibility(View.VISIBLE);
					setTextView(R.id.txtTip, form.getTip(),view);
				}
			}else if (form.getfType().startsWith(TYPE_SELECT)) {
				
				// Single-select pages submit as soon as an item is tapped, so the submit button is
				// hidden.
				if (form.getfType().contains("single")) {
					form.isSingle =true;
					btnSubmit.setVisibility(View.GONE);
				}
				view = getLayoutInflater().inflate(R.layout.add_msg_form_select, null);
				// Options, icons and hints are '|'-separated and matched by position; a missing
				// list or a shorter list leaves that item's icon or hint as "", because the
				// exceptions are swallowed.
				String[] itemList = form.getfSelect().split("\\|");
				String[] iconList = null;
				try {
					iconList = form.getfSelectIcon().split("\\|");
				} catch (Exception e) {}
				String[] hintList = null;
				try {
					hintList = form.getfSelectHint().split("\\|");
				} catch (Exception e) {}
				for (int i = 0; i < itemList.length; i++) {
					String hint = "";
					String icon = "";
					try {
						icon = iconList[i];
					} catch (Exception e) {}
					try {
						hint =hintList[i];
					} catch (Exception e) {}
					View itemView = null;
					if (StringUtil.stringNotNull(hint)) {
						itemView = getLayoutInflater().inflate(R.layout.add_msg_form_select_item_hint, null);
						setTextView(R.id.txtDesc, hint, itemView);
					}else {
						itemView = getLayoutInflater().inflate(R.layout.add_msg_form_select_item, null);
					}
					
					// Only the last item hides its divider.
					if (i == itemList.length-1) {
						itemView.findViewById(R.id.split).setVisibility(View.GONE);
					}
					// The tag carries the option text, which the click handlers read back as the
					// value.
					itemView.findViewById(R.id.contentClick).setTag(itemList[i]);
					if (form.isSingle) {
						itemView.findViewById(R.id.contentClick).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								value.setValue(v.getTag().toString());
								submit(null);
							}
						});
					}else{
						itemView.findViewById(R.id.imgRight).setVisibility(View.GONE);
						itemView.findViewById(R.id.imgGou).setVisibility(View.GONE);
						itemView.findViewById(R.id.contentClick).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The maximum selection count follows the ':' in the type; for
								// example "select:3" allows three items, and a fourth tap shows a
								// tip and changes nothing.
								int maxSelect = Integer.parseInt(form.getfType().split(":")[1]);
								if (form.moreSelect.contains(v.getTag().toString())) {
									form.moreSelect.remove(v.getTag().toString());
								}else {
									if (form.moreSelect.size()>=maxSelect) {
										showTip("最多只能选择"+maxSelect+"项");
										return;
									}
									form.moreSelect.add(v.getTag().toString());
								}
								// Goes up two parents to the list of items and redraws every check
								// mark from moreSelect, so the marks always match the selection.
								LinearLayout contentList = (LinearLayout) v.getParent().getParent();
								for (int k = 0; k < contentList.getChildCount(); k++) {
									String tag = contentList.getChildAt(k).findViewById(R.id.contentClick).getTag().toString();
									if (form.moreSelect.contains(tag)) {
										contentList.getChildAt(k).findViewById(R.id.imgGou).setVisibility(View.VISIBLE);
									}else {
										contentList.getChildAt(k).findViewById(R.id.imgGou).setVisibility(View.GONE);
									}
								}
								
								// The value is the selected options joined by '|' in tap order;
								// for example, tapping A then C gives "A|" + "C|", which is
								// trimmed to "A|C".
								if (form.moreSelect.size() <=0) {
									value.setValue("");
								}else {
									String str ="";
									for (int i = 0; i < form.moreSelect.size(); i++) {
										str += form.moreSelect.get(i)+"|";
									}
									str = str.substring(0, str.length()-1);
									value.setValue(str);
								}
							}
						});
					}
					
					setTextView(R.id.txtTitle, itemList[i],itemView);
					loader.displayImage(icon, (ImageView) itemView.findViewById(R.id.imgIcon));
					((LinearLayout)view.findViewById(R.id.contentList)).addView(itemView);
				}
			}else if (form.getfType().startsWith(TYPE_DATE)) {
				view = getLayoutInflater().inflate(R.layout.add_msg_form_date, null);
				DatePicker dp = (DatePicker) view.findViewById(R.id.datePicker);
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				// form.date starts as today so that a picker the user never touches still yields a
				// date; the listener rebuilds it with zero padding, for example month index 0 and
				// day 5 become "01" and "05".
				form.date = ToolUtil.getCurrentTime("yyyy-MM-dd");
				dp.init(year, month, day, new DatePicker.OnDateChangedListener() {
					
					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						String month = ""+(monthOfYear + 1);
						String day = dayOfMonth+"";
						if ((monthOfYear + 1)<10 ) {
							month = "0"+(monthOfYear+1);
						}
						if (dayOfMonth<10 ) {
							day = "0"+dayOfMonth;
						}
						form.date = year + "-"+month+"-"+day;
					}
				});
				
			}else if (form.getfType().startsWith(TYPE_KEYWORDS)) {
				try {
					// Keyword limit after ':', for example "keywords:2"; if no number can be
					// parsed, maxCount keeps its prior value.
					form.maxCount = Integer.parseInt(form.getfType().split(":")[1]);
				} catch (Exception e) {}
				view = getLayoutInflater().inflate(R.layout.add_msg_form_keywords, null);
				String[] keyList = form.getfSelect().split("\\|");
				EditText txtValue = (EditText) view.findViewById(R.id.txtValue);
				AutoLinefeedLayout contentLineBreak = (AutoLinefeedLayout) view.findViewById(R.id.contentLineBreak);
				contentLineBreak.removeAllViews();
				
				// A type containing "cust" lets the user add keywords: the text is appended to
				// fSelect and a new chip is added for it.
				if (form.getfType().contains("cust")) {
					view.findViewById(R.id.contentCust).setVisibility(View.VISIBLE);
					view.findViewById(R.id.btnAddKey).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							form.setfSelect(form.getfSelect()+"|"+txtValue.getText().toString());
							
							final View txtView = createTextView(txtValue.getText().toString());
							txtView.findViewById(R.id.content).setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Padding is saved before the background changes and set again
									// afterwards, because a new background drawable can replace
									// the view's padding.
									int l = txtView.findViewById(R.id.content).getPaddingLeft();
									int r = txtView.findViewById(R.id.content).getPaddingRight();
									int t = txtView.findViewById(R.id.content).getPaddingTop();
									int b = txtView.findViewById(R.id.content).getPaddingBottom();
									int index = Integer.parseInt(v.getTag().toString());
									// With a limit of 1 the chips act like radio buttons: every
									// chip is reset to gray and only the tapped one is selected.
									if (form.maxCount == 1) {
										
										form.keywordIndexList.clear();
										for (int i = 0; i < contentLineBreak.getChildCount(); i++) {
											View txtView = contentLineBreak.getChildAt(i);
											txtView.findViewById(R.id.content).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
											int l1 = txtView.findViewById(R.id.content).getPaddingLeft();
											int r1 = txtView.findViewById(R.id.content).getPaddingRight();
											int t1 = txtView.findViewById(R.id.content).getPaddingTop();
											int b1 = txtView.findViewById(R.id.content).getPaddingBottom();
											getTextView(R.id.txtDesc, txtView).setTextColor(getResources().getColor(R.color.gray_text));
											txtView.findViewById(R.id.content).setPadding(l1, t1, r1, b1);
										}
										form.keywordIndexList.add(new Integer(index));
										txtView.findViewById(R.id.content).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_normal));
										getTextView(R.id.txtDesc, txtView).setTextColor(getResources().getColor(R.color.white));
										txtView.findViewById(R.id.content).setPadding(l, t, r, b);
										return;
									}
									if (form.keywordIndexList.contains(new Integer(index))) {
										form.keywordIndexList.remove(new Integer(index));
										txtView.findViewById(R.id.content).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
										getTextView(R.id.txtDesc, txtView).setTextColor(getResources().getColor(R.color.gray_text));
									}else {
										// A maxCount of 0 or less means there is no limit.
										if (form.maxCount > 0 && form.keywordIndexList.size() >=form.maxCount) {
											showTip("最多只能选择"+form.maxCount+"项");
											return;
										}
										form.keywordIndexList.add(new Integer(index));
										txtView.findViewById(R.id.content).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_normal));
										getTextView(R.id.txtDesc, txtView).setTextColor(getResources().getColor(R.color.white));
									}
									txtView.findViewById(R.id.content).setPadding(l, t, r, b);
								}
							});
							// The new chip's tag is the last index of fSelect when split with -1,
							// which is the same split submit uses to turn indexes back into text.
							txtView.findViewById(R.id.content).setTag(form.getfSelect().split("\\|", -1).length-1);
							txtView.findViewById(R.id.content).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
							contentLineBreak.addView(txtView);
							txtValue.setText("");
						}
					});
				}
				// Preset chips are tagged with their position i, the same index space that
				// keywordIndexList and submit use.
				for (int i = 0; i < keyList.length; i++) {
					final View txtView = createTextView(keyList[i]);
					txtView.findViewById(R.id.content).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							int l = txtView.findViewById(R.id.content).getPaddingLeft();
							int r = txtView.findViewById(R.id.content).getPaddingRight();
							int t = txtView.findViewById(R.id.content).getPaddingTop();
							int b = txtView.findViewById(R.id.content).getPaddingBottom();
							int index = Integer.parseInt(v.getTag().toString());
							if (form.maxCount == 1) {
								
								form.keywordIndexList.clear();
								for (int i = 0; i < contentLineBreak.getChildCount(); i++) {
									View txtView = contentLineBreak.getChildAt(i);
									txtView.findViewById(R.id.content).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
									int l1 = txtView.findViewById(R.id.content).getPaddingLeft();
									int r1 = txtView.findViewById(R.id.content).getPaddingRight();
									int t1 = txtView.findViewById(R.id.content).getPaddingTop();
									int b1 = txtView.findViewById(R.id.content).getPaddingBottom();
									getTextView(R.id.txtDesc, txtView).setTextColor(getResources().getColor(R.color.gray_text));
									txtView.findViewById(R.id.content).setPadding(l1, t1, r1, b1);
								}
								form.keywordIndexList.add(new Integer(index));
								txtView.findViewById(R.id.content).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_normal));
								getTextView(R.id.txtDesc, txtView).setTextColor(getResources().getColor(R.color.white));
								txtView.findViewById(R.id.content).setPadding(l, t, r, b);
								return;
							}
							if (form.keywordIndexList.contains(new Integer(index))) {
								form.keywordIndexList.remove(new Integer(index));
								txtView.findViewById(R.id.content).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
								getTextView(R.id.txtDesc, txtView).setTextColor(getResources().getColor(R.color.gray_text));
							}else {
								if (form.maxCount > 0 && form.keywordIndexList.size() >=form.maxCount) {
									showTip("最多只能选择"+form.maxCount+"项");
									return;
								}
								form.keywordIndexList.add(new Integer(index));
								txtView.findViewById(R.id.content).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_green_normal));
								getTextView(R.id.txtDesc, txtView).setTextColor(getResources().getColor(R.color.white));
							}
							txtView.findViewById(R.id.content).setPadding(l, t, r, b);
						}
					});
					txtView.findViewById(R.id.content).setTag(i);
					txtView.findViewById(R.id.content).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_border_normal));
					contentLineBreak.addView(txtView);
				}
				
			}else if (form.getfType().startsWith(TYPE_KEYVALUE)) {
				
				view = getLayoutInflater().inflate(R.layout.add_msg_form_keyvalue, null);
				// The row container is stored on the form so that submit can read the key/value
				// rows later.
				form.contentGoodsOption = (LinearLayout) view.findViewById(R.id.contentGoodsOption);
				view.findViewById(R.id.btnAdd).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						View view = getLayoutInflater().inflate(R.layout.goods_add_option_item, null);
						view.findViewById(R.id.btnDelete).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The delete button's row sits three parents above it, and that
								// whole row is removed.
								form.contentGoodsOption.removeView((View) v.getParent().getParent().getParent());
							}
						});
						form.contentGoodsOption.addView(view);
					}
				});
			}
			// txt is null for non-text types; submit reads it only for text types.
			form.txt = txt;
			// Field-name labels are shown only when the group has more than one field, since a
			// single field is already named by the page title.
			if (groupFormList.size() > 1) {
				View txtTip = getLayoutInflater().inflate(R.layout.public_text_base_left_render,null);
				setTextView(R.id.txtDesc, form.getfName(), txtTip);
				content.addView(txtTip);
			}
			content.addView(view);
			
			// Select and keyword layouts show the hint as a subtitle.
			if (form.getfType().startsWith(TYPE_SELECT) || form.getfType().startsWith(TYPE_KEYWORDS)) {
				view.findViewById(R.id.txtSubName).setVisibility(View.VISIBLE);
				setTextView(R.id.txtSubName, form.getfHint(), view);
			}
		}
		
		setTextView(R.id.txtName, groupName);
		// Two-digit page number; groupIndex 0 is shown as "01".
		DecimalFormat df = new DecimalFormat("00");
		setTextView(R.id.txtFormNo, df.format(groupIndex+1));
	}
	
	
	/**
	 * Inflates one keyword chip layout and sets its label.
	 */
	private View createTextView(String text) {
		View view = getLayoutInflater().inflate(R.layout.app_org_list_render_keywords_text, null);
		setTextView(R.id.txtDesc, text,view);
		return view;
	}
	
	/**
	 * Called by the submit button and, with a null view, by single-select clicks; select values
	 * were already set by the click handlers, so they are only checked here.
	 */
	public void submit(View view) {
		for (int n = 0; n < groupFormList.size(); n++) {
			final MsgTypeForm form = groupFormList.get(n);
			final MsgInfoExt value = groupFormValue.get(n);
			if (form.getfType().startsWith(TYPE_TEXT_AREA) || form.getfType().startsWith(TYPE_TEXT)) {
				value.setValue(form.txt.getText().toString());
			}else if (form.getfType().startsWith(TYPE_DATE)) {
				value.setValue(form.date);
			}else if (form.getfType().startsWith(TYPE_KEYWORDS)) {
				// Turns the selected indexes back into text; for example, fSelect "a|b|c" with
				// indexes [2,0] gives "c|a".
				String[] keyList = form.getfSelect().split("\\|", -1);
				String str = "";
				if (form.keywordIndexList != null && form.keywordIndexList.size() > 0) {
					for (int i = 0; i < form.keywordIndexList.size(); i++) {
						int index = form.keywordIndexList.get(i).intValue();
						str += keyList[index]+"|";
					}
					str = str.substring(0, str.length()-1);
				}
				value.setValue(str);
			}else if (form.getfType().startsWith(TYPE_KEYVALUE)) {
				// A first pass checks every row before anything is built, and a blank key or value
				// in any row stops the whole submit.
				for (int i = 0; i < form.contentGoodsOption.getChildCount(); i++) {
					View v = form.contentGoodsOption.getChildAt(i);
					EditText txtKey = (EditText) v.findViewById(R.id.txtKey);
					EditText txtValue = (EditText) v.findViewById(R.id.txtValue);
					if (!StringUtil.stringNotNull(txtKey.getText().toString())) {
						 showTip("请完善参数信息");
						 return;
					}
					if (!StringUtil.stringNotNull(txtValue.getText().toString())) {
						 showTip("请完善参数信息");
						 return;
					}
				}
				String extListStr = "";
				List<Map<String,String>> extList = new ArrayList<Map<String,String>>();
				for (int i = 0; i < form.contentGoodsOption.getChildCount(); i++) {
					View v = form.contentGoodsOption.getChildAt(i);
					EditText txtKey = (EditText) v.findViewById(R.id.txtKey);
					EditText txtValue = (EditText) v.findViewById(R.id.txtValue);
					Map<String,String> m = new HashMap<String, String>();
					m.put("key", txtKey.getText().toString());
					m.put("value", txtValue.getText().toString());
					extList.add(m);
				}
				// If the JSON conversion fails, the value is left as "".
				try {
					extListStr = ToolUtil.listToJson(extList);
				} catch (Exception e) {}
				
				value.setValue(extListStr);
			}
			
			
			
			// Only fields with isMust equal to 1 are checked; key-value fields get no required
			// check here.
			if (form.getIsMust()!=null && form.getIsMust() == 1) {
				boolean isNull = false;
				if (!StringUtil.stringNotNull(value.getValue())) {
					isNull = true;
				}
				
				if (form.getfType().startsWith(TYPE_TEXT_AREA) || form.getfType().startsWith(TYPE_TEXT)) {
					if (isNull) {
						 showTip("请输入"+form.getfName());
						 return;
					}
				}else if (form.getfType().startsWith(TYPE_DATE)) {
					if (isNull) {
						 showTip("请选择"+form.getfName());
						 return;
					}
				}else if (form.getfType().startsWith(TYPE_KEYWORDS)) {
					if (isNull) {
						 showTip("请选择"+form.getfName());
						 return;
					}
				}else if (form.getfType().startsWith(TYPE_KEYVALUE)) {
					
				}else if (form.getfType().startsWith(TYPE_SELECT)) {
					if (isNull) {
						 showTip("请选择"+form.getfName());
						 return;
					}
				}
			}
		}
		
		// After the last group, the confirm screen opens with the msgTypeId of the first field;
		// otherwise the next page opens. Both use request code 100.
		if (getIntent().getIntExtra("groupIndex", 0) == groupList.size()-1) {
			
			Intent intent =  new Intent(this, AddMessageConfirmActivity.class);
			intent.putExtra("formName", getIntent().getStringExtra("formName"));
			intent.putExtra("msgTypeId", groupFormList.get(0).getMsgTypeId()+"");
			startActivityForResult(intent, 100);
			
		}else {
			
			Intent intent = new Intent(this, AddMessageFormActivity.class);
			intent.putExtra("groupIndex", getIntent().getIntExtra("groupIndex", 0)+1);
			intent.putExtra("formName", getIntent().getStringExtra("formName"));
			startActivityForResult(intent, 100);
		}
		
		
	}
	
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Removes this page's values from the shared list so going back and re-entering the page
		// does not duplicate them; finish also removes them, and the second removal finds nothing.
		for (MsgInfoExt value : groupFormValue) {
			valueList.remove(value);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		for (MsgInfoExt value : groupFormValue) {
			valueList.remove(value);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the release result up and closes this page, which repeats in each earlier page.
		if (resultCode == RESULT_CODE_RELEASE_OK) {
			setResult(RESULT_CODE_RELEASE_OK);
			finish();
		}
	}
	
}
