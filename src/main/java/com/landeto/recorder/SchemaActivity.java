/*
 * Takes the URI that opened the app and stores it in RecorderActivity.sUri with sToStart set. It
 * then launches RecorderActivity and finishes itself; RecorderActivity reads the static fields,
 * not the intent extra.
 */
package com.landeto.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SchemaActivity extends BaseActivity {
	public static final String TAG = "SchemaActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RecorderActivity.sUri = getIntent().getData();
		RecorderActivity.sToStart = true;
        Log.i(TAG, "mUri " + RecorderActivity.sUri);

        Intent intent = new Intent(this, RecorderActivity.class);
        intent.putExtra("uri", RecorderActivity.sUri);
        startActivityForResult(intent, 1);
        finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "getIntent().getData() " + getIntent().getData());
	}
}
