/*
 * Singleton front end for event and crash reporting. Each event and lifecycle method takes the
 * instance lock, checks ENABLE_LOGGING and that init has created the CountlyQueue, forwards the
 * call, and prints any exception instead of throwing it. init fills REPORT_URL and UPLOAD_URL if
 * they are unset, creates the queue, and starts a single-thread scheduler that calls the queue's
 * onTimer every PUSH_DELAY milliseconds. The URLs and limits are public static fields adjusted
 * through setters, and event calls made before a successful init do nothing.
 */
package yl.util.countly;

import android.content.Context;
import android.view.KeyEvent;

import java.net.URL;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Countly {
    public static final char COL_DELIMITER = '\t';
    public static final char ROW_DELIMITER = '\n';
    public static final String TAG = "countly";
    /**
     * Seconds since the epoch, truncated from milliseconds; for example, 12,345 ms gives 12.
     */
    public static int currentTimestamp() {
        return (int) ((new Date()).getTime()/1000);
    }
    /**
     * Holds the last state passed to onNetStateChange or setNetState.
     */
    public static int NET_STATE = 0;
    /**
     * The delay in milliseconds before the first timer tick and between ticks. A direct assignment
     * does not reschedule the timer, but setPushDelay does.
     */
    public static int PUSH_DELAY = 5000;
    /**
     * 0x40000 is 262,144 bytes. setSizeLimit ignores any value of 4,194,304 or more.
     */
    public static int SIZE_LIMIT = 0x40000;
    public static int FILE_LIMIT = 1024;
    public static int KEYDOWN_LIMIT = 3;
    /**
     * When false, event methods drop their input and onTimer forwards nothing, but the timer keeps
     * running and clearData still works.
     */
    public static boolean ENABLE_LOGGING = true;
    /**
     * init sets this only while it is still null, while setReportUrl can overwrite it at any time.
     */
    public static String REPORT_URL = null;
    public static String UPLOAD_URL = null;
    /**
     * null until init creates the queue. setPushDelay replaces it with a new scheduler.
     */
    private ScheduledExecutorService timerService_;
    private ExceptionHandler exceptionHandler_;
    private CountlyQueue countlyQueue_;

    /**
     * The holder class is initialized on the first call to sharedInstance, and class
     * initialization guarantees a single construction across threads.
     */
    private static class SingletonHolder {
        static final Countly instance = new Countly();
    }

    public static Countly sharedInstance() {

        return SingletonHolder.instance;
    }

    /**
     * Runs on the scheduler thread and takes the same lock as the public methods, so a tick never
     * overlaps them.
     */
    private void onTimer() {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.onTimer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the event methods, clearData does not check ENABLE_LOGGING.
     */
    public void clearData() {
        synchronized(this) {
            if (countlyQueue_ != null)
                countlyQueue_.clearData();
        }
    }

    public void info(String categoryAndAction) {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.info(categoryAndAction);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing without a context or a non-empty token. It can be called again: the URLs keep
     * their first values and the queue and timer are created only once, but queue.init runs again
     * with each context.
     */
    public void init(Context appContext,  String token, int pkgVer, String url, String uploadUrl) {
        synchronized(this) {
            try {
                if (appContext == null || token == null || token.length() == 0)
                    return;
                if (REPORT_URL == null)
                    REPORT_URL = url;
                if (UPLOAD_URL == null) {
                    if (uploadUrl != null && !uploadUrl.equals("")) {
                        UPLOAD_URL = uploadUrl;
                    }
                    else if (url != null && !url.equals("")) {
                        URL tmpUrl = new URL(url);
                        UPLOAD_URL = tmpUrl.getProtocol() + "://" + tmpUrl.getHost() + "/upload";
                    }
                }

                if (exceptionHandler_ == null) {
                    exceptionHandler_ = new ExceptionHandler();
                }

                // The queue keeps the token and pkgVer from the first successful init, and later
                // calls do not change them.
                if (countlyQueue_ == null) {
                    countlyQueue_ = new CountlyQueue(token, pkgVer );

                    // The first tick comes PUSH_DELAY after start and each later tick PUSH_DELAY
                    // after the previous one ends, so a slow tick postpones the next.
                    timerService_ = Executors.newSingleThreadScheduledExecutor();
                    //timer
                    timerService_.scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            onTimer();
                        }
                    }, PUSH_DELAY,
                            PUSH_DELAY, TimeUnit.MILLISECONDS);
                }
                if (countlyQueue_ != null)
                    countlyQueue_.init(appContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void javaCrash(String crash, String log) {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.javaCrash(crash, log);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void nativeCrash(String crash, String log) {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.nativeCrash(crash, log);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onCreate() {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.onCreate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onDestroy() {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.onDestroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.onKeyDown(keyCode, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onNetStateChange(int state) {
        synchronized(this) {
            try {
                // Stored even when logging is off or init has not run.
                NET_STATE = state;
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.onNetStateChange(state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onPause() {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.onPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onResume() {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onStart() {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.onStart();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onStop() {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.onStop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void scriptError(String crash, String log) {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.scriptError(crash, log);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setEnable(boolean enable) {
        synchronized(this) {
            // Changing this leaves the timer running.
            ENABLE_LOGGING = enable;
        }
    }

    public void setFileLimit(int fileLimit) {
        synchronized(this) {
            // Values of 4,194,304 or more are ignored without any signal.
            if (fileLimit < (1024 * 1024 * 4))
                FILE_LIMIT = fileLimit;
        }
    }

    public void setNetState(int state) {
        NET_STATE = state;
    }

    public void setPushDelay(int delay) {
        synchronized(this) {

            try {
                // Delays of 100 ms or less are ignored. Otherwise shutdownNow stops the old
                // scheduler, interrupting a tick in progress, and a new one starts its first tick
                // a full delay later. Before init, timerService_ is null, so only the trace is
                // printed, but PUSH_DELAY is already updated and a later init uses it.
                if (delay > 100) {
                    PUSH_DELAY = delay;
                    timerService_.shutdownNow();
                    timerService_ = Executors.newSingleThreadScheduledExecutor();
                    timerService_.scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            onTimer();
                        }
                    }, PUSH_DELAY, PUSH_DELAY, TimeUnit.MILLISECONDS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void setReportUrl(String url) {
        synchronized(this) {
            REPORT_URL = url;
        }
    }

    public void setSizeLimit(int sizeLimit) {
        synchronized(this) {
            if (sizeLimit < (1024 * 1024 * 4))
                SIZE_LIMIT = sizeLimit;
        }
    }

    public void setUploadUrl(String url) {
        synchronized(this) {
            UPLOAD_URL = url;
        }
    }
    public void step(String action) {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null)
                    countlyQueue_.step(action);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the same entry as info and then calls the queue's push right away.
     */
    public void warn(String categoryAndAction) {
        synchronized(this) {
            try {
                if (ENABLE_LOGGING && countlyQueue_ != null) {
                    countlyQueue_.info(categoryAndAction);
                    countlyQueue_.push();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
