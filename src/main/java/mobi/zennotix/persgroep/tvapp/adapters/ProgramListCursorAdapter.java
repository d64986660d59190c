/*
 * Fills the hooks of BaseProgramListCursorAdapter for the program-guide list. It supplies the
 * layout, a holder subclass, and a ProgramDetail read from each cursor row. It sets no click
 * listener and answers false to hideSeparator. The holder changes the start-time colour, padding
 * and backgrounds depending on whether the program is now playing.
 */
package mobi.zennotix.persgroep.tvapp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;

import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.helper.ProgramViewHolder;
import mobi.zennotix.persgroep.tvapp.models.Program;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;

public class ProgramListCursorAdapter extends BaseProgramListCursorAdapter {

    /**
     * Constructor
     *
     * @param context The content context
     * @param c       The cursor
     * @param flags   The flags
     */
    public ProgramListCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    protected ProgramViewHolder createProgramViewHolder() {
        return new EPGProgramViewHolder();
    }

    @Override
    protected int layoutResource() {
        return R.layout.list_item_program_epg;
    }

    @Override
    protected ProgramDetail getObjectFromCursor(Cursor cursor) {
        // A new ProgramDetail is created for each call and filled from the cursor's current row.
        ProgramDetail program = new ProgramDetail();
        program.setValuesFromCursor(cursor);
        return program;
    }

    /**
     * Rows in this list get no click listener.
     */
    @Override
    protected void setClickListenerOnView(View view, final Program program) {
        // nop
    }


    @Override
    protected boolean hideSeparator() {
        return false;
    }

    /**
     * Adds now-playing styling on top of the base holder binding. Every override calls super
     * first, then sets the styled properties on both branches, so a recycled row keeps no styling
     * from the program it showed before.
     */
    private static class EPGProgramViewHolder extends ProgramViewHolder {

        @Override
        public void bindWithProgram(Context c, final ProgramDetail programDetail, final View.OnClickListener clickListener) {
            super.bindWithProgram(c, programDetail, clickListener);

            // The start-time colour is one of two color resources, chosen by isNowPlaying.
            getStartTimeTextView().setTextColor(c.getResources().getColor(
                    programDetail.isNowPlaying() ? R.color.program_item_start_hour_playing : R.color.program_item_start_hour_not_playing));


        }

        @Override
        protected void bindWithProgramDetail(final ProgramDetail programDetail) {
            super.bindWithProgramDetail(programDetail);

            // A now-playing row gets padding in raw pixels (10 top and bottom). Other rows are set
            // to none, so a recycled row loses it.
            if (programDetail.isNowPlaying()) {
                getListItemRootView().setPadding(0, 10, 0, 10);
            } else {
                getListItemRootView().setPadding(0, 0, 0, 0);
            }
            // The background selector and the left block's background follow the same now-playing
            // flag. The left block is set to transparent otherwise, which clears the now-playing
            // drawable from a recycled row.
            getListItemRootView().setBackgroundResource(programDetail.isNowPlaying() ? R.drawable.selector_program_background_now_playing : R.drawable.selector_program_background);
            if (programDetail.isNowPlaying()) {
                getLeftBlockView().setBackgroundResource(R.drawable.selector_program_date_block);
            } else {
                getLeftBlockView().setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

}
