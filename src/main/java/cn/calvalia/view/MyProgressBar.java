/*
 * Shows a grey ring and, while spinning is set, a 90-degree orange arc that advances 6 degrees per
 * frame; onDraw itself reposts an invalidate about every 16 ms, so spin() starts the loop and
 * pauseSpinning() ends it at the next frame.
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
 * 运动时旋转的圆弧
 */
public class MyProgressBar extends View {

	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	private boolean spinning;
	/**
	 * Start angle of the arc, kept between frames; pausing leaves it in place, so spinning resumes
	 * from the same spot.
	 */
	private float angle;

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float stroke = 6 * context.getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(stroke);
		ringPaint.setColor(Color.LTGRAY);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(stroke);
		arcPaint.setColor(Color.rgb(255, 120, 0));
	}

	// 开始旋转
	public void spin() {
		spinning = true;
		invalidate();
	}

	// 停止旋转
	public void pauseSpinning() {
		spinning = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = ringPaint.getStrokeWidth() / 2;
		oval.set(half, half, getWidth() - half, getHeight() - half);
		canvas.drawArc(oval, 0, 360, false, ringPaint);
		if (spinning) {
			canvas.drawArc(oval, angle, 90, false, arcPaint);
			// The modulo keeps the angle in 0..354: 354 + 6 = 360 wraps to 0.
			angle = (angle + 6) % 360;
			postInvalidateDelayed(16);
		}
	}
}
