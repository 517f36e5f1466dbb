/*
 * Loads an image from the uri extra into a fixed-ratio crop view, lets the user rotate it, and
 * returns the cropped result as a PNG file path. crop shows a wait dialog and starts CropWaitTask,
 * whose background step only sleeps for three seconds. Its UI step then takes the cropped bitmap,
 * writes it to the temp directory under a timestamp name, recycles it, and finishes with
 * CROP_SUCCESS and a path extra.
 */
package com.mm.chat.app.activity.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.edmodo.cropper.CropImageView;
import com.mm.chat.app.R;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.ImageTools;
import com.mm.chat.app.util.PathUtil;
import com.mm.chat.app.util.ToolUtil;

public class CropImageActivity extends BaseActivity{
	public static final int CROP_SUCCESS=115;
	CropImageView cropImageView;
	int cropHeight=0;
	int cropWidth=0;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.public_crop_image);
        
        Uri uri=getIntent().getParcelableExtra("uri");
        // A missing cropHeight or cropWidth extra becomes 0 and is passed to the view as it is.
        cropHeight=getIntent().getIntExtra("cropHeight", 0);
        cropWidth=getIntent().getIntExtra("cropWidth", 0);
        
        cropImageView =(CropImageView) findViewById(R.id.CropImageView);
        cropImageView.setCropHeight(cropHeight);
        cropImageView.setCropWidth(cropWidth);
        cropImageView.setFixedAspectRatio(true);
        cropImageView.setBaseActivity(this);
        try {
			if (uri!=null) {
				// A decode failure is caught below and only shows a tip, so the screen stays open
				// with no image.
				Bitmap bitmap=ToolUtil.getBitmapFromUri(this, uri, 1000);
				cropImageView.setImageBitmap(bitmap);
			}else{
				showTip("没有找到图片");
			}
		} catch (Exception e) {
			e.printStackTrace();
			showTip("加载图片失败");
		}
	}
	public void toLeft(View view){
		// Rotates a quarter turn in the opposite direction to toRight.
		cropImageView.rotateImage(-90);
	}
	public void toRight(View view){
		cropImageView.rotateImage(90);
	}
	public void crop(View view){
		System.gc();
		CropWaitTask task=new CropWaitTask();
		showWaitTranslate("正在截取图片...", task);
		task.execute();
	}
	class CropWaitTask extends AsyncTask{

		@Override
		public String doInBackground(String[] params) {
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(String result) {
			hideWait();
			Bitmap bm = null;
			try {
				// Cropping runs here on the UI thread. A failure or a null bitmap shows a tip and
				// keeps the activity open without setting a result.
				bm = cropImageView.getCroppedImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bm == null) {
				showTip("加载图片失败");
				return;
			}
	        // The millisecond timestamp keeps file names distinct between crops. fullFile is built
	        // from the same temp path and name that are handed to savePhotoToSDCard.
	        String fileName=System.currentTimeMillis()+".png";
	        String fullFile=PathUtil.getTempPath()+fileName;
	        ImageTools.savePhotoToSDCard(bm, PathUtil.getTempPath(), fileName);
	        // Recycled after saving, so this bitmap must not be touched after this line.
	        bm.recycle();
	        Intent data=new Intent();
	        data.putExtra("path", fullFile);
	        setResult(CROP_SUCCESS, data);
	        finish();
        }
	}
}
