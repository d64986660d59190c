/*
 * Shows alerts as list rows with a title, a broadcaster name with weekday date, a start hour and a
 * checkbox for selecting rows in edit mode. The selection is a set of row positions shared by the
 * checkbox listener, the row click and long-click listeners, and callers reading
 * getCheckedPositions. Broadcaster names come from an id-to-name map that setBroadcasters
 * rebuilds, and alerts without an entry show only the date.
 */
package mobi.zennotix.persgroep.tvapp.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.models.Alert;
import mobi.zennotix.persgroep.tvapp.models.Broadcaster;
import mobi.zennotix.persgroep.tvapp.utils.DateUtil;

public class AlertListArrayAdapter extends ArrayAdapter<Alert> {
    /**
     * Built once on first use with the first caller's resources and then shared by every instance,
     * so later resource changes don't reach it.
     */
    private static SimpleDateFormat sharedSimpleDateFormat;
    private Context mContext;
    private ArrayList<Alert> alerts = new ArrayList<>();
    private ArrayList<Broadcaster> broadcasters = new ArrayList<>();
    private boolean editMode;

    /**
     * Row positions of checked alerts in ascending order; nothing in this class shifts them when
     * the alert list changes.
     */
    private TreeSet<Integer> checkedPositions = new TreeSet<>();

    private final Map<String, String> broadcasterMapping = new HashMap<>();

    public AlertListArrayAdapter(Context context, int resourceId, ArrayList<Alert> inAlerts) {
        super(context, resourceId, inAlerts);
        this.mContext = context;
        // The same list is handed to the superclass, so clearing it in removeAll empties what both
        // this class and ArrayAdapter see.
        this.alerts = inAlerts;
    }

    private static SimpleDateFormat getSharedSimpleDateFormat(Context context) {
        if (sharedSimpleDateFormat == null) {
            DateFormatSymbols dfs = new DateFormatSymbols();
            dfs.setMonths(context.getResources().getStringArray(R.array.months));
            dfs.setShortMonths(context.getResources().getStringArray(R.array.months));
            dfs.setWeekdays(context.getResources().getStringArray(R.array.week_days_lowercase));
            // The pattern gives weekday name, day number and month name, with the names taken from
            // the resource arrays set above.
            sharedSimpleDateFormat = new SimpleDateFormat("EEEE d MMMM", dfs);
        }
        return sharedSimpleDateFormat;
    }

    @Override
    public int getCount() {
        return this.alerts.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AlertViewHolder holder;

        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(this.mContext);
            row = inflater.inflate(R.layout.list_item_alerts, parent, false);

            holder = new AlertViewHolder();
            holder.bindWithView(row);

            row.setTag(holder);
        } else {
            holder = (AlertViewHolder) row.getTag();
        }

        Alert alert = this.alerts.get(position);

        holder.title.setText(alert.getTitle());

        String startTimeText = getSharedSimpleDateFormat(mContext).format(alert.getStartTime());

        // With a mapped name N the line reads "N, " followed by the date text; a missing id or an
        // empty name leaves just the date.
        String broadcasterName = broadcasterMapping.get(alert.getBroadcasterId());
        if (!TextUtils.isEmpty(broadcasterName)) {
            holder.broadcasterAndDate.setText(broadcasterName + ", " + startTimeText);
        } else {
            holder.broadcasterAndDate.setText(startTimeText);
        }

        holder.time.setText(DateUtil.SIMPLE_HOUR_DATE_FORMAT.format(alert.getStartTime()));

        holder.selectBox.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
        // A recycled checkbox still carries the listener of the row it showed before, so clearing
        // it first stops setChecked from adding or removing that old position.
        holder.selectBox.setOnCheckedChangeListener(null);
        holder.selectBox.setChecked(this.checkedPositions.contains(position));

        final AlertViewHolder finalHolder = holder;
        holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The listener captured this row's position, so ticking adds exactly that
                    // index; the TreeSet ignores a duplicate add.
                    AlertListArrayAdapter.this.checkedPositions.add(position);
                } else if (AlertListArrayAdapter.this.checkedPositions.contains(position)) {
                    AlertListArrayAdapter.this.checkedPositions.remove(position);
                }
            }
        });

        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long click unconsumed, so other long-click handling
                // still runs after the position is recorded.
                AlertListArrayAdapter.this.checkedPositions.add(position);
                return false;
            }
        });

        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AlertListArrayAdapter.this.editMode) {
                    // Toggling the box fires the checkbox listener above, which updates
                    // checkedPositions; outside edit mode a click changes nothing here.
                    finalHolder.selectBox.setChecked(!finalHolder.selectBox.isChecked());
                }
            }
        });

        return row;
    }

    static class AlertViewHolder {
        TextView title;
        TextView broadcasterAndDate;
        TextView time;
        CheckBox selectBox;

        public void bindWithView(View view) {
            this.title = (TextView) view.findViewById(R.id.alerts_title_textview);
            this.broadcasterAndDate = (TextView) view.findViewById(R.id.alerts_broadcaster_date_textview);
            this.time = (TextView) view.findViewById(R.id.alerts_time_textview);
            this.selectBox = (CheckBox) view.findViewById(R.id.alerts_checkbox);
        }
    }

    private String getBroadcasterName(String id) {
        return broadcasterMapping.get(id);
    }

    public void removeAll() {
        if (this.alerts != null) {
            this.alerts.clear();
            this.notifyDataSetChanged();
        }
    }

    public void setBroadcasters(ArrayList<Broadcaster> broadcasters) {
        this.broadcasters = broadcasters;

        if (broadcasters != null) {
            // A null list leaves the previous mapping in place; for duplicate ids the last
            // broadcaster's name wins.
            broadcasterMapping.clear();

            for (Broadcaster broadcaster : broadcasters) {
                broadcasterMapping.put(broadcaster.getId(), broadcaster.getName());
            }
        }

        this.notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        // Checkbox visibility is applied in getView, so the change shows only once rows are
        // rebound.
        this.editMode = editMode;
    }

    public void resetCheckedPosition() {
        // Replaces the set rather than clearing it, so a set returned earlier by
        // getCheckedPositions keeps its old contents.
        checkedPositions = new TreeSet<>();
    }

    public TreeSet<Integer> getCheckedPositions() {
        // Returns the live set, so changes made by the caller also change the adapter's selection.
        return checkedPositions;
    }

}
