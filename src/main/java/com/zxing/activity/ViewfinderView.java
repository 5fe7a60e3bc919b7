/*
 * Draws the aiming overlay over the camera preview and animates it itself: the square is three
 * quarters of the view's shorter side, and each onDraw moves the laser 8 pixels down the square
 * and asks for its own redraw, so the sweep runs with no calls from outside.
 */
package com.zxing.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import veltefen.winui.R;

/**
 * Drawn over the camera's preview (viewfinder_view): a square frame in the middle to aim the
 * code at, the rest masked, and a laser line that sweeps down the frame.
 */
public class ViewfinderView extends View {
	final Paint paint = new Paint();
	int laser;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// On a 1080 by 1920 view the side is 810, giving a square from (135, 555) to (945, 1365).
		int side = Math.min(getWidth(), getHeight()) * 3 / 4;
		Rect frame = new Rect((getWidth() - side) / 2, (getHeight() - side) / 2, (getWidth() + side) / 2, (getHeight() + side) / 2);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(R.color.viewfinder_mask));
		canvas.drawRect(0, 0, getWidth(), frame.top, paint);
		canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
		paint.setColor(getResources().getColor(R.color.viewfinder_laser));
		// The laser offset wraps at the square's side, and Math.max avoids a modulo by zero while
		// the view has no size yet.
		laser = (laser + 8) % Math.max(side, 1);
		canvas.drawRect(frame.left, frame.top + laser, frame.right, frame.top + laser + 3, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(getResources().getColor(R.color.viewfinder_frame));
		canvas.drawRect(frame, paint);
		// Only the square is redrawn, every 50 ms, because the mask outside it does not change
		// between frames.
		postInvalidateDelayed(50, frame.left, frame.top, frame.right, frame.bottom);
	}
}
