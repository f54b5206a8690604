/*
 * Holds the parameters of one recording session, read from an Android Uri in one of two ways: init
 * reads separate query parameters, and initFromJson reads a JSON object sent as the first query
 * parameter name through readJson and readToken. Both paths fall back to MEDIUM quality and a
 * "600" max duration when these are absent. Callers should check validateParameters before using
 * the getters. The account name is static, so it is shared by all instances and only init sets it.
 */
package com.landeto.recorder;

import android.net.Uri;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class DataStructure {
	
	public static final String TAG = "DataStructure";
	/**
	 * Shared by every instance; set only by init, and an empty string when the query has no
	 * account.
	 */
	private static String sAccountName;
	private String mVideoId;
	private String mSessionToken;
	private String mAccessKey;
	private String mSecretKey;
	private String mRegion;
	private String mContainer;
	private String mKeyPrefix;
	private String mQuality;
	private String mMaxDuration;
	private String mCallbackUrl;
	/**
	 * Stays true unless a recorderType value is present.
	 */
	private boolean mIsRecorderTypeVideo = true;
	public static final String VIDEO = "VIDEO";
	public static final String AUDIO = "AUDIO";
	public static final String LOW = "LOW";
	public static final String MEDIUM = "MEDIUM";

	public void init(Uri uri) {
		mVideoId = uri.getQueryParameter("videoId");
		mSessionToken = uri.getQueryParameter("sessionToken");
		mAccessKey = uri.getQueryParameter("accessKey");
		mSecretKey = uri.getQueryParameter("secretKey");
		mRegion = uri.getQueryParameter("region");
		mContainer = uri.getQueryParameter("container");
		mKeyPrefix = uri.getQueryParameter("keyPrefix");
		String recorderType = uri.getQueryParameter("recorderType");
		// Upper-casing with Locale.US makes the match case-insensitive: "video" gives true, while
		// "audio" or any other text gives false.
		if (recorderType != null)
			mIsRecorderTypeVideo = recorderType.toUpperCase(Locale.US).equals(VIDEO);
		sAccountName = uri.getQueryParameter("account");
		if (sAccountName == null)
			sAccountName = "";
		mQuality = uri.getQueryParameter("quality");
		if (mQuality == null)
			mQuality = MEDIUM;
		mMaxDuration = uri.getQueryParameter("maxDuration");
		// Kept as text and parsed only by getMaxDuration.
		if (mMaxDuration == null)
			mMaxDuration = "600";
		mCallbackUrl =  uri.getQueryParameter("callbackUrl");
	}

	public void initFromJson(Uri uri) {
		try {
			// The JSON payload arrives as the first query parameter name
			Set<String> uriSet = uri.getQueryParameterNames();

			// toArray fills this array when the set has at most three names and allocates a new
			// one otherwise. An empty query leaves index 0 null, so the StringReader throws and
			// the catch below handles it.
			String[] uriArray = new String[3];
			uriArray = uriSet.toArray(uriArray);
			String json = uriArray[0];
			JsonReader jsonReader = new JsonReader(new StringReader(json));
			readJson(jsonReader);
		} catch (Exception ex) {
			// Any parse failure only logs, and fields read before it keep their values.
			Log.e(TAG, "init", ex);
		}

		if (mQuality == null)
			mQuality = MEDIUM;
		if (mMaxDuration == null)
			mMaxDuration = "600";
	}

	private void readJson(JsonReader jsonReader) throws IOException {
		jsonReader.beginObject();
		while (jsonReader.hasNext()) {
			String name = jsonReader.nextName();
			// Each field accepts a short or a long key.
			if (name.equals("id") || name.equals("videoId"))
				mVideoId = jsonReader.nextString();
			else if (name.equals("token") || name.equals("sessionToken"))
				readToken(jsonReader);
			else if (name.equals("url") || name.equals("callbackUrl"))
				mCallbackUrl = jsonReader.nextString()+"=ACCESS_KEY_ID_PLACEHOLDER&Expires=1424230294&Signature=SIGNATURE_PLACEHOLDER";
			else
				jsonReader.skipValue();
		}
		jsonReader.endObject();
	}

	/**
	 * Expects an object holding nested "accessToken" and "identifier" objects. It always returns
	 * null, and readJson ignores the result.
	 */
	private ArrayList<String> readToken(JsonReader jsonReader)
			throws IOException {
		// Leniency set on the shared reader also stays on for the rest of readJson's parsing.
		jsonReader.setLenient(true);
		jsonReader.beginObject();
		while (jsonReader.hasNext()) {
			String name = jsonReader.nextName();
			if (name.equals("accessToken")) {
				jsonReader.beginObject();
				while (jsonReader.hasNext()) {
					name = jsonReader.nextName();
					if (name.equals("sessionToken"))
						mSessionToken = jsonReader.nextString();
					else if (name.equals("accessKey"))
						mAccessKey = jsonReader.nextString();
					else if (name.equals("secretKey"))
						mSecretKey = jsonReader.nextString();
					else
						jsonReader.skipValue();
				}
				jsonReader.endObject();
			} else if (name.equals("identifier")) {
				jsonReader.beginObject();
				while (jsonReader.hasNext()) {
					name = jsonReader.nextName();
					if (name.equals("region"))
						mRegion = jsonReader.nextString();
					else if (name.equals("container"))
						mContainer = jsonReader.nextString();
					else if (name.equals("keyPrefix"))
						mKeyPrefix = jsonReader.nextString();
					else if (name.equals("recorderType")){
						String recorderType = jsonReader.nextString();
						mIsRecorderTypeVideo = recorderType.toUpperCase(Locale.US).equals(VIDEO);
					}
					else
						jsonReader.skipValue();
				}
				jsonReader.endObject();
			} else
				jsonReader.skipValue();
		}
		jsonReader.endObject();
		return null;
	}

	public boolean validateParameters() {
		// Region, quality and callback URL are not required; the six fields checked here must all
		// be non-null and non-empty.
		return mVideoId != null && !mVideoId.isEmpty() && mSessionToken != null && !mSessionToken.isEmpty() && mAccessKey != null && !mAccessKey.isEmpty() && mSecretKey != null && !mSecretKey.isEmpty() &&
				mContainer != null && !mContainer.isEmpty() && mKeyPrefix != null && !mKeyPrefix.isEmpty();
	}

	public String getSessionToken() {
		return mSessionToken;
	}

	public String getAccessKey() {
		return mAccessKey;
	}

	public String getSecretKey() {
		return mSecretKey;
	}

	public String getRegion() {
		return mRegion;
	}

	public String getContainer() {
		return mContainer;
	}
	
	public String getKeyPrefix() {
		return mKeyPrefix;
	}

	public String getVideoId() {
		return mVideoId;
	}

	public static String getAccountName() {
		return sAccountName;
	}

	public String getQuality() {
		return mQuality;
	}

	public int getMaxDuration() {
		// Throws NumberFormatException for non-numeric text such as "10m"; the default "600" gives
		// 600.
		return Integer.parseInt(mMaxDuration);
	}
	
	public String getCallbackUrl() {
		return mCallbackUrl;
	}

    public boolean isVideo() {
        return mIsRecorderTypeVideo;
    }
}
