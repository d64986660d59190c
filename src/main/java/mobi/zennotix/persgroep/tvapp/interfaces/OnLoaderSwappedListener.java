package mobi.zennotix.persgroep.tvapp.interfaces;

/**
 * Implemented by classes that need notice when a loader has been swapped.
 */
public interface OnLoaderSwappedListener {
	/**
	 * Call this method to notify the implementing classes.
	 */
	void onLoaderSwapped();
}
