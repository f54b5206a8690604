/*
 * Callback interface through which screens get playback progress and error codes.
 */
package com.landeto.recorder;

public interface GuiEventListener {

	static final int PLAYBACK_ERROR = 0;
	static final int PLAYBACK_ERROR_DELETE_FILE = -1;
	void onProgress(int playPercent);
	void onError(int error);

}
