/*
 * Shows one ProgramDetail as a short list of two or three fixed rows: an image row when the detail
 * has an image URL, then a title row, then a description row. The detail is set with
 * setProgramDetail, and the row count and row types are both worked out from it. getView builds
 * each row from that object, not from a cursor. Each row type has its own inflate method, which
 * stores a holder in the view's tag, and a bind method, which reads that tag back and fills the
 * views.
 */
package mobi.zennotix.persgroep.tvapp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import mobi.zennotix.android.common.utils.StringUtils;
import mobi.zennotix.android.common.views.TextView;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;
import mobi.zennotix.persgroep.tvapp.utils.ITPPicasso;
import mobi.zennotix.persgroep.tvapp.utils.ImageUrlUtil;
import mobi.zennotix.persgroep.tvapp.utils.SkinUtils;
import mobi.zennotix.persgroep.tvapp.view.ScaledImageView;

public class ProgramDetailsCursorAdapter extends AbstractBindCursorAdapter {

    /**
     * Kept from the constructor for inflating, for image loading and for the rating bar's tint.
     */
    private Context context;
    /**
     * The single detail that every row is built from. While it is null, getCount returns 0, so no
     * other method dereferences it.
     */
    private ProgramDetail programDetail;

    private LayoutInflater inflater;

    public static final int VIEWTYPE_IMAGE = 0;
    public static final int VIEWTYPE_TITLE = 1;
    public static final int VIEWTYPE_DESCRIPTION = 2;
    /**
     * Used both as the number of view types and as the row count when an image row is present.
     */
    public static final int VIEWTYPE_MAX_COUNT = 3;

    /**
     * Recommended constructor.
     *
     * @param context The context
     */
    public ProgramDetailsCursorAdapter(Context context) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Never used by this class's own getView, which builds every row itself, so no
        // cursor-based view is made here.
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // not needed
    }

    @Override
    public int getViewTypeCount() {
        return VIEWTYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        // With an image URL there are 3 rows, without one there are 2, and with no detail there
        // are 0.
        return programDetail != null ? !StringUtils.isEmpty(programDetail.getImageUrl()) ? VIEWTYPE_MAX_COUNT : VIEWTYPE_MAX_COUNT - 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Assumes programDetail is non-null, which getCount guarantees because it returns 0 rows
        // while the detail is null. Example with an image URL: rows 0, 1, 2 map to image, title,
        // description. Without one: rows 0 and 1 map to title, description.
        if (!StringUtils.isEmpty(programDetail.getImageUrl())) {
            if (position == 0) {
                return VIEWTYPE_IMAGE;
            } else if (position == 1) {
                return VIEWTYPE_TITLE;
            } else
                return VIEWTYPE_DESCRIPTION;
        } else if (position != 0) {
            return VIEWTYPE_DESCRIPTION;
        } else
            return VIEWTYPE_TITLE;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item objects, because all of their data comes from programDetail.
        return null;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself disabled, so the list treats none of them as clickable or
        // selectable.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row of the chosen type and binds it, whatever convertView
        // holds.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEWTYPE_IMAGE:
                convertView = newImageView(parent);
                bindImageView(convertView);
                break;
            case VIEWTYPE_DESCRIPTION:
                convertView = newDescriptionView(parent);
                bindDescriptionView(convertView);
                break;
            case VIEWTYPE_TITLE:
                convertView = newTitleView(parent);
                bindTitleView(convertView);
                break;
        }
        return convertView;
    }

    private View newImageView(ViewGroup parent) {
        View v = inflater.inflate(R.layout.list_item_programdetail_image, parent, false);
        ImageViewHolder holder = new ImageViewHolder();
        holder.viewContent = v.findViewById(R.id.viewProgramImageContent);
        holder.imageView = (ScaledImageView) v.findViewById(R.id.imageViewProgram);
        // Passes a fixed ratio to the ScaledImageView once, when the row is created.
        holder.imageView.setRatio(0.578125);
        holder.textViewCategory = (TextView) v.findViewById(R.id.textViewProgramCategory);
        holder.textViewTip = (TextView) v.findViewById(R.id.textViewProgramTip);

        v.setTag(holder);
        return v;
    }

    private View newDescriptionView(ViewGroup parent) {
        View v = inflater.inflate(R.layout.list_item_programdetail_description, parent, false);
        DescriptionViewHolder holder = new DescriptionViewHolder();

        holder.textViewDescription = (TextView) v.findViewById(R.id.textViewDescription);
        holder.textViewShortDescription = (TextView) v.findViewById(R.id.textViewShortDescription);

        holder.textViewPresentorsTitle = (TextView) v.findViewById(R.id.textViewPresentorTitle);
        holder.textViewPresentors = (TextView) v.findViewById(R.id.textViewPresentorContent);

        holder.textViewActorsTitle = (TextView) v.findViewById(R.id.textViewActorsTitle);
        holder.textViewActors = (TextView) v.findViewById(R.id.textViewActorsList);

        holder.textViewDirectorTitle = (TextView) v.findViewById(R.id.textViewDirectorTitle);
        holder.textViewDirectorContent = (TextView) v.findViewById(R.id.textViewDirectorContent);

        holder.textViewReviewTitle = (TextView) v.findViewById(R.id.textViewReviewTitle);
        holder.textViewReviewContent = (TextView) v.findViewById(R.id.textViewReviewContent);

        v.setTag(holder);
        return v;
    }

    private View newTitleView(ViewGroup parent) {
        View v = inflater.inflate(R.layout.list_item_programdetail_title, parent, false);
        TitleViewHolder holder = new TitleViewHolder();

        holder.textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
        holder.textViewChannelAndTime = (TextView) v.findViewById(R.id.textViewChannelTime);

        holder.ratingBarProgramDetail = (RatingBar) v.findViewById(R.id.ratingBarProgramDetails);

        holder.textViewProgramTip = (TextView) v.findViewById(R.id.textViewProgramTip);
        holder.textViewProgramCategory = (TextView) v.findViewById(R.id.textViewProgramCategory);

        // The rating bar's progress drawable is passed to SkinUtils.setPrimaryColorFilter here, at
        // inflation, so binding does not repeat the work.
        Drawable progressDrawable = holder.ratingBarProgramDetail.getProgressDrawable();
        SkinUtils.setPrimaryColorFilter(context, progressDrawable);

        v.setTag(holder);
        return v;
    }

    private void bindImageView(View view) {
        ImageViewHolder holder = (ImageViewHolder) view.getTag();

        // Builds the banner URL from the detail's image URL with the BANNER_CROPPED preset and
        // loads it into the scaled image view.
        String imageUrl = ImageUrlUtil.createImageUrl(programDetail.getImageUrl(), ImageUrlUtil.ImagePreset.BANNER_CROPPED);
        ITPPicasso.with(context).load(imageUrl).into(holder.imageView);

        // Visibility is set explicitly on both branches, so a view always matches the current
        // detail's tip flag and label.
        if (!programDetail.isTip()) {
            holder.textViewTip.setVisibility(View.GONE);
        } else {
            holder.textViewTip.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(programDetail.getLabel())) {
            holder.textViewCategory.setVisibility(View.GONE);
        } else {
            holder.textViewCategory.setVisibility(View.VISIBLE);
            holder.textViewCategory.setText(programDetail.getLabel());
        }
    }


    private void bindDescriptionView(View view) {
        DescriptionViewHolder holder = (DescriptionViewHolder) view.getTag();

        // Text is bound for every field first. Each section's heading is then hidden when its
        // matching string is empty, so no heading appears without content.
        bindTextView(holder.textViewDescription, programDetail.getSynopsis());
        bindTextView(holder.textViewShortDescription, programDetail.getDescription());
        bindTextView(holder.textViewPresentors, programDetail.getPresentorListAsString());
        bindTextView(holder.textViewActors, programDetail.getActorListAsString());
        bindTextView(holder.textViewDirectorContent, programDetail.getDirectorListAsString());
        bindTextView(holder.textViewReviewContent, programDetail.getReview());

        // The review heading follows getReview(), the same value bound into the review content
        // just above.
        if (StringUtils.isEmpty(programDetail.getReview())) {
            holder.textViewReviewTitle.setVisibility(View.GONE);
        } else {
            holder.textViewReviewTitle.setVisibility(View.VISIBLE);
        }

        if (StringUtils.isEmpty(programDetail.getPresentorListAsString())) {
            holder.textViewPresentorsTitle.setVisibility(View.GONE);
        } else {
            holder.textViewPresentorsTitle.setVisibility(View.VISIBLE);
        }

        if (StringUtils.isEmpty(programDetail.getActorListAsString())) {
            holder.textViewActorsTitle.setVisibility(View.GONE);
        } else {
            holder.textViewActorsTitle.setVisibility(View.VISIBLE);
        }

        if (StringUtils.isEmpty(programDetail.getDirectorListAsString())) {
            holder.textViewDirectorTitle.setVisibility(View.GONE);
        } else {
            holder.textViewDirectorTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the channel/time line, the title and the rating; the rating bar is shown only for a
     * rating above 0.
     */
    private void bindTitleView(View view) {
        TitleViewHolder holder = (TitleViewHolder) view.getTag();

        bindTextView(holder.textViewChannelAndTime, programDetail.getChannelDateString());
        bindTextView(holder.textViewTitle, programDetail.getTitle());

        if (programDetail.getRating() > 0) {
            holder.ratingBarProgramDetail.setRating(programDetail.getRating());
            holder.ratingBarProgramDetail.setVisibility(View.VISIBLE);
        } else {
            holder.ratingBarProgramDetail.setVisibility(View.GONE);
        }

        // Looked up directly rather than through the holder, and null-checked, since the title
        // layout may not contain this container.
        LinearLayout labelsContainer = (LinearLayout) view.findViewById(R.id.programdetailsLabels);

        // When there is no image, there is no image row to show the tip and category, so the title
        // row shows them instead. When there is an image, the image row already shows them and the
        // labels container here is hidden.
        if (StringUtils.isEmpty(programDetail.getImageUrl())) {
            if (!programDetail.isTip()) {
                holder.textViewProgramTip.setVisibility(View.GONE);
            } else {
                holder.textViewProgramTip.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(programDetail.getLabel())) {
                holder.textViewProgramCategory.setVisibility(View.GONE);
            } else {
                holder.textViewProgramCategory.setVisibility(View.VISIBLE);
                holder.textViewProgramCategory.setText(programDetail.getLabel());
            }
        } else if (labelsContainer != null) {
            labelsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Only stores the reference and does not call notifyDataSetChanged, so the list shows the new
     * detail only after the adapter is refreshed.
     */
    public void setProgramDetail(ProgramDetail inProgramDetail) {
        programDetail = inProgramDetail;
    }


    /**
     * Small holder class for views in list item
     */
    private static class ImageViewHolder {
        /**
         * Filled in newImageView but not read by bindImageView.
         */
        View viewContent;
        ScaledImageView imageView;
        TextView textViewTip;
        TextView textViewCategory;
    }

    /**
     * Small holder class for views in list item
     */
    private static class DescriptionViewHolder {
        TextView textViewShortDescription;
        TextView textViewDescription;

        TextView textViewPresentors;
        TextView textViewPresentorsTitle;

        TextView textViewActors;
        TextView textViewActorsTitle;

        TextView textViewDirectorContent;
        TextView textViewDirectorTitle;

        TextView textViewReviewContent;
        TextView textViewReviewTitle;
    }

    /**
     * Small holder class for views in list item
     */
    private static class TitleViewHolder {
        TextView textViewChannelAndTime;
        TextView textViewTitle;
        RatingBar ratingBarProgramDetail;


        TextView textViewProgramTip;
        TextView textViewProgramCategory;
    }
}
