/*
 * Static helpers that gather device, app and process details as text for the event records.
 * delimiterReplace removes tabs and newlines, which are the field and line separators of those
 * records, from values. Lookups fall back to "NA" or an empty string when a service or value is
 * missing. The logcat and dumpsys collectors run child processes and return whatever output they
 * read before any exception.
 */
package yl.util.countly;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class DeviceInfo {
	//分隔符不允许
	static String delimiterReplace(String msg) {
		// e.g. "a\tb\nc" becomes "a#b^c".
		String retValue = msg.replace('\t', '#');
		retValue = retValue.replace('\n', '^');
		return retValue; 
	}

	public static int getAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	static String getAppVersion(Context context) {
		String version = "NA";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = Integer.toString(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	static String getCarrier(Context context) {
		TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		String retValue = "NA";
		if (manager != null) {
			retValue = manager.getNetworkOperatorName();
			if (retValue == null || retValue.length() == 0) {
				retValue = "NA";
			}
		}
		return retValue;
	}
	
	/**
	 * 像素密度
	 * @param context
	 * @return
	 */
	static String getDensity(Context context) {
		String retValue = "";
		// Any dpi value without a matching case yields an empty string.
		switch (context.getResources().getDisplayMetrics().densityDpi) {
		    case DisplayMetrics.DENSITY_LOW:
		    	retValue = "LDPI";
		    	break;
		    case DisplayMetrics.DENSITY_MEDIUM:
		        retValue = "MDPI";
		        break;
		    case DisplayMetrics.DENSITY_TV:
		    	retValue = "TVDPI";
		    	break;
		    case DisplayMetrics.DENSITY_HIGH:
		    	retValue = "HDPI";
		    	break;
		    case DisplayMetrics.DENSITY_XHIGH:
		    	retValue = "XHDPI";
		    	break;
		    case DisplayMetrics.DENSITY_400:
		    	// DENSITY_400 is reported as "XMHDPI".
		    	retValue = "XMHDPI";
		    	break;
		    case DisplayMetrics.DENSITY_XXHIGH:
		    	retValue = "XXHDPI";
		    	break;
		    case DisplayMetrics.DENSITY_XXXHIGH:
		    	retValue = "XXXHDPI";
		    	break;
		    default:
			    retValue = "";
		}
		return retValue;
	}
	
	/**
	 *   型号  //e.g. Nexus7
	 * @return
	 */
	static String getDevice() { 
		return Build.MODEL;
	}

	static String getDeviceDetail(Context context) {
		String deviceId = "NA";
		String simId = "NA";
		String andId = "NA";
		try {
			String tmp = "";
			// Each of the three ids stays "NA" unless its lookup gives a non-empty value; an
			// exception keeps whatever was set before it. The result is three tab fields: device
			// id, SIM serial, Android id.
			tmp += Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (tmp != null && tmp.length() > 0) {
				andId = tmp;
			}
			TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			tmp = manager.getDeviceId();
			if (tmp != null && tmp.length() > 0) {
				deviceId = tmp;
			}
			tmp = manager.getSimSerialNumber();
			if (tmp != null && tmp.length() > 0) {
				simId = tmp;
			} else {
				simId = "NA";
			}
		} catch (Exception e) {}
		return deviceId + "\t" + simId + "\t" + andId;
	}

	static long getDeviceId(Context context) { 
		long did = 0;

		try {
			TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
			String tmDevice = "" + manager.getDeviceId();
			String tmSerial = "" + manager.getSimSerialNumber();
			String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Concatenating with "" turns a null into the text "null", so every part still has a
			// hashCode. The Android id hash fills the high half of the UUID; the low half packs
			// the device id hash in the top 32 bits and the SIM serial hash, masked to 32 bits,
			// below it.
			UUID deviceUuid = new UUID(androidId.hashCode(), (((long)tmDevice.hashCode()) << 32) | (tmSerial.hashCode() & 0xffffffffL));
			String deviceId = deviceUuid.toString(); 
			// The UUID text is extended with a fixed suffix before hashing.
			deviceId += "qazwsxedcrfvtgbyhnujmik,ol.p;/qwertyuiopasdfghjkl;'zxcvbnm,./";
			//使用MD5换取不可逆
			MessageDigest messageDigest  = MessageDigest.getInstance("MD5");
			messageDigest.update(deviceId.getBytes());
			byte[] digest = messageDigest.digest();
			// The first 8 of the 16 MD5 bytes are read as one big-endian long; any exception along
			// the way leaves the result 0.
			ByteBuffer idBuffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
			idBuffer.put(digest, 0, Long.SIZE / Byte.SIZE);
			idBuffer.flip();
			did = idBuffer.getLong();
		} catch (Exception e) {
		}
		return did;
	}

	//取手机终端的相关信息
	static String getDeviceInfo(Context context) {
		// Yields eleven tab-separated fields, eight here plus three from getDeviceDetail; the
		// model and the detail fields do not pass through delimiterReplace.
		return getDevice() + "\t" + delimiterReplace(getOS()) + "\t" + delimiterReplace(getOSVersion())
					+ "\t" + delimiterReplace(getCarrier(context)) + "\t" + delimiterReplace(getResolution(context))
					+ "\t" + delimiterReplace(getDensity(context)) + "\t" + delimiterReplace(getLocale())
					+ "\t" + delimiterReplace(getAppVersion(context)) + "\t" + getDeviceDetail(context);
	}

	static String getLocale() {
		Locale current = Locale.getDefault();
		return current.getLanguage() + "_" + current.getCountry();
	}

	/**
	 * 抓取指定行数的日志，并将日志内容写入返回字串
	 * @param compress 是否只保留本进程的日志
	 * @param arguments logcat参数
	 * @return
	 */
	static String getLogCatInfo(boolean compress, String[] arguments) {
		StringBuilder sb = new StringBuilder();
		//1) 获取当前进程ID
		String pid = null;
		try {
			// With compress false, pid stays null and no line is filtered out.
			int processId = compress ? android.os.Process.myPid() : 0;
			if (processId > 0) {
				// The filter token looks like "1234):" for process id 1234.
				pid = Integer.toString(processId) + "):";
			}
			//2) 执行运行日志抓取指令
			List<String> cmds = new ArrayList<String>();
			cmds.add("logcat");
			int limit = 512;
			List<String> args = new ArrayList<String>(Arrays.asList(arguments));
			int index = args.indexOf("-t");
			if (index > -1 && index < args.size()) {
				// The line limit comes from the value after "-t", e.g. {"-t", "100"} gives 100;
				// without "-t" it stays 512.
				limit = Integer.parseInt(args.get(index+1)); //行数
				// Below FROYO, "-t N" is removed and replaced by "-d", while limit still caps the
				// lines read.
				if (getAPILevel() < Build.VERSION_CODES.FROYO) {
					args.remove(index+1);
					args.remove(index);
					args.add("-d");
				}
			}
			cmds.addAll(args);
			final Process process = Runtime.getRuntime().exec(cmds.toArray(new String[cmds.size()]));
			BufferedReader read = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			// stderr is drained on its own thread so the child process cannot stall on a full
			// error pipe while stdout is read.
			new Thread(new Runnable() {//(可选)清理错误缓冲区
			    @Override
				public void run() {
			    	try {
				    	InputStream stream = process.getErrorStream();
				    	byte buffer[] = new byte[1024];
				    	while (stream.read(buffer) >= 0) {}
			    	} catch (Exception e) {}
			    }
			}).start();
			//3) 读取进程输出，并保存内容
		    while (limit-- > 0) {
		    	String line = read.readLine();
		    	if (line == null) {
		    		break;
		    	}
			    if (pid == null || line.contains(pid)) {
			 		sb.append(line).append("\n");
		        }
		    }
		    // The child is ended once enough lines are read, even if it has more output.
		    process.destroy();
		} catch (Exception e) {}
		return sb.toString();
	}

	/**
	 * 收集应用的内存使用统计信息 dumpsys meminfo <pid>
	 * @return 统计信息上报字串
	 */
	static String getMemInfo() {
		StringBuilder sb = new StringBuilder();
		try {
			//1) 构造 dumpsys meminfo 指令
			List<String> cmds = new ArrayList<String>();
			cmds.add("dumpsys");
			cmds.add("meminfo");
			cmds.add(Integer.toString(android.os.Process.myPid()));
			final Process process = Runtime.getRuntime().exec(cmds.toArray(new String[cmds.size()]));
			BufferedReader read = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			//2) 读取进程输出，并保存内容
			String line ;
			// Reads every line until the stream ends; only IOException is caught here.
			while ((line = read.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
			process.destroy();
		} catch (IOException e) {}
		return sb.toString();
	}

	//当前设备的操作系统类型
	static String getOS() {
		return "Android";
	}

	//当前使用的OS版本
	static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	//分辨率
	static String getResolution(Context context) {
		String retValue = "NA";
		try {
			WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display= manager.getDefaultDisplay();
			DisplayMetrics disp = new DisplayMetrics();
			display.getMetrics(disp);
			// e.g. "1080x1920"; any Throwable leaves "NA".
			retValue = disp.widthPixels + "x" + disp.heightPixels;
		} catch (Throwable t) {
		}
		return retValue;
	}

	static String getThreadInfo(Thread thread) {
		StringBuilder sb = new StringBuilder();
		if (thread != null) {
			// One key=value line per attribute; group is left out when the thread has no group.
			sb.append("id=").append(thread.getId()).append("\n");
			sb.append("name=").append(thread.getName()).append("\n");
			sb.append("priority=").append(thread.getPriority()).append("\n");
			if (thread.getThreadGroup() != null) {
				sb.append("group=").append(thread.getThreadGroup().getName()).append("\n");
			}
		} else {
			sb.append("NA");
		}
		return sb.toString();
	}
}
