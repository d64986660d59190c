package mobi.zennotix.persgroep.tvapp.view;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.utils.ColorUtil;

/**
 * A custom implementation of a {@link ProgressBar} that has a progress drawable of which the color gradiently disappears from a given percentage.
 * 
 * 
 */
public class FadeOutProgressBar extends ProgressBar {

	/**
	 * Width of the blend band as a fraction of the bar, between the primary and divider colors.
	 */
	private static final float PROGRESS_BAR_FADING_PERCENTAGE = 0.05f;

	private Context mContext;

	public FadeOutProgressBar(Context context) {
		super(context);
		mContext = context;
	}

	public FadeOutProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Colors come from the fourth argument, not from the context passed to super.
	 */
	public FadeOutProgressBar(Context context, AttributeSet attrs, int defStyle, Context mContext) {
		super(context, attrs, defStyle);
		this.mContext = mContext;
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
	}

	/**
	 * Sets a new seperate progress drawable on this ProgressBar that holds the given fade out percentage color information.
	 * 
	 * @param percentage
	 *            - a float indicating the percentage of fade out from the start
	 */
	public void setFadeOutProgressDrawable(final float percentage) {
		ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				int primaryColorId = ColorUtil.colorIdFromResourceColor(mContext, R.color.primary_color);
				int dividerColorId = ColorUtil.colorIdFromResourceColor(mContext, R.color.now_on_tv_progressbar_divider);

				// Stops give solid primary up to percentage, a blend over the next 0.05 and
				// divider after. For example, 0.3 stays solid to 30% and reaches the divider at
				// 35%.
				return new LinearGradient(0, 0, width, height, new int[] { primaryColorId, primaryColorId, dividerColorId,
						dividerColorId }, new float[] { 0, percentage, percentage + PROGRESS_BAR_FADING_PERCENTAGE, 1 }, Shader.TileMode.REPEAT);
			}
		};
		PaintDrawable paintDrawable = new PaintDrawable();
		paintDrawable.setShape(new RectShape());
		paintDrawable.setShaderFactory(shaderFactory);

		// Each call replaces the progress drawable with a new one.
		setProgressDrawable(paintDrawable);
	}
}
