package org.dmfs.android.view;

import android.widget.ImageView;

/**
 * Lets an adapter put an image on a given view for each page position.
 */
public interface IDrawableTitlePagerAdapter
{
	/**
	 * Get the {@link Drawable} for the given position and set it on the given {@link ImageView} instance
	 * 
	 * @param position
	 * @param pImageView
	 */
	public void setDrawableTitle(int position, ImageView pImageView);
}
