/*
 * Runnable that drains a CountlyStore. It first posts stored info batches to the report URL, then
 * uploads each listed file to the upload URL followed by the file's name. Each request uses
 * 30-second timeouts and a retry count of three in HttpRequest. A failure ends that loop and
 * leaves the data for the next run. An exception ends the whole run and is printed.
 */
package yl.util.countly;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class CountlyProcessor implements Runnable {
    private static final int CONNECT_TIMEOUT_IN_MILLISECONDS = 30000;
    private static final int READ_TIMEOUT_IN_MILLISECONDS = 30000;
    private static final int RETRY_TIME = 3;
    private final CountlyStore store_;
    private final String reportUrl_;
    private final String uploadUrl_;

    CountlyProcessor(final CountlyStore store,
                     final String reportUrl, final String uploadUrl) {
        reportUrl_ = reportUrl;
        uploadUrl_ = uploadUrl;
        store_ = store;
        // Below API level 8 (FROYO), this turns off HTTP keep-alive for the whole process through
        // a system property.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    private void push_file() throws IOException {
        // Each pass fetches a newline-separated list of paths. For example, "/x/a.dmp\n/x/b.dmp"
        // gives two uploads to uploadUrl_ + "/a.dmp" and uploadUrl_ + "/b.dmp".
        while (uploadUrl_ != null &&
                !uploadUrl_.equals("") && store_.fileSize() > 0) {
            String dumpFile = store_.fetchFile();
            if (dumpFile == null || dumpFile.length() == 0)
                break;
            String[] files = dumpFile.split(String.valueOf(Countly.ROW_DELIMITER));
            // Failed paths go back to the store and wait for the next run.
            boolean failed = false;
            for (String file : files) {
                File f = new File(file);
                // Paths that no longer exist are skipped and do not count as failures.
                if (f.exists()) {
                    HttpRequest http = new HttpRequest();
                    http.setConnectionTimeOut(CONNECT_TIMEOUT_IN_MILLISECONDS);
                    http.setSocketTimeOut(READ_TIMEOUT_IN_MILLISECONDS);
                    http.setMaxNrRetries(RETRY_TIME);
                    String url = uploadUrl_ + "/" + f.getName();
                    Log.e(Countly.TAG, "upload-crash url " + url);
                    boolean success = http.upload(url, file);
                    if (!success) {
                        store_.appendFile(file);
                        failed = true;
                    }
                }
            }
            Log.e(Countly.TAG, "push file " + files.length);
            store_.clearFile();
            // A batch with any failed upload stops the loop instead of fetching another batch.
            if (failed)
                break;
        }
    }

    private void push_info() throws IOException {
        // The loop ends when the store reports no info, fetchInfo returns empty or a post fails. A
        // failed post leaves the info in place for the next run.
        while (reportUrl_ != null && !reportUrl_.equals("") && store_.infoSize() > 0) {
            String information = store_.fetchInfo();
            if (information == null || information.length() == 0)
                break;
            HttpRequest http = new HttpRequest();
            http.setConnectionTimeOut(CONNECT_TIMEOUT_IN_MILLISECONDS);
            http.setSocketTimeOut(READ_TIMEOUT_IN_MILLISECONDS);
            http.setMaxNrRetries(RETRY_TIME);

            // The whole fetched batch is sent as one body, and clearInfo runs only on success,
            // before the next fetch.
            boolean success = http.post(reportUrl_, information);
            if (success) {
                store_.clearInfo();
            } else {
                break;
            }
        }
    }

    @Override
    public void run() {
        try {
            // Info is sent first, and an exception from push_info skips push_file for this run.
            push_info();
            push_file();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
