/*
 * Checks the startup version check against a local HttpServer. The server answers every path with
 * {"minVersion": ...} built from mMinVersion, and the system property recorder.versionUrl points
 * the app at it. launchAgainst starts the server and launches the app, and awaitVersionCheck lets
 * the check finish before the assertions. The @After method clears the property and stops the
 * server, so a later test does not inherit the URL.
 */
package com.landeto.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The manifest's versionName is 1.0. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

	private HttpServer mServer;
	/**
	 * volatile because the server's handler thread reads it while the test thread changes it
	 * between checks.
	 */
	private volatile String mMinVersion;

	@After
	public void stop() {
		System.clearProperty("recorder.versionUrl");
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	@Test
	public void anOlderAppOpensTheStoreAndCloses() throws Exception {
		RecorderActivity recorder = launchAgainst("1.1");
		Intent store = Session.nextStarted();
		// A minimum of 1.1 is above the manifest's 1.0, so the store page for the app's package
		// opens and the recorder finishes.
		assertEquals("market://details?id=com.landeto.recorder", store.getData().toString());
		assertTrue(recorder.isFinishing());
	}

	@Test
	public void aCurrentAppKeepsRunning() throws Exception {
		RecorderActivity recorder = launchAgainst("1.0");
		assertNull(Session.nextStarted());
		assertFalse(recorder.isFinishing());
	}

	@Test
	public void versionsCompareByWholeNumberParts() throws Exception {
		RecorderActivity recorder = launchAgainst("1.0");
		// Each pair is {app version, minimum}. As text, "2.10" sorts before "2.9", but compared
		// part by part 10 > 9, so no store intent is expected.
		String[][] newerThanMin = {{"2.10", "2.9"}, {"12.10", "12.9"}};
		for (String[] versions : newerThanMin) {
			mMinVersion = versions[1];
			// Runs VersionCheck directly with the given app version instead of the manifest's,
			// against the server already running.
			new VersionCheck(recorder, versions[0]).execute();
			awaitVersionCheck();
			assertNull(versions[0], Session.nextStarted());
		}
		assertFalse(recorder.isFinishing());
	}

	@Test
	public void anUnreachableServerKeepsTheAppRunning() throws Exception {
		// Port 1 has no server, so the request fails, and the app must keep running without
		// opening anything.
		System.setProperty("recorder.versionUrl", "http://127.0.0.1:1/version-android.json");
		RecorderActivity recorder = Session.launch(Session.LINK);
		awaitVersionCheck();
		assertNull(Session.nextStarted());
		assertFalse(recorder.isFinishing());
	}

	private RecorderActivity launchAgainst(String minVersion) throws Exception {
		mMinVersion = minVersion;
		// Port 0 lets the system choose a free port, which is read back to build the URL.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			byte[] body = ("{\"minVersion\": \"" + mMinVersion + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
		System.setProperty("recorder.versionUrl", "http://127.0.0.1:" + mServer.getAddress().getPort() + "/version-android.json");
		RecorderActivity recorder = Session.launch(Session.LINK);
		awaitVersionCheck();
		return recorder;
	}

	/** AsyncTask's serial executor runs this after the version check. */
	private static void awaitVersionCheck() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// Because this runs after the check, countDown marks its end. The wait is capped at 30 s,
		// and idle then delivers anything the check posted to the main thread.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
