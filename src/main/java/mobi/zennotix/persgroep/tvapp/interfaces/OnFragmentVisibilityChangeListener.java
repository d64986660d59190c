package mobi.zennotix.persgroep.tvapp.interfaces;

/**
 * Interface to respond to changes in fragment's visibility
 */
public interface OnFragmentVisibilityChangeListener {

    /**
     * React to a change in visibility of a fragment
     *
     * @param visibility the new visibility
     */
    void onFragmentVisibilityChange(int visibility);
}
