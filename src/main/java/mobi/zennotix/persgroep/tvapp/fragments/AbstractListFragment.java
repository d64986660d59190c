package mobi.zennotix.persgroep.tvapp.fragments;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Subclasses must call setListView before setListAdapter. The list view is not found
 * automatically.
 */
public class AbstractListFragment<T extends ListAdapter> extends AbstractFragment {

    private ListView listView;

    public ListView getListView() {
        return listView;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Attach an adapter to the {@link ListView} from the {@link #getListView()} method.
     *
     * @param listAdapter the adapter to attach
     */
    public void setListAdapter(T listAdapter) {
        // Fails fast here instead of at setAdapter.
        if (getListView() == null) {
            throw new IllegalStateException("setListAdapter() requires getListView() to return a ListView instance");
        }
        getListView().setAdapter(listAdapter);
    }

    /**
     * @return The attached {@link ListAdapter}, or null if none was attached.
     */
    @SuppressWarnings("unchecked")
    public T getListAdapter() {
        // Returns null when no list view is set, because the exception is swallowed.
        T listAdapter = null;
        try {
            listAdapter = (T) getListView().getAdapter();
        } catch (Exception e) {
            // Do nothing
        }
        return listAdapter;
    }

}
