package com.landeto.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void audioLinkShowsRecorder() {
		Uri link = Uri.parse("recorder://open?videoId=v1&sessionToken=t&accessKey=a&secretKey=s&region=us-east-1&container=Recordings&keyPrefix=k&recorderType=AUDIO&quality=LOW&maxDuration=30&callbackUrl=cb://done");
		SchemaActivity schema = Robolectric.buildActivity(SchemaActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
		Intent started = shadowOf(schema).getNextStartedActivity();
		assertEquals(RecorderActivity.class.getName(), started.getComponent().getClassName());
		RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class, started).setup().get();
		assertNotNull(recorder.findViewById(R.id.visualizer_view));
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.middle_panel_layout).getVisibility());
	}
}
