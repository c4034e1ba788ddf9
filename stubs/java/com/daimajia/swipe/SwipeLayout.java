/*
 * Stand-in for AndroidSwipeLayout's com.daimajia.swipe.SwipeLayout (no registry serves the
 * library): a FrameLayout whose last child, the surface, slides sideways by a horizontal drag or
 * by open() to show the views before it (the bottom view, such as a delete button), and back by
 * close(). It slides away from the side where the bottom view stands, by the bottom view's width.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
	/** Told when the surface starts to open. */
	public interface SwipeListener {
		void onOpen(SwipeLayout layout);
	}

	private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
	private final int touchSlop;
	private float downX, downY, downOffset;
	private boolean dragging;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addSwipeListener(SwipeListener listener) {
		listeners.add(listener);
	}

	public void open() {
		for (SwipeListener listener : new ArrayList<SwipeListener>(listeners)) {
			listener.onOpen(this);
		}
		slideTo(openOffset(), true);
	}

	public void close(boolean smooth) {
		slideTo(0, smooth);
	}

	private View surface() {
		return getChildAt(getChildCount() - 1);
	}

	/** Where the surface stands when open: off the bottom view, towards the other side. */
	private float openOffset() {
		if (getChildCount() < 2) {
			return 0;
		}
		View bottom = getChildAt(0);
		boolean bottomOnRight = bottom.getLeft() + bottom.getRight() >= getWidth();
		return bottomOnRight ? -bottom.getWidth() : bottom.getWidth();
	}

	private void slideTo(float offset, boolean smooth) {
		View surface = surface();
		if (surface == null) {
			return;
		}
		surface.animate().cancel();
		if (smooth) {
			surface.animate().translationX(offset).setDuration(200);
		} else {
			surface.setTranslationX(offset);
		}
	}

	/** Follows a gesture and says whether it has become a horizontal drag. */
	private boolean tracksDrag(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				downOffset = surface() == null ? 0 : surface().getTranslationX();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - downX;
				if (!dragging && getChildCount() > 1 && Math.abs(dx) > touchSlop
						&& Math.abs(dx) > Math.abs(ev.getY() - downY)) {
					dragging = true;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				break;
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return tracksDrag(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean wasDragging = dragging;
		if (!tracksDrag(ev)) {
			super.onTouchEvent(ev);
			return true;
		}
		if (!wasDragging) {
			// The drag is no click.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		float open = openOffset();
		float offset = Math.max(Math.min(downOffset + ev.getX() - downX, Math.max(open, 0)), Math.min(open, 0));
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				surface().animate().cancel();
				surface().setTranslationX(offset);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				if (Math.abs(offset) > Math.abs(open) / 2) {
					open();
				} else {
					close(true);
				}
				break;
		}
		return true;
	}
}
