/*
 * Stand-in for the Google Maps MapView, which can't be had here. A plain view: it draws a flat
 * background with each marker's icon (or a dot) and title at its place, and turns taps, long
 * presses and drags into the marker click, map click, map long click and camera listeners of its
 * GoogleMap (a drag tells the camera listener once, when the finger lifts). No tiles, no real
 * map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;

/**
 * A tap is checked against markerAt, which walks the markers from last added to first, so later
 * markers win over overlapping earlier ones; a tap on no marker becomes a map click. The scrolled
 * flag is reset on the finger's lift so that only drags end with panEnded.
 */
public class MapView extends FrameLayout {

    private final GoogleMap map;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean scrolled;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        map = new GoogleMap(this);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null) {
                    map.clickMarker(marker);
                } else {
                    map.clickMap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.longClickMap(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolled = true;
                map.pan(distanceX, distanceY);
                return true;
            }
        });
    }

    /**
     * These lifecycle calls have empty bodies here. The real MapView needs each of them forwarded
     * from the host, but in this stub leaving any of them out changes nothing.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // Like the real map, the callback comes later, on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && scrolled) {
            scrolled = false;
            map.panEnded();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
        for (Marker marker : map.markers) {
            float x = map.screenX(marker.getPosition());
            float y = map.screenY(marker.getPosition());
            Drawable icon = icon(marker);
            if (icon != null) {
                int w = icon.getIntrinsicWidth();
                int h = icon.getIntrinsicHeight();
                icon.setBounds((int) x - w / 2, (int) y - h, (int) x + w / 2, (int) y);
                icon.draw(canvas);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(x, y, 6 * density, paint);
            }
            if (marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(marker.getTitle(), x, y + paint.getTextSize() + 2 * density, paint);
            }
        }
    }

    private Drawable icon(Marker marker) {
        BitmapDescriptor descriptor = marker.getIcon();
        if (descriptor == null) return null;
        if (descriptor.getBitmap() != null) return new BitmapDrawable(getResources(), descriptor.getBitmap());
        try {
            return getContext().getDrawable(descriptor.getResourceId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /** The top-most marker whose icon (or a 24 dp square round its dot) holds the point. */
    private Marker markerAt(float x, float y) {
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            float mx = map.screenX(marker.getPosition());
            float my = map.screenY(marker.getPosition());
            Drawable icon = icon(marker);
            float halfWidth = icon != null ? icon.getIntrinsicWidth() / 2f : 12 * density;
            float top = icon != null ? my - icon.getIntrinsicHeight() : my - 12 * density;
            float bottom = icon != null ? my : my + 12 * density;
            if (x >= mx - halfWidth && x <= mx + halfWidth && y >= top && y <= bottom) return marker;
        }
        return null;
    }
}
