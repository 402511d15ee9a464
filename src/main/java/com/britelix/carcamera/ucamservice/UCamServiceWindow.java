/*
 * Manages one system overlay window that holds a GL camera view under a status control view, shown
 * either full screen or as a small floating window. showWindow adds the frame, or re-lays it out,
 * using a single shared LayoutParams; in floating mode it restores the geometry saved in the
 * "_win" store. In floating mode, dragging moves the window and pinching resizes it; both mutate
 * the shared params and save them back. hideWindow stops rendering and removes the frame. Status
 * notifications are forwarded to the current control view only while the window is shown.
 */
package com.britelix.carcamera.ucamservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;

import com.britelix.carcamera.server.ServerActivity;

public class UCamServiceWindow {
    /**
     * These keys in the "_win" store hold the floating geometry; saveWindownPos writes them and
     * showWindow reads them.
     */
    public static final String WIN_POS_X = "pos_x";
    public static final String WIN_POS_Y = "pos_y";
    public static final String WIN_POS_W = "pos_w";
    public static final String WIN_POS_H = "pos_h";

    private UCamCoreService mService;
    private WindowManager mWindowManager;
    /**
     * One params object is reused for every addView and updateViewLayout call, and the drag and
     * scale handlers change it in place, so it always holds the last geometry applied.
     */
    private LayoutParams mWindowParams;
    private WindowFrame mWindowFrame;

    // 窗口属性
    private boolean mbShowWindow;
    /**
     * Set to true while the current layout is the floating mini window; together with mbShowWindow
     * it decides whether showWindow has anything to do.
     */
    private boolean mbFloatWindow;

    // 单击相关
    private long mClickTime = 0;


    //----------------------------------------------------------------------
    // 构造函数
    //----------------------------------------------------------------------
    UCamServiceWindow(UCamCoreService service) {
        mService = service;
        mWindowManager = (WindowManager) mService.getSystemService(Context.WINDOW_SERVICE);
        // Not focusable, so key input stays with other windows; not touch-modal, so touches
        // outside the window reach the windows behind it; the layout flags let the window be
        // placed anywhere on the screen.
        mWindowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_SYSTEM_ALERT,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSLUCENT);
        // TOP|LEFT gravity makes x and y offsets from the screen's top-left corner, which the drag
        // clamping and the saved positions depend on.
        mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
        mWindowParams.alpha = 1.0f;

        // The frame is built once and reused across every show/hide cycle.
        mWindowFrame = new WindowFrame(mService);
    }

    //----------------------------------------------------------------------
    // 显示窗口
    //----------------------------------------------------------------------
    public void showWindow(boolean miniWin) {
        // Returns early only when the window is already visible in the requested mode; a mode
        // change while visible falls through to updateViewLayout below.
        if (mbShowWindow && mbFloatWindow == miniWin)
            return;
        try {
            mWindowFrame.updateCtrlView(miniWin);
            mbFloatWindow = miniWin;

            DisplayMetrics metric = mService.getResources().getDisplayMetrics();

            // 全屏模式
            if (miniWin == false) {
                // Both branches replace the TYPE_SYSTEM_ALERT set in the constructor with
                // TYPE_SYSTEM_ERROR.
                mWindowParams.type = LayoutParams.TYPE_SYSTEM_ERROR;
                mWindowParams.x = 0;
                mWindowParams.y = 0;
                mWindowParams.width = metric.widthPixels;
                mWindowParams.height = metric.heightPixels;
            } else {
                // Without saved values the window is a quarter of the screen, centred
                // horizontally, 48dp from the top; on a 1280x720 screen at density 1.5 that is
                // 320x180 at x=480, y=72.
                SharedPreferences wp = mService.getSharedPreferences(mService.getPackageName() + "_win", 0);
                mWindowParams.type = LayoutParams.TYPE_SYSTEM_ERROR;
                mWindowParams.width = wp.getInt(WIN_POS_W, metric.widthPixels / 4);
                mWindowParams.height = wp.getInt(WIN_POS_H, metric.heightPixels / 4);
                mWindowParams.x = wp.getInt(WIN_POS_X, (metric.widthPixels - mWindowParams.width) / 2);
                mWindowParams.y = wp.getInt(WIN_POS_Y, (int) (48 * metric.density));
            }
            // A window that is already added is only re-laid out. On first show it is added,
            // rendering starts, and only then is it marked shown, so a failing addView leaves
            // mbShowWindow false.
            if (mbShowWindow) {
                mWindowManager.updateViewLayout(mWindowFrame, mWindowParams);
            } else {
                mWindowManager.addView(mWindowFrame, mWindowParams);
                mWindowFrame.onResume();
                mbShowWindow = true;
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so the caller is not told; mbFloatWindow has
            // already been set at this point.
            e.printStackTrace();
        }
    }

    public void hideWindow() {
        if (mbShowWindow == false) return;

        try {
            // Rendering is stopped before removal, and removeViewImmediate detaches the view
            // synchronously.
            mWindowFrame.onPause();
            mWindowManager.removeViewImmediate(mWindowFrame);
            mbShowWindow = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isShowWindow() {
        return mbShowWindow;
    }

    //----------------------------------------------------------------------
    // 通知更新状态
    //----------------------------------------------------------------------
    public void onBegin() {
        // Notifications are dropped while hidden; WindowFrame.onResume refreshes the status the
        // next time the window is added.
        if (mbShowWindow == false) return;
        mWindowFrame.onBegin();
    }

    public void onUpdateStatus() {
        if (mbShowWindow == false) return;
        mWindowFrame.onUpdateStatus();
    }

    public void onEnd() {
        if (mbShowWindow == false) return;
        mWindowFrame.onEnd();
    }

    public void onVersion() {
        if (mbShowWindow == false) return;
        mWindowFrame.onVersion();
    }

    // 设置窗口属性
    private boolean mbScaleWindow = false;

    /**
     * Stores all four geometry values. It is called only from the floating-mode drag and scale
     * handlers, so full-screen geometry is not saved.
     */
    void saveWindownPos(LayoutParams param) {
        SharedPreferences wp = mService.getSharedPreferences(mService.getPackageName() + "_win",
                Context.MODE_PRIVATE);
        Editor ed = wp.edit();
        ed.putInt(WIN_POS_X, param.x);
        ed.putInt(WIN_POS_Y, param.y);
        ed.putInt(WIN_POS_W, param.width);
        ed.putInt(WIN_POS_H, param.height);
        // commit blocks, and the drag handler calls this on every move event that changes the
        // position.
        ed.commit();
    }

    // 主窗口类
    class WindowFrame extends FrameLayout {
        /**
         * The pinch detector is fed touch events only while the floating control view is active.
         */
        private ScaleGestureDetector mScaleDetector;
        private UCamGLView mCamGLView;

        // 小窗口
        private boolean mbFolatCtrl;
        /**
         * Holds a FloatCtrlStatusView when mbFolatCtrl is true and a MainCtrlStatusView otherwise;
         * the forwarding methods below cast according to that flag.
         */
        private View mCtrlView;

        public WindowFrame(Context context) {
            super(context);
            mScaleDetector = new ScaleGestureDetector(context, new WindowFrameScaleListener());
            mCamGLView = new UCamGLView(context);

            // The GL view is added first, so the control view added later draws on top of it.
            addView(mCamGLView, -1, new FrameLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // In floating mode the scale detector sees each event before normal handling, which is
            // what dispatches the click listener.
            if (mbFolatCtrl) {
                mScaleDetector.onTouchEvent(event);
            }
            return super.onTouchEvent(event);
        }

        protected void onPause() {
            mCamGLView.stopRender();
        }

        protected void onResume() {
            mCamGLView.startRender();
            // The status is refreshed because updates were dropped while the window was hidden.
            onUpdateStatus();
        }

        public void updateCtrlView(boolean folat) {
            // Does nothing when a control view for the requested mode already exists; the first
            // call always builds one.
            if (mCtrlView != null && mbFolatCtrl == folat) {
                return;
            }

            if (mCtrlView != null) {
                removeView(mCtrlView);
                mCtrlView = null;
            }

            mbFolatCtrl = folat;
            if (mbFolatCtrl) {
                mCtrlView = new FloatCtrlStatusView(mService);
                // In floating mode a double click opens the activity and dragging moves the
                // window; full-screen mode clears both listeners.
                this.setOnClickListener(mDoubleClickListener);
                this.setOnTouchListener(mMoveTouchListener);
            } else {
                mCtrlView = new MainCtrlStatusView(mService);
                this.setOnClickListener(null);
                this.setOnTouchListener(null);
            }
            addView(mCtrlView, -1, new FrameLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        }

        /**
         * The cast relies on updateCtrlView having run; showWindow calls it before the window is
         * marked shown, and these methods are reached only while the window is shown.
         */
        public void onBegin() {
            if (mbFolatCtrl) {
                ((FloatCtrlStatusView) mCtrlView).onBegin();
            } else {
                ((MainCtrlStatusView) mCtrlView).onBegin();
            }
        }

        public void onUpdateStatus() {
            if (mbFolatCtrl) {
                ((FloatCtrlStatusView) mCtrlView).onUpdateStatus();
            } else {
                ((MainCtrlStatusView) mCtrlView).onUpdateStatus();
            }
        }

        public void onEnd() {
            if (mbFolatCtrl) {
                ((FloatCtrlStatusView) mCtrlView).onEnd();
            } else {
                ((MainCtrlStatusView) mCtrlView).onEnd();
            }
        }

        public void onVersion() {
            if (mbFolatCtrl) {
                ((FloatCtrlStatusView) mCtrlView).onVersion();
            } else {
                ((MainCtrlStatusView) mCtrlView).onVersion();
            }
        }
    }

    // 窗口双击事件
    private OnClickListener mDoubleClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Two clicks within 500 ms open ServerActivity, e.g. clicks at t=1000 and t=1300 give
            // 300 < 500. mClickTime is then reset to 0, so a third click starts a new pair.
            if ((System.currentTimeMillis() - mClickTime) < 500) {
                Intent it = new Intent();
                it.setClass(mService, ServerActivity.class);
                // NEW_TASK is needed because the activity is started from a service context, not
                // from an activity.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                mService.startActivity(it);
                mClickTime = 0;
            } else {
                mClickTime = System.currentTimeMillis();
            }
        }
    };

    // 窗口移动事件
    private int mDownMotionX = 0;
    /**
     * These hold the finger's offset inside the window at ACTION_DOWN.
     */
    private int mDownMotionY = 0;
    private OnTouchListener mMoveTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // getX/getY are relative to the view, so the window's corner becomes raw
                    // position minus grab offset; grabbing at 40,30 and moving the finger to raw
                    // 500,400 puts the window at 460,370.
                    mDownMotionX = (int) event.getX();
                    mDownMotionY = (int) event.getY();
                    mbScaleWindow = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    int nx = rawX - mDownMotionX;
                    int ny = rawY - mDownMotionY;
                    if (nx == 0 && ny == 0) {
                        break;
                    }

                    // 边界限制
                    DisplayMetrics metric = new DisplayMetrics();
                    mWindowManager.getDefaultDisplay().getMetrics(metric);
                    // The window is clamped to the range 0 to the screen size minus the window
                    // size, so it stays fully on screen.
                    if (nx < 0) nx = 0;
                    else if (nx > metric.widthPixels - mWindowParams.width) {
                        nx = metric.widthPixels - mWindowParams.width;
                    }
                    if (ny < 0) ny = 0;
                    else if (ny > metric.heightPixels - mWindowParams.height) {
                        ny = metric.heightPixels - mWindowParams.height;
                    }

                    // Moves are ignored while a pinch is resizing the window.
                    if (mbScaleWindow == false) {
                        mWindowParams.x = nx;
                        mWindowParams.y = ny;
                        mWindowManager.updateViewLayout(mWindowFrame, mWindowParams);
                        saveWindownPos(mWindowParams);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mbScaleWindow = false;
                    break;
            }

            // Returning false lets the event continue to onTouchEvent, so the scale detector and
            // the click handling still receive it.
            return false;
        }
    };

    private class WindowFrameScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Marks a pinch as active so the drag listener stops moving the window.
            mbScaleWindow = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            DisplayMetrics metric = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(metric);

            // 计算窗口尺寸
            mWindowParams.width *= detector.getScaleFactor();
            mWindowParams.height *= detector.getScaleFactor();
            // The size is held between a fifth of the screen and the full screen (256 to 1280 on a
            // 1280-wide screen). Hitting the maximum also moves x, or y below, to 0.
            if (mWindowParams.width < metric.widthPixels / 5) {
                mWindowParams.width = metric.widthPixels / 5;
            } else if (mWindowParams.width > metric.widthPixels) {
                mWindowParams.width = metric.widthPixels;
                mWindowParams.x = 0;
            }
            if (mWindowParams.height < metric.heightPixels / 5) {
                mWindowParams.height = metric.heightPixels / 5;
            } else if (mWindowParams.height > metric.heightPixels) {
                mWindowParams.height = metric.heightPixels;
                mWindowParams.y = 0;
            }

            mWindowManager.updateViewLayout(mWindowFrame, mWindowParams);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            DisplayMetrics metric = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(metric);

            // The resize keeps the top-left corner fixed, which can push the window past the right
            // or bottom edge, so the position is clamped again here.
            int x = mWindowParams.x;
            int y = mWindowParams.y;

            // 边界限制
            if (x < 0) x = 0;
            else if (x > metric.widthPixels - mWindowParams.width) {
                x = metric.widthPixels - mWindowParams.width;
            }
            if (y < 0) y = 0;
            else if (y > metric.heightPixels - mWindowParams.height) {
                y = metric.heightPixels - mWindowParams.height;
            }
            mWindowParams.x = x;
            mWindowParams.y = y;
            mWindowManager.updateViewLayout(mWindowFrame, mWindowParams);

            // The final geometry is saved so the next showWindow(true) restores it.
            saveWindownPos(mWindowParams);
        }
    }
}
