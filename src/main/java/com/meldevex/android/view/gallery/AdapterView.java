/*
 * Provides an abstract base for an adapter-backed ViewGroup that keeps one item-click and one
 * item-long-click listener. Subclasses supply the adapter through getAdapter. When a child is
 * tapped or long-pressed, they call performItemClick or performItemLongClick with that view and
 * its position. Only the click path plays the standard click sound.
 */
package com.meldevex.android.view.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A ViewGroup whose children come from an Adapter. It has its own listener interfaces, so a
 * class can implement these and the android.widget.AdapterView ones side by side.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
	}

	/**
	 * Null when no listener is set; both perform methods check for that before calling.
	 */
	OnItemClickListener mOnItemClickListener;

	OnItemLongClickListener mOnItemLongClickListener;

	public AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract T getAdapter();

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mOnItemLongClickListener = listener;
	}

	/**
	 * Calls the click listener, if any. view may be null, as when a caller opens an item without
	 * a tap.
	 */
	public boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener != null) {
			playSoundEffect(SoundEffectConstants.CLICK);
			mOnItemClickListener.onItemClick(this, view, position, id);
			// True here only means a listener was called, since onItemClick returns nothing.
			return true;
		}
		return false;
	}

	/**
	 * Calls the long-click listener, if any, and returns whether it consumed the event.
	 */
	boolean performItemLongClick(View view, int position, long id) {
		if (mOnItemLongClickListener != null) {
			// No sound is played on this path.
			return mOnItemLongClickListener.onItemLongClick(this, view, position, id);
		}
		return false;
	}
}
