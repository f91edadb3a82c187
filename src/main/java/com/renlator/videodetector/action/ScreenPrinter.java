/*
 * Captures a view or a whole activity window as a Bitmap through the view drawing cache, crops off
 * the top status-bar band, and writes the result as a JPEG named by the current time in
 * milliseconds. shootScreen calls a capture method and then savePicture, which reports the outcome
 * to the registered OnShootFinishListener.
 */
package com.renlator.videodetector.action;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.renlator.videodetector.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class ScreenPrinter   {
	
	/**
	 * state 1 means the picture was written. state 2 means the file could not be created or an
	 * exception was thrown while writing it.
	 */
	public interface OnShootFinishListener {
		//1 完成，2 文件保存失败
		public void onShootFinish(int state,String filePath,Bitmap bit);
	}
	
	private OnShootFinishListener mOnShootFinishListener;

	public void setOnShootFinishListener(
			OnShootFinishListener onShootFinishListener) {
		this.mOnShootFinishListener = onShootFinishListener;
	}

	public OnShootFinishListener getOnShootFinishListener() {
		return mOnShootFinishListener;
	}
	
	public ScreenPrinter(){
		
	}
	
	
	/**
	 * The crop starts at the top edge of the visible frame. With a display 1920 pixels tall and a
	 * frame.top of 72, the bitmap keeps rows 72 to 1919, which is 1848 rows at full display width.
	 */
	private Bitmap printScreen(Activity activity) {
		Bitmap bit = null;
		if (activity != null) {
		// 获取屏幕
		View dView = activity.getWindow().getDecorView();
		dView.setDrawingCacheEnabled(true);
		dView.buildDrawingCache();
		Bitmap temp = dView.getDrawingCache();
		// 获取状态栏高度
		Rect frame = new Rect();
		activity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		// 获取屏幕长和高
		int width = activity.getWindowManager().getDefaultDisplay()
				.getWidth();
		int height = activity.getWindowManager().getDefaultDisplay()
				.getHeight();
		// 去掉标题栏
		bit = Bitmap.createBitmap(temp, 0, statusBarHeight, width,
				height - statusBarHeight);
		// Releases the drawing cache once the cropped bitmap has been made.
		dView.destroyDrawingCache();
		}
		return bit;
	}
	
	/**
	 * Works like printScreen, but sizes the crop by the view's own width and height instead of the
	 * display's.
	 */
	public Bitmap printView(View dView) {
		Bitmap bit = null;
		if (dView != null) {
		dView.setDrawingCacheEnabled(true);
		dView.buildDrawingCache();
		Bitmap temp = dView.getDrawingCache();
		// 获取状态栏高度
		Rect frame = new Rect();
		dView.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		// 获取屏幕长和高
		int width = dView.getWidth();
		int height = dView.getHeight();
		// 去掉标题栏
		bit = Bitmap.createBitmap(temp, 0, statusBarHeight, width,
				height - statusBarHeight);
		dView.destroyDrawingCache();
		}
		return bit;
	}
	
	/**
	 * If bit or path is null, nothing happens and no callback fires. Otherwise the listener gets
	 * state 1 after the JPEG is written at quality 100, or state 2 when FileUtil.createFile
	 * returns false or writing throws.
	 */
	public void savePicture(Bitmap bit,String path){
		int state = 1;
		if (bit!=null&&path != null) {
			try{
			File file = new File(path);
			boolean isCreate = FileUtil.createFile(path);
			if (isCreate) {
				FileOutputStream fos = new FileOutputStream(file);
				if (fos != null) {
					bit.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
				}
				
			}else{
				state = 2;
			}
			}catch(Exception e){
				state = 2;
			}
			if (mOnShootFinishListener!=null) {
				mOnShootFinishListener.onShootFinish(state,path, bit);
			}
		}
	}
	/**
	 * @Title  shootScreen
	 * @Description 保存view的画面为图片
	 * @param dView
	 * @param dirPath
	 */
	public void shootScreen(View dView,String dirPath) {
		Bitmap bit = printView(dView);
		// With dirPath "/shots" and a clock reading of 123456789 ms, the picture is saved to
		// /shots/123456789.jpg.
		savePicture(bit, dirPath+File.separator+new Date().getTime()+".jpg");
	}
	/**
	 * @Title  shootScreen
	 * @Description 保存Activity的画面为图片
	 * @param activity
	 * @param dirPath
	 */
	public void shootScreen(Activity activity,String dirPath) {
		Bitmap bit = printScreen(activity);
		savePicture(bit, dirPath+File.separator+new Date().getTime()+".jpg");
	}
	
}
