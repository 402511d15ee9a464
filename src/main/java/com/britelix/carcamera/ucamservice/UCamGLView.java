package com.britelix.carcamera.ucamservice;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Live view of the camera: the camera library draws its frames into this view's GL surface.
 */
public class UCamGLView extends GLSurfaceView {

	public UCamGLView(Context context) {
		super(context);
		init();
	}

	public UCamGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setEGLContextClientVersion(2);
		setRenderer(mRenderer);
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	public void startRender() {
		onResume();
	}

	public void stopRender() {
		onPause();
	}

	private final GLSurfaceView.Renderer mRenderer = new GLSurfaceView.Renderer() {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// A new GL context: drop what the library kept of the previous surface.
			UCamDevice.get().restSurface();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			UCamDevice.get().onSurfaceChanged(width, height, this);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			UCamDevice.get().onDrawFrame(this);
		}
	};
}
