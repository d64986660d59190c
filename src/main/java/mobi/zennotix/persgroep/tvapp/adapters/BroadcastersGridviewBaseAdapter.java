/*
 * Inflates one grid cell per item with a view holder for its logo image and rebinds the image on
 * every getView call. Logos load through ITPPicasso from a URL built with the MEDIUM_BOXED preset,
 * falling back to a bundled drawable when a broadcaster has no image URL.
 */
package mobi.zennotix.persgroep.tvapp.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.android.common.utils.Log;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.models.Broadcaster;
import mobi.zennotix.persgroep.tvapp.utils.ITPPicasso;
import mobi.zennotix.persgroep.tvapp.utils.ImageUrlUtil;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

/**
 * Grid of broadcaster logos whose order the user can change by dragging. getBroadcasters reports
 * the resulting order.
 */
public class BroadcastersGridviewBaseAdapter extends BaseDynamicGridAdapter {
    private static final String LOG_TAG = BroadcastersGridviewBaseAdapter.class.getSimpleName();
    private final LayoutInflater inflater;
    private final Context context;

    public BroadcastersGridviewBaseAdapter(
            Context context, int columnCount) {
        super(context, columnCount);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.v(LOG_TAG, "getView");
        if (convertView == null) {
            // A recycled cell already has its holder tag from newView, so only a missing view
            // needs inflating.
            convertView = newView(parent);
        }

        bindView(convertView, position);

        return convertView;
    }

    private void bindView(View view, int position) {
        Log.v(LOG_TAG, "bindView");
        Object item = getItem(position);
        // Items that are not Broadcaster objects are skipped, leaving the cell showing whatever it
        // was last bound to.
        if (item instanceof Broadcaster) {
            Broadcaster broadcaster = (Broadcaster) getItem(position);

            BroadcasterViewHolder logoHolder = (BroadcasterViewHolder) view.getTag();

            if (!TextUtils.isEmpty(broadcaster.getImageUrl())) {
                String imageUrl = ImageUrlUtil.createImageUrl(broadcaster.getImageUrl(), ImageUrlUtil.ImagePreset.MEDIUM_BOXED);

                // The load targets the holder's logo view, so a recycled cell gets the new
                // broadcaster's image.
                ITPPicasso.with(context).load(imageUrl).into(logoHolder.logo);
            } else {
                // Without a URL a fixed drawable is set, which also replaces a logo left from a
                // previous binding.
                logoHolder.logo.setImageDrawable(view.getContext().getResources().getDrawable(R.drawable.menu_ic_nu_select));
            }
        }
    }

    private View newView(ViewGroup parent) {
        Log.v(LOG_TAG, "newView");
        View view = inflater.inflate(R.layout.grid_item_broadcaster, parent, false);

        BroadcasterViewHolder viewHolder = new BroadcasterViewHolder();
        viewHolder.logo = (ImageView) view.findViewById(R.id.broadcasters_gridview_imageview);
        view.setTag(viewHolder);
        return view;
    }


    public List<Broadcaster> getBroadcasters() {
        Log.v(LOG_TAG, "getBroadcasters()");
        List<Broadcaster> broadcasters = new ArrayList<Broadcaster>();
        // Non-Broadcaster entries are dropped here, so positions count only broadcasters: items
        // [A, x, B] give A position 0 and B position 1.
        for (Object o : super.getItems()) {
            if (o instanceof Broadcaster) {
                broadcasters.add((Broadcaster) o);
            }
        }

        // Every broadcaster gets its index in the grid as custom position, so the stored order is
        // the grid's order. This changes the grid's own broadcaster objects.
        for (int i = 0; i < broadcasters.size(); i++) {
            broadcasters.get(i).setCustomPosition(i);
        }

        return broadcasters;
    }

    private static class BroadcasterViewHolder {
        public ImageView logo;
    }

}
