/*
 * Runs a subclass's doInBackground on its own thread once execute stores the arguments and starts
 * it, then posts to a Handler so onPostExecute receives the returned string on the thread that
 * built the task.
 */
package com.mm.chat.app.thread;

import android.os.Handler;
import android.os.Message;

public abstract class AsyncTask extends Thread {

	String[] params;

	String result;

	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the task must be
	 * created on a thread that has one, normally the main thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			onPostExecute(result);
		}
	};

	boolean isRunning = true;

	// 在新线程执行
	public abstract String doInBackground(String[] params);

	@Override
	public void run() {
		isRunning = true;
		// 执行
		result = doInBackground(params);
		// 处理返回结果
		handler.sendEmptyMessage(0);
		isRunning = false;
	}

	/**
	 * 主线程处理返回结果
	 * 
	 * @param result 结果
	 */
	protected void onPostExecute(String result) {

	}

	public void execute(String... params) {
		this.params = params;
		start();
	}

	public boolean isCancelled() {
		// Also true after run finishes normally, because run clears isRunning at the end.
		return !isRunning;
	}

	public void cancel() {
		try {
			interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		isRunning = false;
	}
}
