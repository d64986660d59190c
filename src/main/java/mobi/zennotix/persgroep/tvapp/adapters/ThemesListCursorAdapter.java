/*
 * Shows each row of a themes cursor as one list item. newView inflates the row layout, and
 * bindView builds a Theme from the cursor's current row to fill the name, the count text and the
 * image. getTheme reads the Theme at a list position through the cursor that CursorAdapter
 * positions.
 */
package mobi.zennotix.persgroep.tvapp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.models.Theme;
import mobi.zennotix.persgroep.tvapp.utils.ITPPicasso;
import mobi.zennotix.persgroep.tvapp.utils.ImageUrlUtil;

/**
 * Themes list: image, name and number of programs of each stored theme.
 */
public class ThemesListCursorAdapter extends CursorAdapter {

    public ThemesListCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    public Theme getTheme(int position) {
        // CursorAdapter.getItem moves the cursor to the position and returns it, or returns null
        // when no cursor is set, which is why null is checked.
        Cursor cursor = (Cursor) getItem(position);
        return cursor != null ? new Theme(cursor) : null;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_theme, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The adapter has already moved the cursor to this row, so the Theme reads the row being
        // bound.
        Theme theme = new Theme(cursor);

        ((TextView) view.findViewById(R.id.theme_name)).setText(theme.getName());
        ((TextView) view.findViewById(R.id.theme_count)).setText(context.getString(R.string.theme_count, theme.getCount()));

        ImageView imageView = (ImageView) view.findViewById(R.id.theme_image);
        if (TextUtils.isEmpty(theme.getImageUrl())) {
            // Clearing the image on an empty URL keeps a reused row from showing another theme's
            // picture.
            imageView.setImageDrawable(null);
        } else {
            ITPPicasso.with(context).load(ImageUrlUtil.createImageUrl(theme.getImageUrl(), ImageUrlUtil.ImagePreset.SMALL_CROPPED)).into(imageView);
        }
    }
}
