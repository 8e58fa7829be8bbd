package com.allemex.ipietav001a;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * The reader's WebView (layouts fling_view and fling_view_buttons). A horizontal fling moves the
 * reader of IPWebView: to the left the next chapter, to the right the previous one.
 */
public class FlingView extends WebView {

	private final GestureDetector gestureDetector;

	public FlingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only a mostly horizontal fling turns the chapter; a vertical one scrolls the page.
				if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) return false;
				((IPWebView) getContext()).loadNext(e2.getX() < e1.getX());
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}
}
