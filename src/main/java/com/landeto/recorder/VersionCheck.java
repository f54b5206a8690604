/*
 * Checks on a background thread whether the installed version still meets the minimum the server
 * requires. doInBackground fetches the server's JSON with sendGetRequest, stores the stream in
 * mstream, and has parseVersion compare its minVersion with the running version. If the app is too
 * old, it opens the app's store listing and finishes the app. Network, HTTP or parse failures all
 * count as up to date, so a failed check never blocks the app. print is a separate helper that
 * buffers a stream, logs its content and returns a replayable copy.
 */
package com.landeto.recorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class VersionCheck extends AsyncTask<Void, Void, Void> {
    

	public static final String SERVER_URL = "https://updates.example/recorder/version-android.json";
	private static final String TAG = "VersionCheck";
	/**
	 * The installed version string as passed in, for example "2.1.3".
	 */
	private String realVersion;
	private Context con;
	/**
	 * Response body from sendGetRequest; null when the request failed.
	 */
	private InputStream mstream;

	public VersionCheck(Context context, String version) {
		this.realVersion = version;
		this.con = context;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			mstream = sendGetRequest();
			boolean isUpToDate = parseVersion();
			Log.d(TAG, "version " + isUpToDate);
			if (!isUpToDate) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.landeto.recorder"));
				// Starts an activity from a background thread using the given context.
				con.startActivity(intent);
				MainManager.getInstance().finish();
			}
		} catch (IOException e) {
			Log.e(TAG, "sendGetRequest ", e);
		}
		return null;
	}
	
	private boolean parseVersion() {
		JsonReader reader = null;
		boolean isUpToDate = true;
        try {
        	if (mstream == null)
        		return isUpToDate;
			reader = new JsonReader(new InputStreamReader(mstream, "UTF-8"));
			reader.beginObject();
			// Only the first key is checked; if the object doesn't begin with minVersion, the
			// method falls through and reports up to date.
			if (reader.hasNext() && reader.nextName().equals("minVersion")) {
			    String versionString = reader.nextString();
				String truncVersion;
				// Versions with more than two dot parts lose their last one, so "2.1.3" compares
				// as 2.1. Major and minor parts compare as whole numbers, so "2.10" is newer than
				// "2.9".
				if(realVersion.indexOf('.') != realVersion.lastIndexOf('.')) {
					int index = realVersion.lastIndexOf(".");
					truncVersion = realVersion.substring(0, index);
				}
				else {
					truncVersion = realVersion;
				}
				// Example: installed "2.1.3" is trimmed to "2.1"; a server minVersion of "2.2"
				// compares greater, so the app counts as outdated.
				if (compareVersions(versionString, truncVersion) > 0) {
					isUpToDate = false;
				}
				return isUpToDate;
			}
			reader.endObject();
			
        } catch (Exception e) {
        	// Malformed JSON or a non-numeric version part lands here, and the result stays up to
        	// date.
        	Log.e(TAG, "parseVersion", e);
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
				}
		}
		return isUpToDate;
	}
	
	/** Compares the major and then the minor parts of two dotted versions; a missing part is 0. */
	private static int compareVersions(String a, String b) {
		String[] partsA = a.split("\\.");
		String[] partsB = b.split("\\.");
		// Only two parts are compared, so "3" equals "3.0" and "2.1.9" equals "2.1".
		for (int i = 0; i < 2; i++) {
			int partA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
			int partB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
			if (partA != partB)
				return partA < partB ? -1 : 1;
		}
		return 0;
	}

	@Override
	protected void onPostExecute(final Void v){
	}
	
	public InputStream sendGetRequest() throws IOException {
		InputStream ret = null;
		InputStreamReader reader = null;
		try {
			URL url;
			HttpURLConnection conn;
			// The setting recorder.versionUrl points the check at another server.
			String serverUrl = System.getProperty("recorder.versionUrl", SERVER_URL);
			url = new URL(serverUrl);
			if(serverUrl.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setRequestProperty("Content-type", "text/html");
			conn.setRequestProperty("Expect", "100-continue");
			// Connect and read timeouts are in milliseconds, about 20 and 27 seconds.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(26666);
			int statusCode = conn.getResponseCode();
			// A non-2xx status is only logged here; getInputStream then throws for error statuses,
			// and the catch leaves the result null.
			if (statusCode < HttpURLConnection.HTTP_OK || statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
				Log.e(TAG, "fail to get version. statusCode " + statusCode);
			}
			ret = conn.getInputStream();
		} catch (Exception e) {
			Log.e(TAG, "sendGetRequest " + e.getMessage(), e);
		} finally {
			if(reader != null) {
				reader.close();
			}
		}
		return ret;
	}

	/**
	 * Reads the stream in 1 KB blocks into an 8 KB buffer, logs the total size and the text in 2
	 * KB chunks, and returns a new stream over the bytes read. Reading stops early once another
	 * full 1 KB block would pass the buffer's end, because arraycopy then throws and the loop
	 * breaks.
	 */
	public InputStream print(InputStream in) {
		int bufsizeForDownload = 1024;
		byte[] buf = new byte[bufsizeForDownload];
		BufferedInputStream dataStream = new BufferedInputStream(in, bufsizeForDownload);
		int bResponseSize = 1024 * 8;
		int nTotalBytesRead = 0;
		int nhkTotalBytesRead = 0;
		byte[] bResp = new byte[bResponseSize];

		for(;;) {
			int nbytesRead = 0;
			try {
				nbytesRead = dataStream.read(buf);
			} catch (IOException e) {
				Log.e("Response", "Bad read. Let's quit: " + e.toString());
				break;
			} catch (NullPointerException e) {
				break;
			}

			if(nbytesRead < 0) {
				if(nbytesRead != -1) {
					Log.e("Response", "Bad read from stream. We got some number less than 0: " + nbytesRead + " Let's quit");

				}
				break;
			}
			// A zero-byte read is retried instead of ending the loop.
			if(nbytesRead < 1)
				continue;

			try {
				System.arraycopy(buf, 0, bResp, nTotalBytesRead, buf.length);
			} catch (Exception ex) {
				break;
			}

			nTotalBytesRead += nbytesRead;
			if(nhkTotalBytesRead < (nTotalBytesRead / (1000 * 100)))
				nhkTotalBytesRead = (nTotalBytesRead / (1000 * 100));

			if (dataStream == null) break;
		} // closes big for

		Log.i("Response", "size=" + nTotalBytesRead);

		int data_string_offset = 0;
		int data_string_length = 1024*2;

		// log big packet in chunks
		while (data_string_offset < nTotalBytesRead) {
			// The last chunk is shortened to what is left; 5,000 bytes are logged as 2048, 2048
			// and 904.
			if((data_string_offset+data_string_length) > nTotalBytesRead){
				data_string_length = nTotalBytesRead - data_string_offset;
			}
			String data_string = new String(bResp, data_string_offset, data_string_length);
			Log.d("Response", data_string);
			data_string_offset += data_string_length;
		}

		// Only the bytes actually read are exposed, not the whole 8 KB buffer.
		return new ByteArrayInputStream(bResp, 0, nTotalBytesRead);
	}
}
