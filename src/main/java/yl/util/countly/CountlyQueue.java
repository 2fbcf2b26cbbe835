/*
 * Turns app lifecycle, key, network and crash events into tab-separated text records, appends them
 * to a CountlyStore and starts background uploads. init must run first with a non-null app key,
 * because it creates the store and builds fixedHead_; until then info, step and push do nothing.
 * Each record holds a timestamp, an elapsed value, Countly.NET_STATE as read at write time,
 * fixedHead_ and the event content. The elapsed value is 0 for info and the time since the
 * previous step for step. push hands the store to a CountlyProcessor on one lazily created
 * single-thread executor, and only when no earlier submission is still running.
 */
package yl.util.countly;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件队列
 */
public class CountlyQueue {
	private Context context_;
	private Future<?> executorFuture_;
	private ExecutorService executor_;
	private int startCount_ = 0;
	private String appKey_;
	private int pkgVer_ = 0;
	/**
	 * Timestamp of the last step record; 0 means no step yet, so the first step reports an elapsed
	 * value of 0.
	 */
	private int lastStepTime_ = 0;
	private int lastKeyCode_ = 0;
	private int keyRepeat_ = 0;
	private int keyLimit_ = 0;
	/**
	 * Built once in init as tab, app key, tab, package version, tab, device id, tab, init
	 * timestamp, tab, so it sits between NET_STATE and the content of every record.
	 */
	private String fixedHead_;
	private CountlyStore store_;

	CountlyQueue(String appKey, int pkgVer) {
		appKey_ = appKey;
		pkgVer_ = pkgVer;
	}

	void clearData() {
		if (store_ != null) {
			store_.clearAll();
		}
	}

	void info(final String content) {
		if (store_ != null) {
			int time = Countly.currentTimestamp();
			store_.appendInfo(time + "\t0\t" + Countly.NET_STATE + fixedHead_ + content);
		}
	}

	public void init(final Context context) {
		if (appKey_ != null) {
			context_ = context;
			store_ = new CountlyStore(context);
			// The device id is the long from DeviceInfo.getDeviceId, which is 0 if its hashing
			// fails.
			fixedHead_ = "\t" + appKey_ + "\t" + pkgVer_ + "\t" + DeviceInfo.getDeviceId(context) + "\t" + Countly.currentTimestamp() + "\t";
		}
	}

	/**
	 *java级crash数据
	 */
	void javaCrash(final String head, final String content) throws JSONException {
		String uuid = UUID.randomUUID().toString();
		JSONObject data = new JSONObject();
		data.put("mem", DeviceInfo.getMemInfo());
		data.put("logcat", DeviceInfo.getLogCatInfo(true, new String[]{"-t", "100"}));
		data.put("stack", content);
		// Replacing tabs and newlines lets the whole JSON travel as one field of one record line.
		info("10012\t" + uuid + "\t" + DeviceInfo.delimiterReplace(data.toString()));
		push();
	}

	/**
	 * native级crash数据
	 * @param head dump文件路径
	 * @param cont lua堆栈
	 */
	void nativeCrash(final String head, final String cont) throws JSONException {
		//从dump文件路径中截取uuid
		final String uuid = head.substring(head.length() - 40, head.length() - 4);
		//上报崩溃信息
		JSONObject data = new JSONObject();
		data.put("mem", DeviceInfo.getMemInfo());
		data.put("logcat", DeviceInfo.getLogCatInfo(true, new String[]{"-t", "100"}));
		data.put("dump_file", head);
		data.put("lua_stack", cont);
	    // The uuid is the 36 characters ending four before the end of head; for a 100-character
	    // path that is indices 60 to 95, so head must be at least 40 characters long or substring
	    // throws.
	    info("10011\t" + uuid + "\t" + DeviceInfo.delimiterReplace(data.toString()));
		//上报当前日志与转移统计文件
		store_.appendFile(head);
		// store_ is used here without a null check, so this also needs init to have run.
		push();
	}

	public void onCreate() {
		// store_ is dereferenced without a null check, so onCreate must follow a successful init.
		Log.i(Countly.TAG, "start size " + store_.infoSize());
		// The device description step is written only on the first onCreate of this object; later
		// ones add just the 10001 record.
		if (startCount_ == 0) {
			 step("20\t" + DeviceInfo.getDeviceInfo(context_));
		}
		startCount_++;
		info("10001");
		push();
	}

	public void onDestroy() {
		Log.i(Countly.TAG, "destroy size " + store_.infoSize());
		info("10006");
	}

	public void onKeyDown(final int keyCode, final KeyEvent event) {
		// Each press of a new key code logs a 10007 record with count 1. Repeats keep logging the
		// running count until keyLimit_ passes Countly.KEYDOWN_LIMIT, and after that they are only
		// counted. A different key or onTimer then writes one closing record: with limit L and L+5
		// presses, records 1..L appear during the run and one with L+5 after it.
		if (keyCode == lastKeyCode_) {
			keyRepeat_++;
			keyLimit_++;
			//记录最靠近上限的重复按键(防止被其他无效按键冲掉)
			if (keyLimit_ > Countly.KEYDOWN_LIMIT) {
				return;
			}
		} else {
			//切换按键时清空按键计数
			if (lastKeyCode_ != 0 && keyLimit_ > Countly.KEYDOWN_LIMIT) {
				info("10007\t" + lastKeyCode_ + "\t" + keyRepeat_);
			}
			lastKeyCode_ = keyCode;
			keyRepeat_ = 1;
			keyLimit_ = 1;
		}
		info("10007\t" + keyCode + "\t" + keyRepeat_);
		push();
	}

	public void onNetStateChange(final int state) {
		info("10008\t" + state);
		push();
	}

	public void onPause() {
		info("10003");
		push();
	}

	public void onResume() {
		info("10004");
	}

	public void onStart() {
		info("10002");
	}

	public void onStop() {
		info("10005");
	}

	public void onTimer() {
		//重复按键超限时,记录有效按键
		if (lastKeyCode_ != 0 && keyLimit_ > Countly.KEYDOWN_LIMIT) {
			info("10007\t" + lastKeyCode_ + "\t" + keyRepeat_);
			lastKeyCode_ = 0;
			keyRepeat_ = 0;
			keyLimit_ = 0;
		}
		push();
	}

	void push() {
		if (Countly.REPORT_URL != null && Countly.REPORT_URL.length() > 0 && store_ != null) {
			// Requires a non-empty report URL, an initialized store and queued info or files. A
			// new processor is submitted only if none was submitted yet or the last one has
			// finished.
			if ((store_.infoSize() > 0 || store_.fileSize() > 0) && (executorFuture_ == null || executorFuture_.isDone())) {
				if (executor_ == null) {
					executor_ = Executors.newSingleThreadExecutor();
				}
				executorFuture_ = executor_.submit(new CountlyProcessor(store_, Countly.REPORT_URL, Countly.UPLOAD_URL));
			}
		}
	}

	/**
	 * 脚本级crash数据写入队列
	 */
	void scriptError(final String head, final String content) throws JSONException {
		String uuid = UUID.randomUUID().toString();
		info("10010\t" + uuid + "\t" + head + "\t" + DeviceInfo.delimiterReplace(content));
		push();
	}

	void step(final String content) {
		if (store_ != null) {
			int time = Countly.currentTimestamp();
			// e.g. steps at times 1000 and 1030 give 0 for the first record and 30 for the second.
			int usetime = (lastStepTime_ != 0) ? (time - lastStepTime_) : 0;
			lastStepTime_ = time;
			store_.appendInfo(time + "\t" + usetime + "\t" + Countly.NET_STATE + fixedHead_ + content);
			push();
		}
	}
}
