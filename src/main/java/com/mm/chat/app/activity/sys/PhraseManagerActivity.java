/*
 * Lists saved phrases from PhraseService and lets the user add or delete them. When opened with
 * isSelect true, the user instead picks one phrase and it goes back to the caller. dataList is the
 * adapter's backing list: getList clears it and refills it from the service, and every change
 * calls getList and then notifyDataSetChanged so the list redraws. A picked phrase is returned
 * under the "value" extra with result code RESULT_CODE_SELECT_OK.
 */
package com.mm.chat.app.activity.sys;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.service.PhraseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PhraseManagerActivity extends BaseActivity{
	
	/**
	 * This result code is passed to setResult when a phrase is picked in select mode.
	 */
	public static final int RESULT_CODE_SELECT_OK = 1000232;
	
	ListView listView;
	SimpleAdapter adapter;
	/**
	 * The adapter holds this same list instance, so getList must change it in place rather than
	 * assign a new list.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	Dialog dialog;
	
	boolean isSelect = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(checkCreate())return;
		setContentView(R.layout.sys_phrase_list);
		
		listView = (ListView) findViewById(R.id.listView);
		
		getList();
		
		// Read before the adapter is attached, because getView checks isSelect for every row it
		// draws.
		isSelect = getIntent().getBooleanExtra("isSelect", false);
		if(isSelect){
			findViewById(R.id.btnAdd).setVisibility(View.GONE);
			setTextView(R.id.txtTitle, "选择常用语");
		}else{
			findViewById(R.id.btnAdd).setVisibility(View.VISIBLE);
		}
		
		adapter = new SimpleAdapter(PhraseManagerActivity.this, dataList, R.layout.sys_phrase_list_render, 
				new String[]{"value"}, 
				new int[] { R.id.txtDesc }){
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Each getView call sets fresh listeners, so a recycled row view always acts on
				// the phrase at its current position.
				final Map<String, String> map = dataList.get(position);
				
				view.findViewById(R.id.btnDel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDialog("提示", "确定删除此常用语？",new onDialogClick() {
							@Override
							public void onClick() {
								PhraseService service = new PhraseService(PhraseManagerActivity.this);
								// Deletes by the phrase text stored under "value", then reloads
								// from the service and redraws.
								service.delete(map.get("value"));
								getList();
								adapter.notifyDataSetChanged();
							}
						});
					}
				});
				
				// in select mode a tap on the row returns the phrase to the caller
				if(isSelect){
					// Hides the row's operation area, so the delete button is not shown while
					// picking.
					view.findViewById(R.id.contentOper).setVisibility(View.GONE);
					view.setClickable(true);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							intent.putExtra("value", map.get("value"));
							PhraseManagerActivity.this.setResult(RESULT_CODE_SELECT_OK, intent);
							PhraseManagerActivity.this.finish();
						}
					});
				}else{
					view.findViewById(R.id.contentOper).setVisibility(View.VISIBLE);
					view.setClickable(false);
				}
				
				return view;
			}
		};
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	public void toAdd(View views){
		// A new dialog view is inflated on every call, so each add starts with an empty text box.
		final View view = getLayoutInflater().inflate(R.layout.sys_phrase_list_add_dialog, null);
		final TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
		
		view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dialog is set to null after dismiss, so later checks see no open dialog.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
				PhraseService service = new PhraseService(PhraseManagerActivity.this);
				// Saves the typed text, then reloads the list and redraws it.
				service.save(txtDesc.getText().toString());
				showTip("添加成功");
				getList();
				adapter.notifyDataSetChanged();
			}
		});
		
		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});
		
		// showDialog returns the dialog, which is kept in the field so both buttons can dismiss
		// it.
		dialog = showDialog(view);
	}
	
	/**
	 * Clears the list first so that reloading never duplicates rows. A new service is created for
	 * each load.
	 */
	public void getList(){
		dataList.clear();
		PhraseService service = new PhraseService(this);
		dataList.addAll(service.getList());
	}
	
}
