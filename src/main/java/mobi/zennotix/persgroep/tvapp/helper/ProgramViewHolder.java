/*
 * Caches the child views of one program list row and fills them from a ProgramDetail. bindWithView
 * must run on the inflated row before bindWithProgram or configureProgressBar, because both read
 * the cached fields. Most views are null-checked, but progressBar is always used, the root and
 * left block are used whenever a listener is passed, and loadRoundedImage uses the rounded image
 * view directly. setBroadcasterImageUrl and setHideSeparator only take effect on the next
 * bindWithProgram, which reads them. Images load through ITPPicasso with URLs built by
 * ImageUrlUtil, and program images get the shared rounded-corner transformation.
 */
package mobi.zennotix.persgroep.tvapp.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.makeramen.RoundedTransformationBuilder;
import com.squareup.picasso.Transformation;

import java.util.Date;

import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;
import mobi.zennotix.persgroep.tvapp.utils.ITPPicasso;
import mobi.zennotix.persgroep.tvapp.utils.ImageUrlUtil;
import mobi.zennotix.persgroep.tvapp.view.FadeOutProgressBar;

/**
 * View holder for a program for performance reasons
 *
 */
public class ProgramViewHolder
{
    public static final int IMAGE_RADIUS_DP = 10;
    /**
     * A single transformation is shared by every holder and rounds corners by IMAGE_RADIUS_DP,
     * which is 10dp.
     */
    private static final Transformation transformation = new RoundedTransformationBuilder()
            .cornerRadiusDp(IMAGE_RADIUS_DP)
            .build();

    private RelativeLayout listItemRootView;
    private View leftBlockView;
    private TextView startTimeTextView;
    private ImageView programImageView;
    private ImageView broadcasterImageView;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private FadeOutProgressBar progressBar;
    private TextView endTimeTextView;
    private TextView tipTextView;
    private TextView nowOnTvTextView;
    private ImageView alertIconImageView;
    private View cellSeparator;
    /**
     * When true, the separator is hidden for every program bound; when false, it is hidden only
     * for the program now playing.
     */
    private boolean hideSeparator;


    private RoundedImageView programRoundedImageView;
    /**
     * While this is null, no broadcaster logo is loaded; once set, it is reused on every later
     * bind.
     */
    private String broadcasterImageUrl = null;
    private int position;
    private int broadcasterPosition;

    public ProgramViewHolder()
    {
    }

    public void setHideSeparator(boolean hideSeparator)
    {
        this.hideSeparator = hideSeparator;
    }

    /**
     * Each child is looked up by id; a view the layout lacks stays null, and the null-checked
     * steps then skip it.
     */
    public void bindWithView(View view)
    {
        listItemRootView = (RelativeLayout) view.findViewById(R.id.program_root_view);
        leftBlockView = view.findViewById(R.id.program_left_block);
        progressBar = (FadeOutProgressBar) view.findViewById(R.id.program_progress);
        programImageView = (ImageView) view.findViewById(R.id.program_image);
        programRoundedImageView = (RoundedImageView) view.findViewById(R.id.program_rounded_image);
        broadcasterImageView = (ImageView) view.findViewById(R.id.program_broadcast_logo);
        titleTextView = (TextView) view.findViewById(R.id.program_title);
        subtitleTextView = (TextView) view.findViewById(R.id.program_subtitle);
        tipTextView = (TextView) view.findViewById(R.id.program_tip);
        startTimeTextView = (TextView) view.findViewById(R.id.program_start_time);
        endTimeTextView = (TextView) view.findViewById(R.id.program_end_time);
        nowOnTvTextView = (TextView) view.findViewById(R.id.program_label_now_on_tv);
        cellSeparator = view.findViewById(R.id.program_item_separator);
        alertIconImageView = (ImageView) view.findViewById(R.id.program_imageview_alert);
    }

    public void bindWithProgram(Context context, ProgramDetail program, View.OnClickListener listenerLeftArrow)
    {
        boolean isNowPlaying = program.isNowPlaying();
        // A null listener attaches nothing, so a listener from an earlier bind of a reused row
        // stays in place.
        if(listenerLeftArrow != null)
        {
            listItemRootView.setOnClickListener(listenerLeftArrow);
            leftBlockView.setOnClickListener(listenerLeftArrow);
        }

        // An empty or null title shows the no_program_playing text instead.
        setText(titleTextView, TextUtils.isEmpty(program.getTitle()) ? context.getResources().getString(R.string.no_program_playing) : program.getTitle());
        setText(subtitleTextView, program.getShortDescription());
        setText(startTimeTextView, program.getStartTimeHourString());
        setText(endTimeTextView, program.getEndTimeHourString());
        setText(tipTextView, context.getResources().getString(R.string.program_tip));

        if(broadcasterImageUrl != null && broadcasterImageView != null)
        {
            ITPPicasso.with(context)
                      .load(ImageUrlUtil.createImageUrl(broadcasterImageUrl, ImageUrlUtil.ImagePreset.MEDIUM_BOXED))
                      .into(broadcasterImageView);
        }

        configureProgressBar(isNowPlaying, program);

        if(titleTextView != null)
        {
            // Programs that are not broadcast get the not-found colour, and broadcast ones get the
            // found colour.
            titleTextView.setTextColor(context.getResources().getColor(
                    (!program.isBroadcast() ? R.color.program_item_program_not_found : R.color.program_item_program_found)));
        }

        if(listItemRootView != null)
        {
            // Rows for programs that are not broadcast are disabled.
            listItemRootView.setEnabled(program.isBroadcast());
        }

        if(programRoundedImageView != null)
        {
            if(!TextUtils.isEmpty(program.getImageUrl()))
            {
                programRoundedImageView.setVisibility(View.VISIBLE);
                loadRoundedImage(context, program.getImageUrl());
            }
            else
            {
                programRoundedImageView.setVisibility(View.GONE);
            }
        }

        if(cellSeparator != null)
        {
            // The row now playing never shows a separator, whatever hideSeparator says.
            cellSeparator.setVisibility((program.isNowPlaying() || hideSeparator) ? View.GONE : View.VISIBLE);
        }

        // Specific injections from child class for ProgramDetail
        if(program instanceof ProgramDetail)
        {
            // The parameter is already declared as ProgramDetail and was dereferenced above, so
            // this branch runs on every call.
            bindWithProgramDetail(program);
        }

    }

    protected void bindWithProgramDetail(ProgramDetail programDetail)
    {
        if(tipTextView != null)
        {
            tipTextView.setVisibility(programDetail.isTip() ? View.VISIBLE : View.GONE);
        }

        if(nowOnTvTextView != null)
        {
            // INVISIBLE keeps the label's space in the layout, so the row does not shift between
            // playing and not playing.
            nowOnTvTextView.setVisibility(programDetail.isNowPlaying() ? View.VISIBLE : View.INVISIBLE);
        }

        if(alertIconImageView != null)
        {
            // The alert icon shows only when an alert type is set and the start time is not yet in
            // the past.
            if(programDetail.getAlertType() != ProgramDetail.AlertType.NONE && !programDetail.hasStartTimeInThePast())
            {
                alertIconImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                alertIconImageView.setVisibility(View.GONE);
            }
        }
    }

    public void configureProgressBar(boolean isNowPlaying, ProgramDetail program)
    {
        // INVISIBLE keeps the bar's space in the layout when the program is not playing.
        progressBar.setVisibility(isNowPlaying ? View.VISIBLE : View.INVISIBLE);

        if(isNowPlaying)
        {
            // Times are in milliseconds. For a show from 20:00 to 21:00 viewed at 20:15, the
            // duration is 3,600,000 and the playing time is 900,000, so the bar's max is
            // 3,600,000, its progress is 900,000 and the fade fraction is 0.25.
            double programDuration = program.getEndTime().getTime() - program.getStartTime().getTime();
            double playingTime = new Date().getTime() - program.getStartTime().getTime();

            progressBar.setMax((int) programDuration);
            progressBar.setProgress((int) playingTime);
            progressBar.setFadeOutProgressDrawable((float) (playingTime / programDuration));
        }
    }

    public void loadRoundedImage(Context context, String url)
    {
        if(!TextUtils.isEmpty(url))
        {
            // The SMALL_CROPPED preset URL is rounded, center-cropped and resized to the square
            // list-item image dimension.
            String imageUrl = ImageUrlUtil.createImageUrl(url, ImageUrlUtil.ImagePreset.SMALL_CROPPED);
            ITPPicasso.with(context).load(imageUrl).transform(transformation).centerCrop().
                    resizeDimen(R.dimen.list_item_program_image_dimension, R.dimen.list_item_program_image_dimension).into(
                    programRoundedImageView);
        }
        else
        {
            // Clearing the drawable stops a reused row from showing the image it held before.
            programRoundedImageView.setImageDrawable(null);
        }
    }

    private void setText(TextView view, String text)
    {
        if(view != null)
        {
            // A null or empty text becomes an empty string, so text left from a previous bind is
            // cleared.
            view.setText(TextUtils.isEmpty(text) ? "" : text);
        }
    }

    public void setBroadcasterImageUrl(String broadcasterImageUrl)
    {
        this.broadcasterImageUrl = broadcasterImageUrl;
    }

    public RelativeLayout getListItemRootView()
    {
        return listItemRootView;
    }

    public View getLeftBlockView()
    {
        return leftBlockView;
    }

    public TextView getStartTimeTextView()
    {
        return startTimeTextView;
    }

    public int getPosition()
    {
        return position;
    }

    public void setBroadcasterPosition(int broadcasterPosition)
    {
        this.broadcasterPosition = broadcasterPosition;
    }

    /**
     * This only stores and returns the value; nothing in this class reads it.
     */
    public int getBroadcasterPosition()
    {
        return broadcasterPosition;
    }
}
