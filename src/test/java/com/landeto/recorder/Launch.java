/*
 * A manual runner rather than an assertion test. It launches the recorder with the link from the
 * system property link, or Session.LINK if that is unset. It lets the main looper run for up to
 * about three seconds, then prints the visible view tree and every intent the app started.
 */
package com.landeto.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as another app would, with a session link:
 * mvn test -Dtest=Launch -Dlink='recorder://open?...' (a sample link by default).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		String link = System.getProperty("link", Session.LINK);
		System.out.println("link: " + link);
		Activity recorder = Session.launch(link);
		// At most 30 rounds of 100 ms, ending early once the activity is finishing.
		for (int i = 0; i < 30 && !recorder.isFinishing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("screen of " + recorder.getClass().getSimpleName() + (recorder.isFinishing() ? " (finished)" : "") + ":");
		print(recorder.getWindow().getDecorView(), "  ");
		// Drains the queue of started intents; nextStarted returns null once the queue is empty.
		for (Intent opened; (opened = Session.nextStarted()) != null; ) {
			System.out.println("opened: " + (opened.getData() != null ? opened.getData() : opened.getComponent()));
		}
	}

	private static void print(View view, String indent) {
		// A view that is not visible hides its whole subtree, so the recursion stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Names only ids in the app's own resource package (top byte 0x7f). NO_ID and framework
		// ids are skipped, since getResourceEntryName needs an id it can resolve.
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children keep the same indent, so the output is a flat list.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
