/*
 * Base Activity that the app's screens extend. It gates screens listed as needing login, fills
 * text views, runs a wait spinner tied to a background task, builds several kinds of dialogs and
 * sized toasts, and reads the stored user. It also drives image picking: the show methods record
 * the crop settings and start a camera, gallery or picker activity, and onActivityResult routes
 * each result to the onSetSelectImage hooks that subclasses override. The fields
 * waitDialog/waitTask and dialog are shared by several methods, so each new spinner or custom
 * dialog replaces the one they point to. It also starts a share and posts a share record to the
 * server.
 */
package com.mm.chat.app.activity.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.mm.chat.app.R;
import com.mm.chat.app.activity.user.UserLoginActivity;
import com.mm.chat.app.activity.util.CropImageActivity;
import com.mm.chat.app.activity.util.UseCameraActivity;
import com.mm.chat.app.entity.ActionResult;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.ConfigManager;
import com.mm.chat.app.util.DataUtil;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.ImageTools;
import com.mm.chat.app.util.PathUtil;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.util.ToolUtil;
import com.zhy.imageloader.SelectPhotoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hooks such as getData, notifyDataSet, onRefresh and the onSetSelectImage overloads return null
 * or do nothing here; subclasses override them to receive data and picked images.
 */
@SuppressLint("NewApi") public class BaseActivity extends Activity implements IResultCode, IBaseMethod {

	/**
	 * 监测是否是登陆登陆必须的页面
	 * 
	 * @return
	 */
	protected boolean checkCreate() {

		// Returns true only when this screen needs login and the login screen was launched,
		// meaning this activity is also about to finish.
		boolean flag = false;
		// 检查必须的页面；
		if (!SysConstant.isLogin) {

			// The config lists fully qualified class names, so the check compares against
			// getClass().getName() and not the simple name.
			ConfigManager configManager = ConfigManager.getInstance();
			List<String> list = configManager.getMustLoginActivity();

			if (list.contains(this.getClass().getName())) {
				Intent intent = new Intent(this, UserLoginActivity.class);
				startActivity(intent);
				// Finishes this activity one second later instead of at once, so the login
				// activity has been started before this one closes.
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						finish();
					}
				}.sendEmptyMessageDelayed(0, 1000);
				flag = true;
			}
		}
		return flag;

	}

	/**
	 * Takes a View so it can be bound directly from a layout's onClick attribute.
	 */
	public void finish(View v) {
		finish();
	}

	/**
	 * 设置字符串值
	 * 
	 * @param resId
	 * @param str
	 */
	public void setTextView(int resId, String str) {
		try {
			// Any text that stringNotNull rejects shows as empty; a missing id or a view that is
			// not a TextView throws, and the exception is swallowed.
			if (!StringUtil.stringNotNull(str)) {
				((TextView) findViewById(resId)).setText("");
			} else {
				((TextView) findViewById(resId)).setText(str);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * 设置字符串值
	 * 
	 * @param resId
	 * @param str
	 * @param view
	 */
	public void setTextView(int resId, String str, View view) {
		try {
			if (StringUtil.stringNotNull(str)) {
				// Every occurrence of the substring "null" is removed, not only a whole-word
				// value: "Tom null" becomes "Tom " and "nullable" becomes "able".
				str = str.replaceAll("null", "");
				((TextView) view.findViewById(resId)).setText(str);
			} else {
				((TextView) view.findViewById(resId)).setText("");

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public TextView getTextView(int id) {
		return (TextView) findViewById(id);
	}

	public TextView getTextView(int id, View view) {
		return (TextView) view.findViewById(id);
	}

	/**
	 * At most one spinner at a time: showWaitTranslate reuses this dialog while it is showing, and
	 * waitHandler clears it on hide.
	 */
	ProgressDialog waitDialog = null;

	AsyncTask waitTask = null;

	/**
	 * 显示等待
	 * 
	 * @param message
	 * @param task
	 * @return
	 */
	public Dialog showWaitTranslate(String message, final AsyncTask task) {

		// A spinner is already up. The stored task is cancelled and only the message changes. The
		// new task is not stored, and the cancel listener still refers to the task passed when the
		// dialog was built.
		if (waitDialog != null && waitDialog.isShowing()) {
			try {
				if (waitTask != null && !waitTask.isCancelled()) {
					waitTask.cancel();
				}
			} catch (Exception ex) {
			}

			waitDialog.setMessage(message);

		} else {

			waitTask = task;

			if (android.os.Build.VERSION.SDK_INT >= 11) {
				// On API 11 and later the theme argument 3 is passed; older versions use the
				// default constructor.
				waitDialog = new ProgressDialog(this, 3);
			} else {
				waitDialog = new ProgressDialog(this);
			}
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The back key cancels the spinner, which fires the listener below, but touching
			// outside does not.
			waitDialog.setCancelable(true);
			waitDialog.setMessage(message);

			waitDialog.setCanceledOnTouchOutside(false);

			// Cancelling cancels the task captured when this dialog was created. Dismissing
			// through hideWait does not fire this listener.
			waitDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {

					System.out.println("已取消加载数据");
					if (task != null) {
						task.cancel();
					}
				}

			});

			// Exceptions from show are ignored, so the dialog is returned even if it never
			// appeared.
			try {
				waitDialog.show();
			} catch (Exception ex) {
			}

		}

		return waitDialog;
	}

	/**
	 * 停止等待
	 * 
	 */
	@Override
	public void hideWait() {
		// Posts to waitHandler instead of dismissing directly, so the dismiss runs on the main
		// thread where the activity and its handler were created, even when called from a
		// background thread.
		waitHandler.sendEmptyMessage(0);
	}

	Handler waitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if ((waitDialog != null && waitDialog.isShowing())) {
					// The field is cleared, so the next showWaitTranslate builds a new dialog. The
					// stored task is cancelled after dismissing.
					waitDialog.dismiss();
					waitDialog = null;
					if (waitTask != null && !waitTask.isCancelled()) {
						waitTask.cancel();
					}
				}
			} catch (Exception ex) {
				System.out.println(ex);
			}
		}
	};


	/**
	 * Kept only so the cancel listener in showDialogForClick can dismiss and clear it.
	 */
	AlertDialog dialogForClick;

	public void showDialog(String title, String msg) {
		AlertDialog.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			builder = new Builder(this, 3);
		} else {
			builder = new Builder(this);
		}

		builder.setInverseBackgroundForced(true);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Not cancelable, so only the OK button closes it; the callback runs after the dismiss and may
	 * be null.
	 */
	public void showDialogTip(String title, String msg, final onDialogClick dialogClick) {
		AlertDialog.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			builder = new Builder(this, 3);
		} else {
			builder = new Builder(this);
		}

		builder.setInverseBackgroundForced(true);
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (dialogClick != null) {
					dialogClick.onClick();
				}
			}
		});
		builder.show();

	}

	public interface onDialogClick {
		public void onClick();
	}

	/**
	 * The left button shows "确定" and runs click; the right button shows "取消" and only closes the
	 * dialog.
	 */
	public void showDialog(String title, String msg, final onDialogClick click) {
		showDialog(title, msg, "确定", "取消", click, null);
	}

	public void showDialog(String title, String msg, String buttonLeftText, String buttonRightText,
			final onDialogClick click) {
		showDialog(title, msg, buttonLeftText, buttonRightText, click, null);
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call. NEW_TASK
	 * is set on the intent.
	 */
	public void toTelIntent(String phone) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phone));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Holds the latest custom dialog from the six-argument showDialog, showDialogPhone or
	 * showSelectDialog. Button handlers dismiss whatever this field holds at click time, so
	 * opening another of these dialogs replaces the reference.
	 */
	Dialog dialog = null;

	public void showDialog(String title, String msg, String buttonLeftText, String buttonRightText,
			final onDialogClick click, final onDialogClick cancelClick) {

		// Texts go through the view-based setTextView, so any "null" substring is stripped from
		// the title, message and button labels too.
		View view = getLayoutInflater().inflate(R.layout.public_dialog_confirm2, null);

		setTextView(R.id.txtTitle, title, view);
		setTextView(R.id.txtContent, msg, view);

		setTextView(R.id.btnLeft, buttonLeftText, view);
		setTextView(R.id.btnRight, buttonRightText, view);

		view.findViewById(R.id.btnLeft).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Dismisses before running the callback, so a callback that opens a new dialog is
				// not closed by this one.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				if (click != null) {
					click.onClick();
				}
			}
		});

		view.findViewById(R.id.btnRight).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				if (cancelClick != null) {
					cancelClick.onClick();
				}
			}
		});

		Builder builder;

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			builder = new Builder(this, 3);
		} else {
			builder = new Builder(this);
		}

		builder.setInverseBackgroundForced(true);
		builder.setView(view);
		// show returns the AlertDialog, which is stored so the button handlers above can dismiss
		// it.
		dialog = builder.show();

		// Makes the frame two levels above contentDialog transparent so only the inflated layout's
		// own background shows; if the id is missing the default frame stays.
		try {
			((View) dialog.getWindow().getDecorView().findViewById(R.id.contentDialog).getParent().getParent())
					.setBackgroundColor(getResources().getColor(R.color.transparent));
		} catch (Exception ex) {
		}

	}

	/**
	 * Unlike showDialogTip, cancelling with the back key also finishes the activity.
	 */
	public void showDialogForClick(String title, String msg, final onDialogClick dialogClick) {
		AlertDialog.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			builder = new Builder(this, 3);
		} else {
			builder = new Builder(this);
		}

		builder.setInverseBackgroundForced(true);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				dialogClick.onClick();
			}
		});

		dialogForClick = builder.show();
		dialogForClick.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				dialogForClick.dismiss();
				dialogForClick = null;
				// Cancel means the user refused the prompt, so the whole screen is closed.
				finish();
			}

		});

	}

	/**
	 * Returns the shown dialog so the caller can dismiss it later.
	 */
	public Dialog showDialog(View view) {
		AlertDialog.Builder builder;

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			builder = new Builder(this, 3);
		} else {
			builder = new Builder(this);
		}

		builder.setInverseBackgroundForced(true);
		builder.setView(view);
		builder.setCancelable(true);
		return builder.show();
	}

	/**
	 * The right button closes the dialog and opens the dialer with the same number shown in it.
	 */
	public void showDialogPhone(final String phone) {
		View view = getLayoutInflater().inflate(R.layout.public_dialog_phone, null);

		setTextView(R.id.txtContent, phone, view);

		view.findViewById(R.id.btnRight).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				toTelIntent(phone);
			}
		});

		Builder builder;

		if (android.os.Build.VERSION.SDK_INT >= 11) {
			builder = new Builder(this, 3);
		} else {
			builder = new Builder(this);
		}

		builder.setInverseBackgroundForced(true);
		builder.setView(view);
		dialog = builder.show();

		try {
			((View) dialog.getWindow().getDecorView().findViewById(R.id.contentDialog).getParent().getParent())
					.setBackgroundColor(getResources().getColor(R.color.transparent));
		} catch (Exception ex) {
		}

	}

	public List getData(int pageIndex) {
		return null;
	}

	public void notifyDataSet() {

	}

	Toast toast = null;

	@Override
	public void showTip(String msg) {

		if (StringUtil.stringNotNull(msg) && msg.contains("br")) {
			msg = msg.replaceAll("<br>", "\r\n");
			msg = msg.replaceAll("<br/>", "\r\n");
			msg = msg.replaceAll("<br />", "\r\n");
		}
		// Length picks a tier: a 25-character tip gives 3000 and shows LENGTH_LONG, a 15-character
		// tip gives 2500 and shows LENGTH_SHORT. The three <br> spellings above become CRLF first
		// and count toward the length.
		int length = Toast.LENGTH_LONG;
		if (msg.length() >= 30) {
			length = 4000;
		} else if (msg.length() >= 20) {
			length = 3000;
		} else if (msg.length() >= 13) {
			length = 2500;
		} else if (msg.length() >= 10) {
			length = 1500;
		} else {
			length = 1000;
		}
		// One Toast is reused, so a new tip replaces the text. The duration is set for each tip:
		// 3000 or more shows it long, anything less short.
		if (toast == null) {
			toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.setDuration(length >= 3000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * 显示输入
	 * 
	 * @param edit
	 */
	protected void showInput(EditText edit) {
		// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * 隐藏输入
	 * 
	 * @param edit
	 */
	protected void hideInput(EditText edit) {
		// Focus is requested first, and the hide request uses this EditText's window token.
		edit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	/**
	 * 获取用户信息
	 * 
	 * @return
	 */
	public UserInfo getCurrentUser() {
		// Returns null when no user is stored, and null after a tip when the stored JSON does not
		// parse into a user.
		UserInfo user = null;
		// The user is stored as a JSON string in DataUtil under "userInfoJSON".
		String strUserInfo = DataUtil.getString(this, "userInfoJSON");
		if (!StringUtil.stringNotNull(strUserInfo)) {
			return null;
		}
		try {
			Map<String, String> map = ToolUtil.jsonToMap(strUserInfo);
			user = new UserInfo(map);

		} catch (Exception ex) {
			ex.printStackTrace();
			showTip("加载用户信息失败，请重新登录");
		}
		return user;
	}

	/**
	 * selectedUri and selectPath carry the last picked image from the result handler into the crop
	 * step.
	 */
	Uri selectedUri = null;
	String selectPath = null;
	/**
	 * IMAGE_SELECT is used for the gallery, the multi-select picker and the crop screen. The
	 * handler tells their results apart by result code before looking at the request code.
	 */
	private static final int IMAGE_SELECT = 100;
	/**
	 * IMAGE_TAKE is the camera request from showPic; the camera started from showSelectPic uses
	 * request code 0 instead.
	 */
	private static final int IMAGE_TAKE = 101;
	private static final int REQUEST_CHOOSE_PICTURE = 1;
	private static final int REQUEST_TAKE_PICTURE = 0;
	File fileHead;

	/**
	 * Default crop size, sent to CropImageActivity; showSelectPic with four arguments overrides
	 * it.
	 */
	int cropWidth = 150;
	int cropHeight = 150;

	/**
	 * When false, a picked camera image goes straight to onSetSelectImage(String) without
	 * cropping.
	 */
	boolean isCrop = true;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatch is by resultCode first, so the picker and crop results are handled whatever
		// request code came back.
		super.onActivityResult(requestCode, resultCode, data);


		System.out.println("数据：：：：：：：：：：：：：：：：：：" + data);

		// The multi-select picker returns an array of paths. Each goes to
		// onSetSelectImage(String), whose default starts a crop for each one when isCrop is set.
		if (resultCode == SelectPhotoActivity.RESULT_SELECT) {
			String[] imageList = data.getStringArrayExtra("imageList");
			if (imageList != null && imageList.length > 0) {
				for (int i = 0; i < imageList.length; i++) {
					onSetSelectImage(imageList[i]);
				}
			} else {
				showTip("未选择照片");
			}
		} else if (resultCode == CropImageActivity.CROP_SUCCESS) {
			// The crop screen returns the cropped file path. It is decoded into a full Bitmap and
			// passed with the File to the two-argument hook.
			selectPath = data.getStringExtra("path");
			selectedUri = Uri.fromFile(new File(selectPath));
			fileHead = new File(selectPath);
			Bitmap bitmap = BitmapFactory.decodeFile(selectPath);
			onSetSelectImage(fileHead, bitmap);
		} else if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Camera started from showSelectPic: the path comes back in "image_path" and continues
			// to the crop step below.
			case 0:

				selectPath = data.getStringExtra("image_path");
				selectedUri = Uri.fromFile(new File(selectPath));

				break;
			case 1:

				// A content Uri is resolved to a file path through the MediaStore DATA column. If
				// the query returns no cursor, the Uri's own path is used; an exception leaves
				// selectPath from an earlier pick.
				selectedUri = data.getData();
				try {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(selectedUri, proj, null, null, null);
					if (cursor == null) {
						selectPath = selectedUri.getPath();
					} else {

						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();

						selectPath = cursor.getString(column_index);
					}

				} catch (Exception ex) {
				}

				break;

			// Gallery result from showPic. The file is copied into the temp directory under a
			// millisecond timestamp with the original extension, for example a.jpg becomes
			// <millis>.jpg. Both paths go to the two-argument hook, and the method returns without
			// cropping.
			case IMAGE_SELECT:// 相册选择照片

				try {
					Uri originalUri = data.getData(); //获得图片的uri  

					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(originalUri, proj, null, null, null);
					//获得用户选择的图片的索引值  
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					//将光标移至开头 ，这个很重要，不小心很容易引起越界  
					cursor.moveToFirst();
					//最后根据索引值获取图片路径  

					String path = cursor.getString(column_index);
					String imgFlag = path.substring(path.lastIndexOf("."));
					String copyImgPath = PathUtil.getTempPath() + System.currentTimeMillis() + imgFlag;
					ToolUtil.copySdcardFile(path, copyImgPath);
					onSetSelectImage(path, copyImgPath);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Set after the copy, so it is updated even if the copy step threw.
				selectedUri = data.getData();

				return;
			// Camera result from showPic: copied the same way as a gallery pick and returned
			// without cropping.
			case IMAGE_TAKE:// 拍照

				selectPath = data.getStringExtra("image_path");
				String imgFlag = selectPath.substring(selectPath.lastIndexOf("."));
				String copyImgPath = PathUtil.getTempPath() + System.currentTimeMillis() + imgFlag;
				ToolUtil.copySdcardFile(selectPath, copyImgPath);
				onSetSelectImage(selectPath, copyImgPath);
				return;
			default:
				break;
			}

			// Only request codes 0 and 1 reach here. Any other request code with RESULT_OK also
			// arrives here, with the values left from an earlier pick. The crop is requested with
			// IMAGE_SELECT, and its result returns as CROP_SUCCESS.
			if (isCrop) {

				// 裁剪图片
				Intent intent = new Intent(BaseActivity.this, CropImageActivity.class);
				intent.putExtra("uri", selectedUri);
				intent.putExtra("cropHeight", cropHeight);
				intent.putExtra("cropWidth", cropWidth);
				startActivityForResult(intent, IMAGE_SELECT);
			} else {
				// The default onSetSelectImage(String) does nothing while isCrop is false, so
				// subclasses must override it to use the path.
				onSetSelectImage(selectPath);
			}
		}
	}

	/**
	 * 设置图片到某些控件之中
	 * 
	 * @param imgFile
	 * @param bitmap
	 */
	public void onSetSelectImage(File imgFile, Bitmap bitmap) {

	}

	/**
	 * Receives the original path and a temp copy made by the gallery and camera paths from
	 * showPic.
	 */
	public void onSetSelectImage(String uri, String copyPath) {
	}

	public void onSetSelectImage(String uri) {
		// an album pick to crop takes the camera path's crop step
		if (isCrop) {
			Intent intent = new Intent(BaseActivity.this, CropImageActivity.class);
			intent.putExtra("uri", Uri.fromFile(new File(uri)));
			intent.putExtra("cropHeight", cropHeight);
			intent.putExtra("cropWidth", cropWidth);
			startActivityForResult(intent, IMAGE_SELECT);
		}
	}

	/**
	 * 显示剪切照片
	 */
	protected void showPic(String type) {
		// "select" opens the system gallery; any other value opens the in-app camera.
		if (type.equals("select")) {// 相册

			Intent getAlbum = new Intent(Intent.ACTION_PICK, null);
			getAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(getAlbum, IMAGE_SELECT);

		} else {// 相机

			Intent intent = new Intent(this, UseCameraActivity.class);

			startActivityForResult(intent, IMAGE_TAKE);

		}
	}

	/**
	 * 显示选择照片 自定义界面
	 * 
	 * @param view
	 */
	public void showSelectPic(View view, boolean isCrop, int cropWidth, int cropHeight) {

		// Stores the crop size before delegating, so it applies to this pick and stays for later
		// ones.
		this.cropWidth = cropWidth;
		this.cropHeight = cropHeight;

		showSelectPic(view, isCrop);

	}

	/**
	 * 显示选择照片
	 * 
	 * @param view
	 */
	public void showSelectPic(View view, boolean isCrop) {
		// isCrop sends a camera photo, and an album pick on a screen without its own
		// onSetSelectImage(String), through the crop step.
		this.isCrop = isCrop;
		// Checks for an SD card before showing the source chooser; without one, only a tip is
		// shown.
		if (!ImageTools.checkSDCardAvailable()) {
			showTip("未检测到SD卡");
			return;
		}

		AlertDialog.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			builder = new Builder(this, 3);
		} else {
			builder = new Builder(this);
		}

		builder.setTitle("图片来源");
		builder.setNegativeButton("取消", null);
		// Item 0 starts the camera with request code 0. Item 1 starts the multi-select picker with
		// request code IMAGE_SELECT, capped at maxPhotoSelectCount, and its result comes back as
		// RESULT_SELECT.
		builder.setItems(new String[] { "拍照", "相册" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:

					Intent mCameraIntent = new Intent(BaseActivity.this, UseCameraActivity.class);

					startActivityForResult(mCameraIntent, REQUEST_TAKE_PICTURE);

					break;
				case 1:

					// 从相册中选取
					Intent intent = new Intent(BaseActivity.this, SelectPhotoActivity.class);
					intent.putExtra("maxCount", maxPhotoSelectCount);
					startActivityForResult(intent, IMAGE_SELECT);

					break;
				default:
					break;
				}
			}
		});

		builder.create().show();

	}

	/**
	 * 100000 leaves the picker effectively unlimited until a screen sets a smaller count.
	 */
	private Integer maxPhotoSelectCount = 100000;

	/**
	 * 设置照片选择的最大数量
	 * 
	 * @param maxCount
	 */
	public void setMaxPhotoSelectCount(Integer maxCount) {
		this.maxPhotoSelectCount = maxCount;
	}

	/**
	 * List view of the latest showSelectDialog.
	 */
	ListView listView = null;

	/**
	 * 分享
	 * 
	 * @param title
	 * @param text
	 * @param url
	 */
	public void showShare(String title, String text, String url) {
		// Uses the server's logo.png as the share image.
		showShare(title, text, SysConstant.serverUrl + "Upload/logo.png", url);
	}

	public void showShare(String title, String text, String imageUrl, String url) {
		// The SDK is initialized on every share before OnekeyShare is built.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize();

		// title标题
		oks.setTitle(title);
		// titleUrl是标题的网络链接
		oks.setTitleUrl(url);
		// text是分享文本
		oks.setText(text);
		oks.setImageUrl(imageUrl);
		oks.setUrl(url);
		// site是分享此内容的网站名称
		oks.setSite(text);
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(url);

		// Only a completed share shows a success tip and posts a record to the server.
		oks.setCallback(new PlatformActionListener() {

			@Override
			public void onError(Platform arg0, int arg1, Throwable arg2) {
				showTip("分享失败");
			}

			@Override
			public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
				showTip("分享成功");

				AddShareListTask task = new AddShareListTask(url, title, text);
				task.execute();
			}

			@Override
			public void onCancel(Platform arg0, int arg1) {
				showTip("分享取消");
			}
		});

		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * Posts url, text and title as a form map. The result is "success", the server's message, or a
	 * fixed failure text on any exception; onPostExecute ignores it.
	 */
	class AddShareListTask extends AsyncTask {
		@Override
		public String doInBackground(String... params) {
			String result = "";
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("url", url);
				map.put("text", text);
				map.put("title", title);

				// The endpoint path is relative, so HttpUtil resolves it against its base address.
				String json = HttpUtil.doPost(BaseActivity.this, "userInfo.do?method=addShareList", map);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if (actionResult.isSuccess()) {
					result = "success";
				} else {
					result = actionResult.getMessage();
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = "添加分享记录失败";
			}
			return result;
		}

		public AddShareListTask(String url, String title, String text) {
			this.url = url;
			this.title = title;
			this.text = text;
		}

		@Override
		protected void onPostExecute(String result) {
		}

		String url = "";
		String title = "";
		String text = "";
	}

	public interface OnSelectListener {
		public void itemClick(int pos, String value);
	}

	/**
	 * Multi-select mode casts the listener to this type when OK is pressed, so a plain
	 * OnSelectListener fails there.
	 */
	public interface OnCheckedSelectedListener extends OnSelectListener {
		public void itemCheckedClick(List<Map<String, String>> selecteds);
	}

	public void onRefresh() {
	}

	/**
	 * views maps row position to the row's view and is cleared for each new dialog. selectedsFlag
	 * holds the display texts of the checked rows.
	 */
	Map<Integer, View> views = new HashMap<Integer, View>();
	List<String> selectedsFlag = null;

	public SimpleAdapter showSelectDialog(final String title, final String keyValue,
			final List<Map<String, String>> dataLists, String selecteds,
			final boolean isSingle, OnSelectListener onSelectListener) {

		// Preselection is a comma-separated list of display texts: "A,B" checks every row whose
		// keyValue text is A or B. It is only parsed when the list is non-empty.
		selectedsFlag = new ArrayList<String>();
		if (dataLists != null && dataLists.size() > 0 && StringUtil.stringNotNull(selecteds)) {
			String[] sels = selecteds.split(",");
			for (int iIndex = 0; iIndex < sels.length; iIndex++) {
				selectedsFlag.add(sels[iIndex]);
			}
		}
		views.clear();

		LinearLayout ll_dialog;

		if (!isSingle) {
			ll_dialog = (LinearLayout) getLayoutInflater().inflate(R.layout.public_dialog_select, null);
		} else {
			ll_dialog = (LinearLayout) getLayoutInflater().inflate(R.layout.public_dialog_list, null);
		}

		listView = (ListView) ll_dialog.findViewById(R.id.listView);

		TextView dialogTitle = (TextView) ll_dialog.findViewById(R.id.dialog_title);// 标题

		// With no title, the title's parent row is hidden.
		if (!StringUtil.stringNotNull(title)) {
			((View) dialogTitle.getParent()).setVisibility(View.GONE);
		} else {
			dialogTitle.setText(title);

			// "chartKey" switches to a black-on-white title and shows a cancel control that
			// dismisses the dialog.
			if ("chartKey".equals(keyValue)) {
				dialogTitle.setTextColor(getResources().getColor(R.color.black_text));
				((View) dialogTitle.getParent()).setBackgroundColor(getResources().getColor(R.color.white));

				ll_dialog.findViewById(R.id.contentCancel).setVisibility(View.VISIBLE);
				ll_dialog.findViewById(R.id.contentCancel).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							dialog.dismiss();
						} catch (Exception ex) {
						}
					}
				});
			}
		}

		SimpleAdapter adapter;

		if (!isSingle) {
			adapter = new SimpleAdapter(this, dataLists, R.layout.public_text_checked_render, new String[] { keyValue },
					new int[] { R.id.txtRender }) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					final int index = position;

					View view = super.getView(position, convertView, parent);

					final String text = ((TextView) view.findViewById(R.id.txtRender)).getText().toString();
					final CheckBox ckRender = ((CheckBox) view.findViewById(R.id.ckRender));

					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ckRender.setChecked(!ckRender.isChecked());
						}
					});

					// The listener is attached before setChecked below. When setChecked fires it
					// on a recycled row, remove-then-add keeps the set as it was, and it never
					// holds the same text twice.
					ckRender.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							views.put(index, view);

							selectedsFlag.remove(text);
							if (isChecked) {
								selectedsFlag.add(text);
							}
						}
					});

					boolean flag = selectedsFlag.contains(text);
					ckRender.setChecked(flag);

					views.put(position, view);
					return view;
				}
			};

			Button btnOk = (Button) ll_dialog.findViewById(R.id.btnOk);
			btnOk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rows are returned in list order, matched by text, so rows with the same
					// display text are selected together.
					List<Map<String, String>> list = new ArrayList<Map<String, String>>();
					for (int i = 0; i < dataLists.size(); i++) {
						String render = dataLists.get(i).get(keyValue);

						if (selectedsFlag.contains(render)) {
							list.add(dataLists.get(i));
						}
					}
					if (dialog != null)
						dialog.dismiss();
					if (onSelectListener != null) {
						OnCheckedSelectedListener checkLis = (OnCheckedSelectedListener) onSelectListener;
						checkLis.itemCheckedClick(list);
					}
				}
			});

		} else {
			adapter = new SimpleAdapter(this, dataLists, R.layout.public_text_base_render, new String[] { keyValue },
					new int[] { R.id.txtRender }) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					final int index = position;

					View view = super.getView(position, convertView, parent);

					// In single mode a tap dismisses the dialog and reports the row's position and
					// keyValue text.
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (isSingle) {
								if (dialog != null) {
									dialog.dismiss();
								}
								if (onSelectListener != null) {
									onSelectListener.itemClick(index, dataLists.get(index).get(keyValue));
								}
							}
						}
					});

					return view;
				}
			};
		}

		listView.setAdapter(adapter);
		// 创建一个Dialog
		Dialog d = new Dialog(this, R.style.dialog);

		// A titled dialog cannot be closed by touching outside; an untitled one can.
		if (StringUtil.stringNotNull(title)) {
			d.setCanceledOnTouchOutside(false);
		}

		d.setContentView(ll_dialog);
		// 初始化Dialog布局参数
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		WindowManager.LayoutParams params = d.getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Starts at two thirds of the width and three fifths of the height, capped at 500 and 700.
		// With integer division, a 1080-wide screen gives 1080/3*2 = 720, which is capped to 500.
		params.width = screenWidth / 3 * 2;
		params.height = screenHeight / 5 * 3;

		if (params.height > 700)
			params.height = 700;
		if (params.width > 500)
			params.width = 500;

		// 计算高度
		int itemHeight = ToolUtil.dip2px(this, 50);
		// Under 8 rows, the height fits the rows at 50dp each, plus one row for a title or two for
		// chartKey. For example, 5 titled rows at density 2 give 100*6 = 600. With 8 or more rows,
		// the height is three fifths of the screen without the 700 cap.
		if (dataLists.size() < 8) {
			if ("chartKey".equals(keyValue)) {
				params.height = itemHeight * (dataLists.size() + 2);
			} else {
				if (StringUtil.stringNotNull(title)) {
					params.height = itemHeight * (dataLists.size() + 1);
				} else {
					params.height = itemHeight * (dataLists.size());
				}
			}
		} else { // 内容多，
			params.height = screenHeight / 5 * 3;
		}

		d.getWindow().setAttributes(params);

		// Stored in the shared field so the OK button, the rows and the cancel control dismiss
		// this dialog.
		dialog = d;

		d.show();
		// The adapter is returned so the caller can change the data and refresh the list.
		return adapter;
	}

}
