package com.landeto.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/** Test helper: opens the app the way another app does, through SchemaActivity and a session link. */
final class Session {

	/**
	 * callbackUrl is encoded so its own ? and & stay inside one parameter. Tests derive links by
	 * replace, so each replaced text must appear once.
	 */
	static final String LINK = "recorder://open?videoId=v1&sessionToken=t&accessKey=a&secretKey=s"
			+ "&region=us-east-1&container=Recordings&keyPrefix=k&recorderType=AUDIO&quality=LOW&maxDuration=30"
			+ "&callbackUrl=" + Uri.encode("host://done?status={{STATUS}}&id={{VIDEOID}}");

	/** The RecorderActivity that the last launch started. */
	static ActivityController<RecorderActivity> sRecorder;

	private Session() {
	}

	/** Forgets what an earlier test left in the app's statics. */
	static void reset() throws Exception {
		RecorderActivity.sUri = null;
		RecorderActivity.sToStart = false;
		// Nulling the singleton makes the next getInstance build it afresh.
		Field instance = MainManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Sends the link to SchemaActivity and starts the activity it asked for. */
	static RecorderActivity launch(String link) throws Exception {
		reset();
		SchemaActivity schema = Robolectric.buildActivity(SchemaActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		// SchemaActivity only forwards: the intent it started is what RecorderActivity is built
		// with.
		sRecorder = Robolectric.buildActivity(RecorderActivity.class, shadowOf(schema).getNextStartedActivity());
		return sRecorder.setup().get();
	}

	/** The host's MediaRecorder writes nothing: these are the bytes a microphone or camera would have made. */
	static byte[] writeRecording(int size) throws IOException {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			// Varying bytes, i × 31 cut to a byte (i = 9 gives 279, stored as 23), so a truncated
			// or shifted copy fails the comparison.
			bytes[i] = (byte) (i * 31);
		}
		// Written to the same path the recorder, the player and the upload use.
		try (FileOutputStream out = new FileOutputStream(MainManager.getInstance().getGlobals().getName())) {
			out.write(bytes);
		}
		return bytes;
	}

	/** Robolectric never creates surfaces: fires the registered callbacks as a device would. */
	static void createSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Any size will do; what matters is that surfaceChanged follows surfaceCreated.
		holder.emitSurfaceChanged(0, 320, 240);
	}

	/** Reads a private field of the app's. */
	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, not its superclasses, so the field
		// must be declared there.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static Intent nextStarted() {
		// Each call removes one intent; null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
