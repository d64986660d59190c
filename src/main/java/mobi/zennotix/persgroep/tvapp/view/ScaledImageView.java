/*
 * Forces the view's height to follow the width it is given, when a positive ratio is set.
 * Otherwise it measures like a plain ImageView. setRatio asks for a new layout, so a change takes
 * effect on the next measure.
 */
package mobi.zennotix.persgroep.tvapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width by a fixed ratio (height = width * ratio).
 */
public class ScaledImageView extends ImageView {

    /**
     * Stays 0 until setRatio is called, and 0 or less means normal measuring.
     */
    private double ratio;

    public ScaledImageView(Context context) {
        super(context);
    }

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
        // Without requestLayout, the new ratio would wait until something else triggered a
        // measure.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The width is taken from the spec whatever its mode. For example, width 300 and ratio
            // 0.5625 give 168.75, which the cast cuts to 168.
            setMeasuredDimension(width, (int) (width * ratio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
