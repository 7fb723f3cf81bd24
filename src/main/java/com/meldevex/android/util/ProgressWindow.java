/*
 * A progress dialog whose back key runs the listener given at construction; onBackPressed never
 * calls super, so back does not dismiss it, and with a null listener back does nothing.
 */
package com.meldevex.android.util;

import android.app.ProgressDialog;
import android.content.Context;

@SuppressWarnings("deprecation")
public class ProgressWindow extends ProgressDialog {
    private OnBackPressedListener mListener;

    public interface OnBackPressedListener {
        public void onBack();
    }

    public ProgressWindow(Context context, OnBackPressedListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    public void onBackPressed() {
        if (mListener != null) {
            mListener.onBack();
        }
    }

}
