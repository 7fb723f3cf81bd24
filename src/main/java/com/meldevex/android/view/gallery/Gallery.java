/*
 * fillFromAdapter builds the children and runs again whenever the registered observer hears of a
 * change; it then requests a new layout. In that layout, onMeasure sums the children's widths and
 * onLayout places them shifted by mScroll. After layout, every scroll change goes through
 * clampScroll and moveStrip, which shift the existing children instead of laying them out again,
 * so mScroll must always equal how far they were shifted. setSelection only sets a flag, so the
 * scroll to the chosen child waits for the next onLayout.
 */
package com.meldevex.android.view.gallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;

/**
 * A horizontal strip of all the adapter's item views, left to right in adapter order, so
 * getChildAt(i) is item i's view. Each child is measured at its own width; the strip scrolls
 * by dragging when it is wider than the gallery. A tap on a child goes to onItemClick and a
 * long press to onItemLongClick, both with that child's position.
 */
public class Gallery extends AdapterView<Adapter> {

	private Adapter mAdapter;

	private DataSetObserver mDataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			fillFromAdapter();
		}

		@Override
		public void onInvalidated() {
			fillFromAdapter();
		}
	};

	private View.OnClickListener mChildClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The child index equals the adapter position because fillFromAdapter keeps one child
			// per item in order. A result of -1 means the view is no longer a child.
			int position = indexOfChild(v);
			if (position >= 0) {
				performItemClick(v, position, mAdapter.getItemId(position));
			}
		}
	};

	private View.OnLongClickListener mChildLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			int position = indexOfChild(v);
			if (position >= 0) {
				return performItemLongClick(v, position, mAdapter.getItemId(position));
			}
			return false;
		}
	};

	/**
	 * Stays -1 until setSelection is called. getChildAt(-1) then returns null, and scrollToChild
	 * keeps the current scroll.
	 */
	private int mSelectedPosition = -1;

	/**
	 * How far the strip is moved left of its resting place. The children carry the move in their
	 * own positions, so a child's getLeft() is where it shows.
	 */
	private int mScroll;

	/** Set by setSelection; the next layout scrolls the selected child into view. */
	private boolean mScrollToSelection;

	private int mTouchSlop;

	private float mLastX;

	private boolean mDragging;

	public Gallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Rebuilds the strip from adapter, and again on each of its notifyDataSetChanged calls.
	 */
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		fillFromAdapter();
	}

	/**
	 * Marks position as selected and scrolls its view into sight on the next layout.
	 */
	public void setSelection(int position) {
		mSelectedPosition = position;
		mScrollToSelection = true;
		requestLayout();
	}

	/**
	 * One child per item. The current child at each position is offered back to the adapter as
	 * its convertView, so a redraw keeps the views when the adapter reuses them.
	 */
	private void fillFromAdapter() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = getChildAt(i);
			View child = mAdapter.getView(i, old, this);
			// Example: if the adapter returns a new view for item 2, the old child 2 is removed
			// and the new one inserted at index 2, so child order still equals adapter order.
			if (child != old) {
				if (old != null) {
					removeViewAt(i);
				}
				addView(child, i);
			}
			// Listeners are set on every pass, reused views included, so any view the adapter
			// hands back routes its taps to this gallery.
			child.setOnClickListener(mChildClickListener);
			child.setOnLongClickListener(mChildLongClickListener);
		}
		// Children beyond count are left over from a larger data set. Example: 5 children and a
		// count of 3 removes children 3 and 4.
		if (getChildCount() > count) {
			removeViews(count, getChildCount() - count);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int contentWidth = 0;
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = child.getLayoutParams();
			// The width spec is UNSPECIFIED, so each child takes its natural width; only the
			// height is bounded by the parent's spec minus the vertical padding.
			int childWidthSpec = getChildMeasureSpec(unspecified, 0, lp.width);
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, lp.height);
			child.measure(childWidthSpec, childHeightSpec);
			contentWidth += child.getMeasuredWidth();
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		int width = resolveSize(Math.max(contentWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth()), widthMeasureSpec);
		int height = resolveSize(Math.max(maxHeight + verticalPadding, getSuggestedMinimumHeight()), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * Children sit left to right from the left padding, centred vertically.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Starting at the padding minus mScroll puts each child straight at its scrolled place, so
		// a relayout does not make the strip jump.
		int left = getPaddingLeft() - mScroll;
		int top = getPaddingTop();
		int space = b - t - top - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Example: 100 px of space and a 60 px child gives childTop = top + 20. A child taller
			// than the space gets a negative offset and overhangs both edges.
			int childTop = top + (space - h) / 2;
			child.layout(left, childTop, left + w, childTop + h);
			left += w;
		}
		if (mScrollToSelection) {
			mScrollToSelection = false;
			scrollToChild(getChildAt(mSelectedPosition));
		} else {
			moveStrip(clampScroll(mScroll));
		}
	}

	private void scrollToChild(View child) {
		int x = mScroll;
		if (child != null) {
			// Example: with a left padding of 10 and a child left at -20, x drops by 30, moving
			// the strip right until the child starts at the padding. A child past the right edge
			// instead raises x by its overhang.
			if (child.getLeft() < getPaddingLeft()) {
				x += child.getLeft() - getPaddingLeft();
			} else if (child.getRight() + getPaddingRight() > getWidth()) {
				x += child.getRight() + getPaddingRight() - getWidth();
			}
		}
		moveStrip(clampScroll(x));
	}

	/** Moves every child so that the strip stands scroll pixels left of its resting place. */
	private void moveStrip(int scroll) {
		int dx = mScroll - scroll;
		if (dx != 0) {
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).offsetLeftAndRight(dx);
			}
			mScroll = scroll;
			invalidate();
		}
	}

	private int clampScroll(int x) {
		int right = getPaddingLeft() - mScroll;
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				right = child.getRight();
				break;
			}
		}
		// right + mScroll is where the strip would end at rest. Example: a strip ending at 500 at
		// rest, a right padding of 0 and a width of 300 allows scrolls from 0 to 200.
		int max = Math.max(0, right + mScroll + getPaddingRight() - getWidth());
		return Math.max(0, Math.min(x, max));
	}

	/**
	 * A horizontal move past the touch slop is taken from the children, which cancels their
	 * pending tap or long press, and drags the strip instead.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackDrag(ev);
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackDrag(ev);
		if (mDragging && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// dx is positive when the finger moves left, which scrolls the strip left. mLastX
			// moves by the same whole dx, so the fraction lost in the int cast carries over to the
			// next move.
			int dx = (int) (mLastX - ev.getX());
			moveStrip(clampScroll(mScroll + dx));
			mLastX -= dx;
		}
		// Always returns true, so the gallery receives the rest of any gesture that reached it,
		// including touches on empty space.
		return true;
	}

	/**
	 * A drag starts once a move passes the touch slop from where the finger went down, and ends
	 * when it lifts.
	 */
	private void trackDrag(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getX() - mLastX) > mTouchSlop) {
				mDragging = true;
				// Resetting mLastX here makes the drag start from this point, so the slop distance
				// itself never moves the strip.
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
	}
}
