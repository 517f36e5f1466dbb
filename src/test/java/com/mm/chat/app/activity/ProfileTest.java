package com.mm.chat.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mm.chat.app.Host;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.sys.MyCodeActivity;
import com.mm.chat.app.activity.user.UserDefaultPageActivity;
import com.mm.chat.app.activity.user.UserInfoActivity;
import com.mm.chat.app.activity.user.UserLoginActivity;
import com.mm.chat.app.activity.util.CropImageActivity;
import com.mm.chat.app.activity.util.SelectSexActivity;
import com.mm.chat.app.activity.util.UpdateOrgNameActivity;
import com.mm.chat.app.activity.util.UseCameraActivity;
import com.mm.chat.app.util.HttpUtil;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.view.DrawableEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import apiserver.ApiServer;
import apiserver.Store;

/** My profile (J08) and another user's page (J09), against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	ApiServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
		SysConstant.isLogin = false;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(AlertDialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Waits for a confirm or phone dialog (the app's own layouts, with txtContent) other than the last one. */
	private static AlertDialog dialogAfter(AlertDialog last) throws Exception {
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != last && ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtContent) != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Registers a user through the app's HTTP client, as another phone would; returns the user row. */
	private Map<String, String> register(String phone) throws Exception {
		HttpUtil.doPost(app, "index.do?method=getRegisterCode", Store.row("phone", phone));
		HttpUtil.doPost(app, "userInfo.do?method=doRegister", Store.row("phone", phone, "code", server.lastCode(phone)));
		return server.db.first("userInfo", "phone", phone);
	}

	/** Logs in through the login screen opened from the 我 tab; returns the 我 tab, resumed again. */
	private MineActivity logIn(String phone) throws Exception {
		ActivityController<MineActivity> tab = Robolectric.buildActivity(MineActivity.class).setup();
		MineActivity mine = tab.get();
		mine.toLogin(null);
		UserLoginActivity login = Host.next(mine, UserLoginActivity.class);
		((TextView) login.findViewById(R.id.txtPhone)).setText(phone);
		String before = server.lastCode(phone);
		login.getCode(null);
		Host.waitFor(() -> server.lastCode(phone) != before);
		((TextView) login.findViewById(R.id.txtCode)).setText(server.lastCode(phone));
		login.register(null);
		Host.waitFor(() -> login.isFinishing());
		tab.pause().resume();
		return mine;
	}

	/** Hands the result the started screen set back to the screen that started it. */
	private static void answer(Activity from, Activity started) {
		ShadowActivity s = shadowOf(started);
		assertTrue(started.isFinishing());
		shadowOf(from).receiveResult(started.getIntent(), s.getResultCode(), s.getResultIntent());
	}

	/** Plays the camera app: writes a photo where the capture intent asks and answers RESULT_OK. */
	private void takePhoto(UseCameraActivity camera) throws Exception {
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File photo = new File(app.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(app.getContentResolver()).registerInputStream(target, new FileInputStream(photo));
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
	}

	private static String readQr(ImageView view) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	/** J08: name, sex and a camera avatar are saved; the QR card holds the phone; 我 reloads on exit. */
	@Test
	public void J08_editMyProfileAndShowMyQrCard() throws Exception {
		Map<String, String> user = register("13700040801");
		MineActivity mine = logIn("13700040801");
		mine.toUserAuthor(null);
		ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class,
				shadowOf(mine).getNextStartedActivity()).setup();
		UserInfoActivity info = screen.get();
		Host.waitFor(() -> text(info, R.id.txtMoney).length() > 0);
		assertEquals("0 EP", text(info, R.id.txtScore));
		assertEquals("13700040801", text(info, R.id.txtPhone));

		info.toUpdateUserName(null);
		UpdateOrgNameActivity edit = Host.next(info, UpdateOrgNameActivity.class);
		assertEquals("用户姓名", text(edit, R.id.txtTitle));
		((DrawableEditText) edit.findViewById(R.id.txtName)).setText("小明");
		edit.submit(null);
		answer(info, edit);
		Host.waitFor(() -> "小明".equals(text(info, R.id.txtUserName)));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("小明", user.get("userName"));

		info.toUpdateSex(null);
		SelectSexActivity sex = Host.next(info, SelectSexActivity.class);
		sex.getWindow().getDecorView().findViewWithTag("1").performClick();
		sex.submit(null);
		answer(info, sex);
		Host.waitFor(() -> "女".equals(text(info, R.id.txtSex)));
		assertEquals("1", user.get("sex"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		info.showSelectImage(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		UseCameraActivity camera = Host.next(info, UseCameraActivity.class);
		takePhoto(camera);
		answer(info, camera);
		CropImageActivity crop = Host.next(info, CropImageActivity.class);
		crop.crop(null);
		Host.waitFor(() -> crop.isFinishing());
		answer(info, crop);
		Host.waitFor(() -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> file = server.db.get("fileInfo", user.get("headFile"));
		assertEquals("image/png", file.get("contentType"));

		info.toMyCode(null);
		MyCodeActivity code = Host.next(info, MyCodeActivity.class);
		assertEquals("13700040801", readQr((ImageView) code.findViewById(R.id.imgCode)));

		screen.pause().stop().destroy();
		Host.waitFor(() -> "小明".equals(text(mine, R.id.txtUserName)));
	}

	/** The one-text editor refuses an empty value and stays open. */
	@Test
	public void anEmptyValueIsRefused() throws Exception {
		Intent intent = new Intent(app, UpdateOrgNameActivity.class).putExtra("tip", "年龄").putExtra("value", "");
		UpdateOrgNameActivity edit = Robolectric.buildActivity(UpdateOrgNameActivity.class, intent).setup().get();
		edit.submit(null);
		assertEquals("请输入年龄", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
	}

	private UserDefaultPageActivity openPage(String userId) {
		Intent intent = new Intent(app, UserDefaultPageActivity.class).putExtra("id", userId);
		return Robolectric.buildActivity(UserDefaultPageActivity.class, intent).setup().get();
	}

	/** J09: another user's page shows their details; the phone costs coins once, then the dialer opens. */
	@Test
	public void J09_viewAUsersPageAndRevealThePhone() throws Exception {
		Map<String, String> other = register("13700040901");
		other.put("userName", "小红");
		other.put("age", "23");
		other.put("sex", "1");
		other.put("desc", "爱好旅行");
		String me = register("13700040902").get("id");
		server.db.insert("userScore", Store.row("userId", me, "score", "5", "type", "jia"));
		logIn("13700040902");
		UserDefaultPageActivity page = openPage(other.get("id"));
		Host.waitFor(() -> page.findViewById(R.id.btnPhone).getVisibility() == View.VISIBLE);
		assertEquals("加为好友", text(page, R.id.txtAddText));
		assertEquals("小红", text(page, R.id.txtUserName));
		assertEquals("23岁", text(page, R.id.txtAge));
		assertEquals("女", text(page, R.id.txtSex));
		assertEquals("爱好旅行", text(page, R.id.txtUserDesc));

		page.viewPhone(null);
		AlertDialog confirm = dialogAfter(null);
		assertTrue(text(confirm, R.id.txtContent).contains("查看对方联系方式需要扣除2个金币"));
		confirm.findViewById(R.id.btnLeft).performClick();
		AlertDialog phone = dialogAfter(confirm);
		assertEquals("13700040901", text(phone, R.id.txtContent));
		phone.findViewById(R.id.btnRight).performClick();
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13700040901", dial.getDataString());
		assertNotNull(server.db.first("userScore", "userId", me, "score", "2", "type", "jian"));

		// a second look is paid already
		page.viewPhone(null);
		assertEquals("13700040901", text(dialogAfter(phone), R.id.txtContent));
		assertEquals(1, server.db.count("userScore", "userId", me, "type", "jian"));
	}

	/** Without enough coins the phone stays hidden. */
	@Test
	public void revealingAPhoneNeedsEnoughCoins() throws Exception {
		String other = register("13700040911").get("id");
		register("13700040912");
		logIn("13700040912");
		UserDefaultPageActivity page = openPage(other);
		Host.waitFor(() -> page.findViewById(R.id.btnPhone).getVisibility() == View.VISIBLE);
		page.viewPhone(null);
		dialogAfter(null).findViewById(R.id.btnLeft).performClick();
		Host.waitFor(() -> "您的金币不足2个".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, server.db.count("userPhoneView", "viewUserId", other));
	}

	/** My own page (我 → 个人主页) shows my phone and no add button. */
	@Test
	public void myOwnPageShowsMyPhoneWithoutTheAddButton() throws Exception {
		register("13700040921");
		MineActivity mine = logIn("13700040921");
		mine.toUserDefaultPage(null);
		UserDefaultPageActivity page = Host.next(mine, UserDefaultPageActivity.class);
		Host.waitFor(() -> page.findViewById(R.id.txtPhone).getVisibility() == View.VISIBLE);
		assertEquals("13700040921", text(page, R.id.txtPhone));
		assertEquals(View.GONE, page.findViewById(R.id.btnPhone).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.contentAddUser).getVisibility());
	}
}
