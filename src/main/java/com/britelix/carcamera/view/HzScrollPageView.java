/*
 * Switches pages by visibility alone, with no scrolling: mCurPage records the shown child, and the
 * snap methods move it by one within the child range.
 */
package com.britelix.carcamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows one of its child views (pages) at a time, starting with the first.
 */
public class HzScrollPageView extends FrameLayout {
	private int mCurPage = 0;

	public HzScrollPageView(Context context) {
		super(context);
	}

	public HzScrollPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HzScrollPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Runs after the children are inflated, so all but page 0 are hidden from the start.
		showPage(mCurPage);
	}

	public void snapToPrevPage() {
		if (mCurPage > 0) {
			showPage(mCurPage - 1);
		}
	}

	public void snapToNextPage() {
		// With no children the bound is -1, so nothing happens.
		if (mCurPage < getChildCount() - 1) {
			showPage(mCurPage + 1);
		}
	}

	private void showPage(int page) {
		mCurPage = page;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(i == page ? View.VISIBLE : View.GONE);
		}
	}
}
