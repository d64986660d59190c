package mobi.zennotix.persgroep.tvapp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.database.NowOnTvTable;
import mobi.zennotix.persgroep.tvapp.models.Program;
import mobi.zennotix.persgroep.tvapp.models.ProgramDetail;

/**
 * Now-on-TV list: one row per broadcaster with its logo and the program on now (or next). Rows
 * are read as now_on_tv programs, so a selected one opens the now or later pager.
 */
public class NowOnTvListCursorAdapter extends BaseProgramListCursorAdapter {

    /**
     * @param isNow whether the rows are the programs on now or those on next; both are bound alike
     */
    public NowOnTvListCursorAdapter(Context context, Cursor c, int flags, boolean isNow) {
        super(context, c, flags);
    }

    @Override
    protected int layoutResource() {
        return R.layout.list_item_program_nowontv;
    }

    @Override
    protected ProgramDetail getObjectFromCursor(Cursor cursor) {
        ProgramDetail program = new ProgramDetail(NowOnTvTable.TABLE_NAME);
        program.setValuesFromCursor(cursor);
        return program;
    }

    @Override
    protected void setClickListenerOnView(View view, Program program) {
        // the item click listener set on the adapter handles the row and logo clicks
    }

    @Override
    protected boolean hideSeparator() {
        return false;
    }
}
