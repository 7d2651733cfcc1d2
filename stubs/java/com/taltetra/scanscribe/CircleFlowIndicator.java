// Stand-in for the view-flow library's CircleFlowIndicator: draws one circle per page of its
// ViewFlow and fills the circle of the page in view, following the scroll.
package com.taltetra.scanscribe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleFlowIndicator extends View implements FlowIndicator {
    private final float radius;
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewFlow viewFlow;
    private float position;

    /**
     * The styled attributes in attrs are ignored here; radius is fixed at 5dp and both paints use
     * orange, whereas the view-flow library reads its radius and active and inactive colours from
     * them.
     */
    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 5 * density;
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(density);
        stroke.setColor(getResources().getColor(R.color.orange));
        fill.setColor(getResources().getColor(R.color.orange));
    }

    public void setViewFlow(ViewFlow view) {
        viewFlow = view;
        requestLayout();
        invalidate();
    }

    public void onScrolled(int h, int v, int oldh, int oldv) {
        if (viewFlow.getWidth() > 0) {
            position = h / (float) viewFlow.getWidth();
            invalidate();
        }
    }

    public void onSwitched(View view, int position) {
        this.position = position;
        invalidate();
    }

    private int count() {
        return viewFlow == null ? 0 : viewFlow.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight() + (int) Math.ceil(Math.max(0, count() * 4 - 2) * radius);
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius + stroke.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /** Circle i is centred 4 radii after circle i - 1. */
    @Override
    protected void onDraw(Canvas canvas) {
        float x = getPaddingLeft() + radius;
        float y = getPaddingTop() + radius + stroke.getStrokeWidth() / 2;
        for (int i = 0; i < count(); i++) {
            canvas.drawCircle(x + i * 4 * radius, y, radius, stroke);
        }
        if (count() > 0) {
            canvas.drawCircle(x + position * 4 * radius, y, radius, fill);
        }
    }
}
