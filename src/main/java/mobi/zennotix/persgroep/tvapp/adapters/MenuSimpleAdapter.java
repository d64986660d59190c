package mobi.zennotix.persgroep.tvapp.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import mobi.zennotix.android.common.views.TextView;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.models.MenuWrapper;
import mobi.zennotix.persgroep.tvapp.utils.SkinUtils;

/**
 * Adapter for the menu list. Each row shows a title, an icon, a date and a divider, and the
 * divider is hidden on the last row.
 */
public class MenuSimpleAdapter extends BaseAdapter {

    /*
        Private variables
     */
    // Data
    private List<MenuWrapper> menuItems;
    private Context context;
    /**
     * List size taken in the constructor. Only the last-row divider check reads it, and nothing
     * updates it afterwards.
     */
    private int totalItems;

    /**
     * Constructor
     *
     * @param context   Context
     * @param menuItems List of items to be shown
     */
    public MenuSimpleAdapter(Context context, List<MenuWrapper> menuItems) {
        // menuItems must not be null here, because size() is called on it before it is stored.
        this.totalItems = menuItems.size();

        this.menuItems = menuItems;
        this.context = context;
    }

    /*
        Overriden methods from BaseAdapter
     */

    @Override
    public int getCount() {
        return (menuItems == null) ? 0 : menuItems.size();
    }


    /**
     * Method to get the item at a position
     *
     * @param position integer that specifies the position of the item, starting from 0
     * @return the {@link MenuWrapper} for the list item, or {@code null} when there are no items
     */
    @Override
    public Object getItem(int position) {
        return menuItems == null ? null : menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so an item's id changes when it moves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its MenuViewHolder tag from newView, so only rows without
        // one are inflated.
        if (convertView == null) {
            convertView = newView(parent);
        }
        bindView(convertView, position);
        return convertView;
    }

    /**
     * Method to get/inflate a list item
     *
     * @param parent parent {@link ViewGroup} where the list item should be added to
     * @return view layout of created list item
     */
    public View newView(ViewGroup parent) {
        final View view = LayoutInflater.from(context).inflate(R.layout.list_item_menu, parent, false);

        MenuViewHolder holder = new MenuViewHolder();

        holder.textViewTitle = (TextView) view.findViewById(R.id.menu_item_title);
        holder.imageViewIcon = (ImageView) view.findViewById(R.id.menu_item_icon);
        holder.separator = view.findViewById(R.id.menu_item_divider);
        holder.textViewDate = (TextView) view.findViewById(R.id.menu_item_date);


        // bindView reads the holder back from this tag, so every view passed to it must have been
        // created by newView.
        view.setTag(holder);
        return view;
    }

    /**
     * Binds the data of the item at the given position to the list item
     *
     * @param convertView inflated {@link View}
     * @param position    position of list item
     */
    public void bindView(View convertView, int position) {
        MenuViewHolder holder = (MenuViewHolder) convertView.getTag();

        final MenuWrapper menuWrapper = (MenuWrapper) getItem(position);

        final boolean isSecondaryColorDark = SkinUtils.isSecondaryColorDark(convertView.getContext());

        final int textViewTitleTextColorClicked = convertView.getContext().getResources().getColor(R.color.primary_color);

        // ColorStateList uses the first entry whose states match, so the wildcard must stay last
        // as the default. A focused, pressed or activated title uses primary_color. An idle title
        // is white on a dark secondary color and black otherwise.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused}, // focused
                new int[]{android.R.attr.state_pressed}, // pressed
                new int[]{android.R.attr.state_activated}, // activated
                StateSet.WILD_CARD
        };
        int[] colors = new int[]{
                textViewTitleTextColorClicked,
                textViewTitleTextColorClicked,
                textViewTitleTextColorClicked,
                isSecondaryColorDark ? Color.WHITE : Color.BLACK
        };

        ColorStateList titleColorStateList = new ColorStateList(states, colors);

        holder.textViewTitle.setTextColor(titleColorStateList);


        holder.textViewTitle.setText(menuWrapper.title);
        holder.imageViewIcon.setImageDrawable(menuWrapper.icon);

        // Same state order as the title list. Each entry must stay aligned by index with
        // colorsDate.
        int[][] statesDate = new int[][]{
                new int[]{android.R.attr.state_focused}, // focused
                new int[]{android.R.attr.state_pressed}, // pressed
                new int[]{android.R.attr.state_activated}, // activated
                StateSet.WILD_CARD
        };
        int[] colorsDate = new int[]{
                SkinUtils.isPrimaryColorDark(convertView.getContext()) ? Color.WHITE : Color.BLACK,
                SkinUtils.isPrimaryColorDark(convertView.getContext()) ? Color.WHITE : Color.BLACK,
                SkinUtils.isPrimaryColorDark(convertView.getContext()) ? Color.WHITE : Color.BLACK,
                isSecondaryColorDark ? Color.WHITE : Color.BLACK
        };

        ColorStateList dateColorStateList = new ColorStateList(statesDate, colorsDate);

        holder.textViewDate.setTextColor(dateColorStateList);

        holder.textViewDate.setText(menuWrapper.date);
        // Last child has no divider
        if (position == this.totalItems - 1) {
            // INVISIBLE keeps the divider's space in the layout. Both branches set visibility
            // because a recycled row may carry the other state.
            holder.separator.setVisibility(View.INVISIBLE);
        } else {
            holder.separator.setVisibility(View.VISIBLE);
        }


    }

    /*
        Helper classes
     */

    /**
     * Small holder class for views in list item
     */
    private static class MenuViewHolder {
        private TextView textViewTitle;
        private TextView textViewDate;
        private ImageView imageViewIcon;
        private View separator;
    }

}
