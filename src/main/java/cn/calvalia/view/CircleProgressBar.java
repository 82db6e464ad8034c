/*
 * Draws a light-grey full ring with a red arc over it whose sweep is progress/60 of a circle;
 * setProgress stores the value and requests a redraw, and onDraw recomputes the bounds from the
 * current size each time.
 */
package cn.calvalia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 温度圆环：背景圆环加与进度成比例的圆弧，最大值60
 */
public class CircleProgressBar extends View {

	private static final int MAX = 60;
	private int progress;
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both paints share a 10 dp stroke so the arc lies exactly over the grey ring.
		float stroke = 10 * context.getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(stroke);
		ringPaint.setColor(Color.LTGRAY);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(stroke);
		arcPaint.setColor(Color.rgb(230, 60, 30));
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = ringPaint.getStrokeWidth() / 2;
		// Insetting by half the stroke keeps the stroked ring inside the view; a stroke centred on
		// the edge would be half clipped.
		oval.set(half, half, getWidth() - half, getHeight() - half);
		// The grey ring is drawn first so the arc covers it; for the arc, progress 30 gives 360f *
		// 30 / 60 = 180 degrees.
		canvas.drawArc(oval, 0, 360, false, ringPaint);
		// 从顶部顺时针画
		canvas.drawArc(oval, -90, 360f * progress / MAX, false, arcPaint);
	}
}
