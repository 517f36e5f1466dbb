/*
 * Robolectric tests that drive the profile screens through the Host helpers, then check both the
 * on-screen text and the rows in the ApiServer's db. Each test registers its own phone numbers,
 * and setUp clears the static login flag so every test starts logged out. The avatar path needs
 * two helpers: takePhoto answers the camera's capture request, and readQr decodes the QR card's
 * bitmap with ZXing so the encoded text can be compared with the phone.
 */
package com.mm.chat.app.activity;

import static com.mm.chat.app.Host.isVisible;
import static com.mm.chat.app.Host.latestToast;
import static com.mm.chat.app.Host.logInFromMineTab;
import static com.mm.chat.app.Host.open;
import static com.mm.chat.app.Host.passResultBack;
import static com.mm.chat.app.Host.register;
import static com.mm.chat.app.Host.text;
import static com.mm.chat.app.Host.waitForDialogAfter;
import static com.mm.chat.app.Host.waitForToast;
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

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mm.chat.app.Host;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.sys.MyCodeActivity;
import com.mm.chat.app.activity.user.UserDefaultPageActivity;
import com.mm.chat.app.activity.user.UserInfoActivity;
import com.mm.chat.app.activity.util.CropImageActivity;
import com.mm.chat.app.activity.util.SelectSexActivity;
import com.mm.chat.app.activity.util.UpdateOrgNameActivity;
import com.mm.chat.app.activity.util.UseCameraActivity;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.view.DrawableEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import apiserver.ApiServer;
import apiserver.Store;

/** My profile (J08) and another user's page (J09), against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Server whose db the tests seed directly and inspect after each screen action.
	 */
	ApiServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
		// SysConstant.isLogin is static and outlives a test, so it is reset here; without this a
		// test could start already logged in from the previous one.
		SysConstant.isLogin = false;
	}

	/** Plays the camera app: writes a photo where the capture intent asks and answers RESULT_OK. */
	private void takePhoto(UseCameraActivity camera) throws Exception {
		// Consumes the next for-result start, so the capture intent is gone afterwards and a later
		// peek will not see it again.
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// An 80×60 solid red PNG; J08 only checks that the upload arrives with contentType
		// image/png, so the picture's content does not matter.
		Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File photo = new File(app.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Registering the stream under the EXTRA_OUTPUT uri lets the app's later read of that uri
		// return the PNG bytes, as if a camera had written the file there.
		shadowOf(app.getContentResolver()).registerInputStream(target, new FileInputStream(photo));
		// The result data is null, so the app has to find the photo through the uri it passed in,
		// not through the returned intent.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/**
	 * Copies the ImageView's bitmap into ARGB pixels, binarizes them with HybridBinarizer and
	 * decodes with QRCodeReader; the cast assumes a BitmapDrawable, and ZXing throws when no code
	 * is found.
	 */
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
		// register returns the new user id. The test reads this same map after each edit and
		// expects the server's updates to show up in it.
		Map<String, String> user = server.db.get("userInfo", register("13700040801"));
		MineActivity mine = logInFromMineTab("13700040801");
		mine.toUserAuthor(null);
		// Builds the screen from the intent that toUserAuthor actually started, so it gets
		// whatever extras the 我 tab put on it.
		ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class,
				shadowOf(mine).getNextStartedActivity()).setup();
		UserInfoActivity info = screen.get();
		// The money text filling in shows that the user-info request has answered; only then are
		// the score and phone checked.
		Host.waitFor(() -> text(info, R.id.txtMoney).length() > 0);
		assertEquals("0 EP", text(info, R.id.txtScore));
		assertEquals("13700040801", text(info, R.id.txtPhone));

		info.toUpdateUserName(null);
		UpdateOrgNameActivity edit = Host.next(info, UpdateOrgNameActivity.class);
		assertEquals("用户姓名", text(edit, R.id.txtTitle));
		((DrawableEditText) edit.findViewById(R.id.txtName)).setText("小明");
		edit.submit(null);
		// Feeds the editor's result into the info screen, which then saves the new name and
		// refreshes the label.
		passResultBack(info, edit);
		Host.waitFor(() -> "小明".equals(text(info, R.id.txtUserName)));
		assertEquals("修改成功", latestToast());
		assertEquals("小明", user.get("userName"));

		info.toUpdateSex(null);
		SelectSexActivity sex = Host.next(info, SelectSexActivity.class);
		// The sex options are found by view tag; choosing tag "1" is expected to show 女 and to
		// store sex "1".
		sex.getWindow().getDecorView().findViewWithTag("1").performClick();
		sex.submit(null);
		passResultBack(info, sex);
		Host.waitFor(() -> "女".equals(text(info, R.id.txtSex)));
		assertEquals("1", user.get("sex"));

		// Mounted storage plus the CAMERA grant let showSelectImage get through to the camera
		// option instead of stopping at a check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		info.showSelectImage(null);
		// Item 0 of the picker dialog is the camera choice, since a UseCameraActivity is started
		// next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		UseCameraActivity camera = Host.next(info, UseCameraActivity.class);
		takePhoto(camera);
		passResultBack(info, camera);
		CropImageActivity crop = Host.next(info, CropImageActivity.class);
		crop.crop(null);
		// Cropping finishes asynchronously, so the result is passed back only once the crop screen
		// is finishing.
		Host.waitFor(() -> crop.isFinishing());
		passResultBack(info, crop);
		waitForToast("头像修改成功");
		// The user row's headFile holds the id of the uploaded fileInfo row.
		Map<String, String> file = server.db.get("fileInfo", user.get("headFile"));
		assertEquals("image/png", file.get("contentType"));

		info.toMyCode(null);
		MyCodeActivity code = Host.next(info, MyCodeActivity.class);
		assertEquals("13700040801", readQr((ImageView) code.findViewById(R.id.imgCode)));

		// Tearing down the info screen returns to 我, which is expected to reload and show the new
		// name.
		screen.pause().stop().destroy();
		Host.waitFor(() -> "小明".equals(text(mine, R.id.txtUserName)));
	}

	/** The one-text editor refuses an empty value and stays open. */
	@Test
	public void anEmptyValueIsRefused() throws Exception {
		// The toast is built from the "tip" extra: tip 年龄 gives 请输入年龄.
		Intent intent = new Intent(app, UpdateOrgNameActivity.class).putExtra("tip", "年龄").putExtra("value", "");
		UpdateOrgNameActivity edit = Robolectric.buildActivity(UpdateOrgNameActivity.class, intent).setup().get();
		edit.submit(null);
		assertEquals("请输入年龄", latestToast());
		assertFalse(edit.isFinishing());
	}

	/** J09: another user's page shows their details; the phone costs coins once, then the dialer opens. */
	@Test
	public void J09_viewAUsersPageAndRevealThePhone() throws Exception {
		// Extra key/value pairs after the phone set fields on the new user row.
		String other = register("13700040901", "userName", "小红", "age", "23", "sex", "1", "desc", "爱好旅行");
		String me = register("13700040902");
		// Five coins as one "jia" (credit) row, enough for the 2-coin charge.
		server.db.insert("userScore", Store.row("userId", me, "score", "5", "type", "jia"));
		logInFromMineTab("13700040902");
		UserDefaultPageActivity page = open(UserDefaultPageActivity.class, "id", other);
		// The phone button showing means the page's load has finished.
		Host.waitFor(() -> isVisible(page, R.id.btnPhone));
		assertEquals("加为好友", text(page, R.id.txtAddText));
		assertEquals("小红", text(page, R.id.txtUserName));
		assertEquals("23岁", text(page, R.id.txtAge));
		assertEquals("女", text(page, R.id.txtSex));
		assertEquals("爱好旅行", text(page, R.id.txtUserDesc));

		page.viewPhone(null);
		// Passing null waits for the first dialog; passing a dialog waits for a newer one, so each
		// step here waits for its own dialog.
		AlertDialog confirm = waitForDialogAfter(null);
		assertTrue(text(confirm, R.id.txtContent).contains("查看对方联系方式需要扣除2个金币"));
		// btnLeft confirms paying the coins.
		confirm.findViewById(R.id.btnLeft).performClick();
		AlertDialog phone = waitForDialogAfter(confirm);
		assertEquals("13700040901", text(phone, R.id.txtContent));
		phone.findViewById(R.id.btnRight).performClick();
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13700040901", dial.getDataString());
		// The charge is recorded as a "jian" (debit) row of 2, so 5 coins leave 3.
		assertNotNull(server.db.first("userScore", "userId", me, "score", "2", "type", "jian"));

		// a second look is paid already
		page.viewPhone(null);
		// A second look shows the phone again, and the count of debit rows stays at 1, so the
		// viewer is not charged twice.
		assertEquals("13700040901", text(waitForDialogAfter(phone), R.id.txtContent));
		assertEquals(1, server.db.count("userScore", "userId", me, "type", "jian"));
	}

	/** Without enough coins the phone stays hidden. */
	@Test
	public void revealingAPhoneNeedsEnoughCoins() throws Exception {
		String other = register("13700040911");
		// The viewer gets no userScore rows here, so it holds 0 coins, fewer than the 2 needed.
		register("13700040912");
		logInFromMineTab("13700040912");
		UserDefaultPageActivity page = open(UserDefaultPageActivity.class, "id", other);
		Host.waitFor(() -> isVisible(page, R.id.btnPhone));
		page.viewPhone(null);
		waitForDialogAfter(null).findViewById(R.id.btnLeft).performClick();
		waitForToast("您的金币不足2个");
		// No userPhoneView row for the other user means the refusal recorded nothing.
		assertEquals(0, server.db.count("userPhoneView", "viewUserId", other));
	}

	/** My own page (我 → 个人主页) shows my phone and no add button. */
	@Test
	public void myOwnPageShowsMyPhoneWithoutTheAddButton() throws Exception {
		register("13700040921");
		MineActivity mine = logInFromMineTab("13700040921");
		mine.toUserDefaultPage(null);
		UserDefaultPageActivity page = Host.next(mine, UserDefaultPageActivity.class);
		// Waits for the phone field itself, because on one's own page the phone is shown directly
		// instead of behind btnPhone.
		Host.waitFor(() -> isVisible(page, R.id.txtPhone));
		assertEquals("13700040921", text(page, R.id.txtPhone));
		assertEquals(View.GONE, page.findViewById(R.id.btnPhone).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.contentAddUser).getVisibility());
	}
}
