/*
 * Lists a theme's programs from an in-memory list of ProgramDetail rather than from a cursor.
 * getCount, getItem and getItemId all read that list, and getView inflates or reuses a row, then
 * fills its title, channel-and-day text and image. setProgramDetails swaps the list, and the rows
 * change on the next notifyDataSetChanged. getView is overridden without calling super, so the
 * cursor methods newView and bindView take no part in building rows.
 */
package mobi.zennotix.persgroep.tvapp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.android.common.views.TextView;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;
import mobi.zennotix.persgroep.tvapp.utils.ITPPicasso;
import mobi.zennotix.persgroep.tvapp.utils.ImageUrlUtil;

/**
 * A theme's programs, from the list given with setProgramDetails rather than from a cursor: image,
 * title, and the channel with the day and hour.
 */
public class ThemeProgramsCursorAdapter extends AbstractBindCursorAdapter {

    private final Context context;
    /**
     * Starts as an empty list, so getCount is 0 and nothing is drawn until setProgramDetails is
     * called.
     */
    private List<ProgramDetail> programDetails = new ArrayList<>();

    /**
     * @param themeId the theme whose programs are shown
     */
    public ThemeProgramsCursorAdapter(Context context, String themeId) {
        super(context);
        this.context = context;
    }

    /**
     * Call notifyDataSetChanged afterwards to show them.
     */
    public void setProgramDetails(List<ProgramDetail> programDetails) {
        // The caller's list is kept as the same object, not copied, so later changes to it show on
        // the next redraw; a null list would make getCount throw.
        this.programDetails = programDetails;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    @Override
    public int getCount() {
        return programDetails.size();
    }

    @Override
    public Object getItem(int position) {
        return programDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot in the current list, not a
        // program, and changes when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView is inflated; a recycled row is rebound in place, so every field
        // below must be set each time.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_theme_program, parent, false);
        }
        ProgramDetail programDetail = programDetails.get(position);

        bindTextView((TextView) convertView.findViewById(R.id.theme_program_title), programDetail.getTitle());
        bindTextView((TextView) convertView.findViewById(R.id.theme_program_channel_date), programDetail.getChannelDateThemeString(context));

        ImageView imageView = (ImageView) convertView.findViewById(R.id.theme_program_image);
        // An empty or null URL clears the drawable, so a recycled row does not keep showing the
        // image of the program it showed before.
        if (TextUtils.isEmpty(programDetail.getImageUrl())) {
            imageView.setImageDrawable(null);
        } else {
            ITPPicasso.with(context).load(ImageUrlUtil.createImageUrl(programDetail.getImageUrl(), ImageUrlUtil.ImagePreset.SMALL_CROPPED)).into(imageView);
        }
        return convertView;
    }
}
