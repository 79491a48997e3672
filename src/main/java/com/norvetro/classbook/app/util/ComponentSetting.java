/*
 * Draws a switch: a background bitmap, then a knob bitmap at a horizontal offset that touch events
 * move. When the finger lifts, the knob snaps to one of two offsets and the matching value is
 * written to the device auto-rotation setting through SettingUtil. load() places the knob from a
 * boolean and does not write the setting. Both bitmaps are decoded on the first draw and kept in
 * fields for later draws.
 */
package com.norvetro.classbook.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norvetro.classbook.app.R;

public class ComponentSetting extends View {
    protected static final String TAG = "ComponentSetting";
    /**
     * MIN and MAX are the two resting left offsets of the knob, in view pixels; DRAG_MAX is the
     * upper bound accepted while dragging.
     */
    private final int MAX = 70;
    private final int MIN = 0;
    private final int DRAG_MAX = 71;
    private Bitmap mBitmap_BG = null;
    private Bitmap mBitmap_Switch = null;
    /**
     * Left offset of the knob that onDraw uses; the touch handler and load() change it.
     */
    private int x_coor = 0;

    private Context mContext;

    public ComponentSetting(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;

    }

    public ComponentSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public ComponentSetting(Context context) {
        super(context);
        this.mContext = context;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Decoded only once, on the first draw; later draws reuse the cached bitmap.
        if (mBitmap_BG == null) {
            mBitmap_BG = BitmapFactory.decodeResource(getResources(),
                    R.drawable.bg_switch);
        }

        canvas.drawBitmap(mBitmap_BG, 0, 0, null);
        if (mBitmap_Switch == null) {
            mBitmap_Switch = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ico_switch);
        }

        // Drawn after the background so the knob sits on top of it.
        canvas.drawBitmap(mBitmap_Switch, x_coor, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int x_coor1 = (int) event.getX();
                // On press, an x from 0 to 69 parks the knob at MIN and exactly 70 parks it at
                // MAX. For example, x = 35 gives MIN, and any x outside 0..70 is ignored.
                if (x_coor1 >= MIN && x_coor1 <= MAX) {
                    if (x_coor1 < MAX) {
                        x_coor = MIN;
                    } else if (x_coor1 >= MAX) {
                        x_coor = MAX;
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int x_coor = (int) event.getX();
                // While dragging, the knob follows the finger for x from -1 to 71. A move outside
                // that range leaves the last accepted position in place.
                if (x_coor >= -1 && x_coor <= DRAG_MAX) {
                    this.x_coor = x_coor;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                int x_coor2 = (int) event.getX();
                // On release, x ≤ 70 turns auto-rotation off and x > 70 turns it on. For example,
                // x = 90 gives MAX and true. The setting is written on every release, even when
                // nothing moved.
                if (x_coor2 <= MAX) {
                    this.x_coor = MIN;
                    SettingUtil.setDeviceAutoRotation(mContext, false);
                } else {
                    this.x_coor = MAX;
                    SettingUtil.setDeviceAutoRotation(mContext, true);
                }
                invalidate();
                break;
        }
        // Returning true consumes the press, so this view keeps receiving the MOVE and UP events
        // of the same gesture.
        return true;
    }

    /**
     * Only moves the knob to match an already-known state; the system setting is left untouched.
     */
    public void load(boolean status) {
        if (status) {
            x_coor = MAX;
        } else {
            x_coor = MIN;
        }
        invalidate();
    }

    public void setModelSettingApps(ModelSettingApps mSettingApps) {
    }

}
