/*
 * Draws a dial of short radial ticks, full-width white up to progress/max and thin grey beyond,
 * and reports the cycle count and whole progress to a listener on every draw. setProgress animates
 * towards a value on a worker thread, while setProgressSync sets it at once and counts wraps: a
 * drop of more than 50 adds a cycle and a rise of more than 50 removes one, never below 0. With
 * dragging enabled, touches become an angle and then a progress through setProgressSync. onMeasure
 * computes the centre, radius and tick sizes that drawing and touch mapping both use.
 */
package com.example.mytt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class TimeProgressBarView extends View {
	private static final int COUNT = 100;
	
	/**
	 * Spacing in degrees between ticks; starting at 1.6 and stepping while at most 360 draws 99
	 * ticks, the last near 357.96.
	 */
	private static final float ARC_EACH_PROGRESS = 3.6363637f;
	private int ARC_LINE_WIDTH;
	private int ARC_LINE_LENGTH; 
	
	private int width;
	private int height;
	private int centerX;
	private int centerY;
	
	private int circleRadius;
	
	private static final int ARC_FULL_DEGREE = 360;
	
	private Paint progressPaint;
	private float progress;
	private float max;
	
	private Paint textPaint;
	private Paint textBgPaint;
	private Rect textBounds = new Rect();
	
	/**
	 * Last whole value passed to setProgressSync, used only for wrap detection.
	 */
	private int oldProgress = 0;
	
	private boolean isDragging = false;
	private boolean draggingEnabled = false;
	
	private int NowCyclesCount = 0;
	
	/**
	 * Generation counter: each setProgress call bumps it, and an older worker thread stops once
	 * its own number no longer matches; volatile makes the new value visible to those threads.
	 */
	private volatile int animation = 0;
	
	public TimeProgressBarView(Context context) {
		super(context);
		init();
	}

	public TimeProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimeProgressBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);

		textPaint = new Paint();
		textPaint.setColor(0xffffffff);
		textPaint.setAntiAlias(true);
		
		textBgPaint = new Paint();
		textBgPaint.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Reads the size super.onMeasure has just set (getWidth and getHeight are 0 before layout),
		// again whenever it changes.
		if (width != getMeasuredWidth() || height != getMeasuredHeight()) {
			width = getMeasuredWidth();
			height = getMeasuredHeight();

			// For 300 by 200 pixels: radius 100, tick length 16, tick width 2, centre (150, 100).
			circleRadius =  Math.min(width, height) / 2;

			ARC_LINE_LENGTH = circleRadius / 6;
			ARC_LINE_WIDTH = ARC_LINE_LENGTH / 8;

			centerX = width / 2;
			centerY = height / 2;

		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		float startAngle = 0;
		// Progress 25 of max 100 gives 90 degrees; while max is still 0 the ratio is NaN or
		// infinite, so no tick tests as past the sweep and every tick keeps the highlight style.
		float sweepAngle = ARC_FULL_DEGREE * (progress / max);

		float drawDegree = 1.6f;


		// Start and end colours are equal, so this always yields white; it must be reset each draw
		// because the loop leaves the paint grey.
		progressPaint.setColor(Color.parseColor(calColor(1f, "#ffffffff",
				"#ffffffff")));

		progressPaint.setStrokeWidth(ARC_LINE_WIDTH);

		while (drawDegree <= ARC_FULL_DEGREE) {
			// Angle 0 is the bottom of the circle and angles grow clockwise on screen (90 is the
			// left side); each tick runs inward from the rim.
			double angle = (startAngle + drawDegree) / 180 * Math.PI;

			float lineStartX = centerX - circleRadius * (float) Math.sin(angle);
			float lineStartY = centerY + circleRadius * (float) Math.cos(angle);

			float lineStopX = lineStartX + ARC_LINE_LENGTH * (float) Math.sin(angle);
			float lineStopY = lineStartY - ARC_LINE_LENGTH * (float) Math.cos(angle);

			// The paint is not reset inside the loop, so every tick after the first one past the
			// sweep stays grey and half width.
			if (drawDegree > sweepAngle) {
				progressPaint.setColor(Color.parseColor("#88aaaaaa"));
				progressPaint.setStrokeWidth(ARC_LINE_WIDTH >> 1);
			}

			canvas.drawLine(lineStartX, lineStartY, lineStopX, lineStopY, progressPaint);

			drawDegree += ARC_EACH_PROGRESS;
		}
		textBgPaint.setStyle(Paint.Style.FILL);
		textBgPaint.setColor(Color.parseColor("#41668b"));
		textBgPaint.setStyle(Paint.Style.STROKE);
		textBgPaint.setStrokeWidth(2);
		textBgPaint.setColor(Color.parseColor("#aaaaaaaa"));

		textPaint.setTextSize(circleRadius >> 1);
		String str = (int) progress + "";
		float strWidth = textPaint.measureText(str);
		textPaint.getTextBounds("8", 0, 1, textBounds);
		float strHeight = textBounds.height();
		
		textPaint.setTextSize(circleRadius >> 3);
		textPaint.getTextBounds("分", 0, 1, textBounds);
		float strHeight2 = textBounds.height();
		
		textPaint.setTextSize(circleRadius / 6);
		String str2 = "点击优化";
		strWidth = textPaint.measureText(str2);
		
		// Runs on every draw, including each animation frame, so the listener also sees
		// intermediate values, truncated to int.
		if (valueChangeListener != null) {
			valueChangeListener.changeListener(NowCyclesCount, (int)progress);
		}
	}
	
	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	/**
	 * Animates in 100 steps of 20 ms, about 2 s, on a new thread. From 10 to 60, step i sets 10 +
	 * 50*i/100, giving 10.5, 11, up to 60. A later call ends the earlier animation.
	 */
	public void setProgress(final float progress) {
		final int run = ++animation;
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Reads the current value on the worker thread as the animation's start point.
				float oldProgress = TimeProgressBarView.this.progress;
				for (int i = 1; i <= COUNT && run == animation; i++) {
					TimeProgressBarView.this.progress = ((progress - oldProgress) * (1f * i / COUNT)) + oldProgress;
					postInvalidate();
					SystemClock.sleep(20);
				}	
			}
		});
		thread.start();
	}
	//跳过动画的进度
	public void setProgressSync(float progress) {
		int nowProgress = (int)progress;
		Log.e("setProgressSync", "oldProgress= "+oldProgress+"，nowProgress= "+nowProgress);
		//适当做个缓冲
		if(nowProgress-oldProgress < -50){
			NowCyclesCount+=1;
		}else if(nowProgress-oldProgress > 50){
			NowCyclesCount-=1;
			NowCyclesCount = NowCyclesCount<0?0:NowCyclesCount;
		}
		
		if(oldProgress!=nowProgress)
			oldProgress = nowProgress;
		// Compares the untruncated value for clamping but stores the truncated one, and
		// oldProgress above already holds the unclamped whole value.
		if (progress < 0) {
			this.progress = 0;
		} else if (progress > max) {
			this.progress = max;
		} else {
			this.progress = nowProgress;
		
		}

		invalidate();
	}
	
	/**
	 * 计算 两个差值 颜色值
	 */
	public String calColor(float radio, String start, String end) {
		// Reads #AARRGGBB as four hex pairs and interpolates each linearly; ratio 0.5 from
		// #ff000000 to #ff0000ff gives blue 127, written "7f" with the two-digit padding of
		// getHexString.
		int start_a = getIntValue(start, 1, 3);
		int start_r = getIntValue(start, 3, 5);
		int start_g = getIntValue(start, 5, 7);
		int start_b = getIntValue(start, 7, 9);

		int end_a = getIntValue(end, 1, 3);
		int end_r = getIntValue(end, 3, 5);
		int end_g = getIntValue(end, 5, 7);
		int end_b = getIntValue(end, 7, 9);

		return "#" + getHexString((int) (start_a + (end_a - start_a) * radio))
				+ getHexString((int) (start_r + (end_r - start_r) * radio))
				+ getHexString((int) (start_g + (end_g - start_g) * radio))
				+ getHexString((int) (start_b + (end_b - start_b) * radio));
	}

	private int getIntValue(String Value, int start, int end) {
		return Integer.parseInt(Value.substring(start, end), 16);
	}

	private String getHexString(int value) {
		String a = Integer.toHexString(value);
		if (a.length() == 1)
			a = "0" + a;
		return a;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!draggingEnabled) return super.onTouchEvent(event);

		float currentX = event.getX();
		float currentY = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (checkOnArc(currentX, currentY)) {
					// A touch left of the centre maps to 90 degrees, so with max 100 the progress
					// becomes 25.
					float newProgress = calDegreeByPosition(currentX, currentY) / ARC_FULL_DEGREE * max;
					setProgressSync(newProgress);
					isDragging = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isDragging) {
					if (checkOnArc(currentX, currentY)) {
						float newProgress = calDegreeByPosition(currentX, currentY) / ARC_FULL_DEGREE * max;
						setProgressSync(newProgress);
					} else {
						isDragging = false;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Returning true below keeps the view receiving the rest of the gesture while
				// dragging is enabled.
				isDragging = false;
				break;
		}
		return true;
	}

	public void setDraggingEnabled(boolean draggingEnabled) {
		this.draggingEnabled = draggingEnabled;
	}

	private boolean checkOnArc(float currentX, float currentY) {
		float distance = calDistance(currentX, currentY, centerX, centerY);
		float touchDegree = calDegreeByPosition(currentX, currentY);

		return true;
	}

	private float calDistance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}
	
	private float calDegreeByPosition(float currentX, float currentY) {
		// atan of dx/dy is then shifted by quadrant into 0 to 360 from the bottom, clockwise:
		// above-right (+10, -10) gives 45 plus 180 = 225; below-right (+10, +10) gives -45 plus
		// 360 = 315.
		float degree = (float) (Math.atan((1.0f * (centerX - currentX)) / (currentY - centerY)) / Math.PI * 180);
		
		if (currentY < centerY) {
			degree += 180;
		} else if (currentY > centerY && currentX > centerX) {
			degree += 360;
		}
		
		return degree - 0;
	}
	
	public int getNowCyclesCount() {
		return NowCyclesCount;
	}
	
	/**
	 * Lets a caller restore a saved cycle count, which later wraps then adjust.
	 */
	public void setNowCyclesCount(int nowCyclesCount) {
		this.NowCyclesCount = nowCyclesCount;
	}
	
	public void setValueChangeListener(ValueChangeListener valueChangeListener) {
		this.valueChangeListener = valueChangeListener;
	}
	private ValueChangeListener valueChangeListener = null;
	
	// 自定义事件监听器
	public interface ValueChangeListener {
		void changeListener(int cyclesCount,int progress);
	}
}
