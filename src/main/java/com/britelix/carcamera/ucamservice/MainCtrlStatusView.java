/*
 * A FrameLayout exposing the same onBegin, onEnd, onUpdateStatus and onVersion callbacks as
 * FloatCtrlStatusView, but it adds no child views. Every callback and the click handler have empty
 * bodies, so calling them changes nothing.
 */
package com.britelix.carcamera.ucamservice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MainCtrlStatusView extends FrameLayout implements View.OnClickListener{
	
	private UCamCoreService mService;
	
	/**
	 * Only this constructor stores the service; the other constructors leave mService null.
	 */
	public MainCtrlStatusView(UCamCoreService context) {
		this(context, null);
		mService = context;
	}
	
	public MainCtrlStatusView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MainCtrlStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void onBegin() {
		
	}
	
	public void onEnd() {
		
	}
	
	public void onUpdateStatus() {
		
	}
	
	public void onVersion() {
		
	}
}
