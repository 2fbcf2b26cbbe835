/*
 * Installs itself as the process-wide default uncaught exception handler on construction, keeping
 * the handler it replaced. While enabled, it records each crash through
 * Countly.sharedInstance().javaCrash with thread details and the full stack text. It then waits
 * five seconds and passes the exception to the previous handler. When disabled, it only forwards.
 */
package yl.util.countly;

import android.os.SystemClock;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private boolean enabled_ = true;
    private final Thread.UncaughtExceptionHandler oldExceptionHandler_;

    ExceptionHandler() {
    	oldExceptionHandler_ = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
    
	private String getStackTrace(Thread thread, Throwable throwable) {
		StringWriter wrt = new StringWriter();
		PrintWriter pwrt = new PrintWriter(wrt);
		//printStackTrace 已递归展开所有异常堆栈(含各级 cause)
		throwable.printStackTrace(pwrt);
		String tracestack = wrt.toString();
		pwrt.close();
		return tracestack;
	}

	private void handleException(Thread thread, Throwable ex) {
		// While enabled, the crash is recorded here, then uncaughtException hands it to the previous
		// handler.
		if (enabled_) {
			//无异常对象时视为开发者主动上报
			if (ex == null) {
				// The placeholder exception is only for the report; uncaughtException still sees
				// the original null and skips the previous handler.
				ex = new Exception("Report requested by developer");
			}
			Countly.sharedInstance().javaCrash(DeviceInfo.getThreadInfo(thread), getStackTrace(thread, ex)); 
			// Blocks the crashing thread for five seconds before control returns and the previous
			// handler runs.
			SystemClock.sleep(5000);
		}
	}

    public void setEnable(boolean enable)
    {
        enabled_ = enable;
    }
    
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			if (!enabled_) {
				if (oldExceptionHandler_ != null) {
					oldExceptionHandler_.uncaughtException(thread, ex);
				}
			} else {
				handleException(thread, ex);
				if (oldExceptionHandler_ != null && ex != null) {
					oldExceptionHandler_.uncaughtException(thread, ex);
				}
			}
		} catch (Throwable e) {
			// 避免任何Java崩溃
			if (oldExceptionHandler_ != null) {
				// If recording throws, the exception is still forwarded to the previous handler.
				oldExceptionHandler_.uncaughtException(thread, ex);
			}
		}
	}
}
