// Stand-in for the Wearable UI library's CircledImageView: an ImageView that paints a circle of
// its colour and radius behind the image.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircledImageView extends ImageView {
    private static final float MAX_SHADOW_DP = 4f;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float circleRadius;

    public CircledImageView(Context context) {
        this(context, null);
    }

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
        invalidate();
    }

    /** 0 hides the shadow, 1 shows it in full. */
    public void setShadowVisibility(float shadowVisibility) {
        setElevation(shadowVisibility * MAX_SHADOW_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (circleRadius > 0) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, circleRadius, circlePaint);
        }
        super.onDraw(canvas);
    }
}
