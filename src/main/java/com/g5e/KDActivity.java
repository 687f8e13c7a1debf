package com.g5e;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity of the engine's Java side. Activity results go to every registered listener, and
 * the activity gives KDUtils the context that its resource look-ups need.
 */
public class KDActivity extends Activity
{
    public interface OnResultListener
    {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Implemented by views that know when they have been drawn and can be shown.
     */
    public interface ReadyToShowHint
    {
        boolean isReadyToShow();
    }

    public final List<OnResultListener> onResultListeners = new ArrayList<OnResultListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        KDUtils.s_Context = getApplicationContext();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A copy, so that a listener may remove itself while the result is handed on.
        for(OnResultListener listener : new ArrayList<OnResultListener>(onResultListeners))
            listener.onActivityResult(requestCode, resultCode, data);
    }
}
