package yl.util.countly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CountlyTest {
	private ActivityController<AppActivity> controller;
	private final Countly countly = Countly.sharedInstance();

	@Before
	public void launch() throws Exception {
		ReportServer.start();
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		countly.setPushDelay(300);
	}

	private static String[] fields(String part) throws InterruptedException {
		String record = ReportServer.await(part);
		assertNotNull(part, record);
		return record.split("\t");
	}

	private File dump() throws Exception {
		// The name starts with a 36-character UUID, which the native-crash test cuts back out to
		// find its record.
		File file = new File(controller.get().getCacheDir(), java.util.UUID.randomUUID() + ".dmp");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("minidump".getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	private static void awaitFile(File file) throws InterruptedException {
		// Polls for up to 200 × 100 ms = 20 s. A missing upload then fails the comparison as a
		// null array.
		for (int i = 0; i < 200 && !ReportServer.files.containsKey(file.getName()); i++) {
			Thread.sleep(100);
		}
		assertArrayEquals("minidump".getBytes(StandardCharsets.UTF_8), ReportServer.files.get(file.getName()));
	}

	@Test
	public void eventsAndStepsReachTheServer() throws Exception {
		countly.info("event info");
		countly.warn("event warn");
		countly.step("event first");
		// The sleep puts the two steps over a second apart. The difference of their field 0 values
		// must be positive and must equal field 1 of the second step.
		Thread.sleep(1100);
		countly.step("event second");
		fields("event info");
		fields("event warn");
		String[] first = fields("event first");
		String[] second = fields("event second");
		int elapsed = Integer.parseInt(second[0]) - Integer.parseInt(first[0]);
		assertTrue(elapsed > 0);
		assertEquals(String.valueOf(elapsed), second[1]);
	}

	@Test
	public void lifecycleAndRepeatedKeysAreRecorded() throws Exception {
		for (int i = 0; i < 5; i++) {
			controller.get().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		}
		controller.get().onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
		controller.pause().stop().destroy();
		// Keys come as 10007 with key code 29 (KEYCODE_A) and a count. Five presses of A must give
		// records with counts 1, 2, 3 and 5, and the loop below checks that 4 never appears. One
		// press of B (30) gives 1. The three lifecycle codes follow pause, stop and destroy.
		for (String record : new String[] {"10007\t29\t1", "10007\t29\t2", "10007\t29\t3", "10007\t29\t5",
				"10007\t30\t1", "\t10003", "\t10005", "\t10006"}) {
			fields(record);
		}
		for (String record : ReportServer.records) {
			assertFalse(record, record.endsWith("10007\t29\t4"));
		}
	}

	@Test
	public void laterRecordsCarryTheNetState() throws Exception {
		countly.onNetStateChange(2);
		countly.info("net after");
		// Field 2 carries the net state. Both the change record 10008 and the later info record
		// carry 2.
		assertEquals("2", fields("10008\t2")[2]);
		assertEquals("2", fields("net after")[2]);
		// Countly.sharedInstance() is shared by every test, so the state is set back to 0.
		countly.onNetStateChange(0);
	}

	@Test
	public void crashesAreReportedAndDumpsUploaded() throws Exception {
		new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("crash boom");
			}
		}).start();
		// Field 7 holds the record kind. An uncaught exception is 10012, a native crash is 10011
		// with its dump UUID in field 8, and a script error is 10010 with the stack in field 10,
		// newlines turned into ^.
		assertEquals("10012", fields("crash boom")[7]);

		final BlockingQueue<Throwable> passedOn = new LinkedBlockingQueue<Throwable>();
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		// With a default handler already installed, a new ExceptionHandler must both report the
		// crash and pass it on to that handler. The earlier handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
		new ExceptionHandler();
		new Thread(() -> { throw new IllegalStateException("crash passed on"); }).start();
		try {
			assertEquals("crash passed on", passedOn.poll(20, TimeUnit.SECONDS).getMessage());
			fields("crash passed on");
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(installed);
		}

		File file = dump();
		String uuid = file.getName().substring(0, 36);
		countly.nativeCrash(file.getPath(), "crash lua stack");
		assertArrayEquals(new String[] {"10011", uuid}, java.util.Arrays.copyOfRange(fields(uuid), 7, 9));
		awaitFile(file);

		countly.scriptError("crash script", "line 1\nline 2");
		String[] script = fields("crash script");
		assertEquals("10010", script[7]);
		assertEquals("line 1^line 2", script[10]);
	}

	@Test
	public void disableClearAndRetryHold() throws Exception {
		// A record made while disabled must never reach the server. This is checked only after
		// later records have arrived.
		countly.setEnable(false);
		countly.info("control disabled");
		countly.setEnable(true);

		// A record made while the server is down must be kept and sent once the server is back.
		ReportServer.stop();
		countly.info("control offline");
		Thread.sleep(1000);
		ReportServer.start();
		fields("control offline");

		ReportServer.stop();
		countly.info("control cleared");
		File file = dump();
		countly.nativeCrash(file.getPath(), "control lua stack");
		// clearData runs before the server returns. The file must be gone at once, and neither the
		// cleared record nor the dump may arrive later.
		countly.clearData();
		assertFalse(file.exists());
		ReportServer.start();
		countly.info("control after");
		fields("control after");
		for (String record : ReportServer.records) {
			assertFalse(record, record.contains("control disabled") || record.contains("control cleared"));
		}
		assertFalse(ReportServer.files.containsKey(file.getName()));

		String reportUrl = Countly.REPORT_URL;
		countly.setReportUrl("http://report.game.example/missing");
		File refusedReport = dump();
		countly.nativeCrash(refusedReport.getPath(), "control report refused");
		awaitFile(refusedReport);
		countly.setReportUrl(reportUrl);
		fields("control report refused");

		String uploadUrl = Countly.UPLOAD_URL;
		// A refused upload must not hold back other records, and the dump must arrive once the
		// upload URL is restored.
		countly.setUploadUrl("http://report.game.example/missing");
		File refusedUpload = dump();
		countly.nativeCrash(refusedUpload.getPath(), "control upload refused");
		countly.info("control after refused upload");
		fields("control after refused upload");
		countly.setUploadUrl(uploadUrl);
		awaitFile(refusedUpload);
	}
}
