/*
 * A singleton created on first use. After init(Context) it owns a Globals and a ModelHandler and
 * keeps a stack of registered GuiEventListener screens, the most recently registered being the
 * current one. finish closes the current screen and the context activity, then drops the singleton
 * and clears RecorderActivity.sUri. The next getInstance therefore returns a fresh manager that
 * needs init again.
 */
package com.landeto.recorder;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class MainManager {

    private static MainManager sInstance;
    private Context mContext;
    private Globals mGlobals;
    private ModelHandler mModelHandler;
    private List<GuiEventListener> mListGuiListeners = new LinkedList<GuiEventListener>();

    private MainManager() {
    }

    public static MainManager getInstance() {
        if (sInstance == null) {
            sInstance = new MainManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
        mGlobals = new Globals();
        mGlobals.init(mContext);
        mModelHandler = new ModelHandler();
    }

    public Globals getGlobals() {
        return mGlobals;
    }

    public ModelHandler getModelHandler() {
        return mModelHandler;
    }

    public void register(GuiEventListener guiEventListener) {
        mListGuiListeners.add(guiEventListener);
    }

    public void remove(GuiEventListener guiEventListener) {
        mListGuiListeners.remove(guiEventListener);
    }

    /**
     * Returns the most recently registered listener, or null when none is registered.
     */
    public GuiEventListener getGuiListener() {
        int screenListSize = mListGuiListeners.size();
        if (screenListSize != 0) {
            return mListGuiListeners.get(screenListSize - 1);
        } else {
            return null;
        }
    }

    public void finish() {
        GuiEventListener guiEventListener = getGuiListener();
        if (guiEventListener != null) {
            ((Activity) getGuiListener()).finish();
        }
        // The identity check keeps the same activity from being finished twice when the context is
        // also the current listener. Both the context and the listener must be Activity instances
        // for the casts.
        if (guiEventListener != mContext) {
            ((Activity) mContext).finish();
        }
        sInstance = null;
        RecorderActivity.sUri = null;
    }
}
