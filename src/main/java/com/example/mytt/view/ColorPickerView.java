/*
 * Draws a hue wheel and turns touches back into colours. onSizeChanged sets the centre and radius,
 * then builds a sweep gradient over HUES with a white-to-clear radial gradient laid on top. onDraw
 * paints that disc and a ring where the last touch was. onTouchEvent pulls the touch onto the disc
 * and works out its colour with colorAt, which repeats the same blend in arithmetic instead of
 * reading pixels. It then sends the red, green and blue parts to the listener that matches the
 * action.
 */
package com.example.mytt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 色盘：角度为色相，越靠圆心越白；拖动报告colorChanged，松开报告colorStop
 */
public class ColorPickerView extends View {
	/**
	 * Red sits at both ends so the sweep closes without a seam and segment i+1 always exists in
	 * colorAt; seven entries give six segments of 60 degrees each.
	 */
	private static final int[] HUES = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED };
	private Paint mWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mCenterX, mCenterY, mRadius;
	/**
	 * A value of -1 means there has been no touch yet, and onDraw skips the marker while mPointX
	 * is negative.
	 */
	private float mPointX = -1, mPointY = -1;
	private onColorChangedListener changedListener;
	private onColorStopListener stopListener;

	public ColorPickerView(Context context) {
		super(context);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mCenterX = w / 2f;
		mCenterY = h / 2f;
		// The radius is half the shorter side less 4 px, so a 100x60 view gives centre (50,30) and
		// radius 26; when the shorter side is 8 px or less the shader is never set.
		mRadius = Math.min(w, h) / 2f - 4;
		if (mRadius <= 0) {
			return;
		}
		Shader sweep = new SweepGradient(mCenterX, mCenterY, HUES, null);
		// Opaque white at the centre fades to clear white at the radius and is drawn over the
		// sweep, so the centre looks white and the rim shows the pure hue.
		Shader radial = new RadialGradient(mCenterX, mCenterY, mRadius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
		mWheelPaint.setShader(new ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER));
		mPointPaint.setStyle(Paint.Style.STROKE);
		mPointPaint.setStrokeWidth(3);
		mPointPaint.setColor(Color.BLACK);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(mCenterX, mCenterY, mRadius, mWheelPaint);
		if (mPointX >= 0) {
			canvas.drawCircle(mPointX, mPointY, 10, mPointPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - mCenterX;
		float dy = event.getY() - mCenterY;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		// A touch outside the wheel is scaled back along its own ray to the rim, so the hue still
		// follows the finger's angle; with radius 26, an offset of (52,0) becomes (26,0).
		if (dist > mRadius) {
			// 圆外取圆边上的点
			dx = dx * mRadius / dist;
			dy = dy * mRadius / dist;
			dist = mRadius;
		}
		mPointX = mCenterX + dx;
		mPointY = mCenterY + dy;
		// DOWN and MOVE go to colorChanged and UP goes to colorStop; any other action only moves
		// the marker, and returning true keeps the rest of the gesture coming here.
		int color = colorAt(dx, dy, dist);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (changedListener != null) {
				changedListener.colorChanged(Color.red(color), Color.green(color), Color.blue(color));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (stopListener != null) {
				stopListener.colorStop(Color.red(color), Color.green(color), Color.blue(color));
			}
			break;
		}
		invalidate();
		return true;
	}

	// 与绘制相同：色相按角度在HUES间插值，再按到圆心的距离与白色混合
	private int colorAt(float dx, float dy, float dist) {
		// atan2 gives -π..π with y pointing down; dividing by 2π and adding 1 to negatives gives a
		// 0..1 fraction of a turn, clockwise from the positive x axis, as the sweep is drawn.
		float unit = (float) (Math.atan2(dy, dx) / (2 * Math.PI));
		if (unit < 0) {
			unit += 1;
		}
		// p runs from 0 to 6, i picks the HUES pair and f is the share between them; the min keeps
		// p equal to 6 in the last segment. At 90 degrees: unit 0.25, p 1.5, i 1, f 0.5, giving
		// yellow-green (128,255,0).
		float p = unit * (HUES.length - 1);
		int i = Math.min((int) p, HUES.length - 2);
		float f = p - i;
		// t is 0 at the centre and 1 at the rim because touches are clamped; a zero radius gives
		// pure white instead of a division by zero.
		float t = mRadius > 0 ? dist / mRadius : 0;
		int c0 = HUES[i], c1 = HUES[i + 1];
		int r = mix(Color.red(c0), Color.red(c1), f);
		int g = mix(Color.green(c0), Color.green(c1), f);
		int b = mix(Color.blue(c0), Color.blue(c1), f);
		// Each channel moves from white toward the hue by t, so at half the radius the example
		// (128,255,0) becomes (192,255,128).
		return Color.rgb(mix(255, r, t), mix(255, g, t), mix(255, b, t));
	}

	private int mix(int a, int b, float f) {
		// Linear interpolation rounded to the nearest int: f of 0 gives a and f of 1 gives b.
		return Math.round(a + (b - a) * f);
	}

	public void setColorChangedListener(onColorChangedListener listener) {
		changedListener = listener;
	}

	public void setColorStopListener(onColorStopListener listener) {
		stopListener = listener;
	}

	public interface onColorChangedListener {
		void colorChanged(int red, int green, int blue);
	}

	public interface onColorStopListener {
		void colorStop(int red, int green, int blue);
	}
}
