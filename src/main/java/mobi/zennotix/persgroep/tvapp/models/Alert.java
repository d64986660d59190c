/*
 * Read-only scheduled-program alert filled by Gson, whose SerializedName annotations map the
 * snake_case JSON keys; it has no setters, and being Serializable lets it go through Java
 * serialization.
 */
package mobi.zennotix.persgroep.tvapp.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Alert implements Serializable {

    @SerializedName("program_id")
    private String programId;

    @SerializedName("broadcaster_id")
    private String broadcasterId;

    private String title;

    @SerializedName("start_time")
    private Date startTime;

    private boolean recurring;

    public String getProgramId() {
        return programId;
    }

    public String getBroadcasterId() {
        return broadcasterId;
    }

    public String getTitle() {
        return title;
    }

    public Date getStartTime() {
        return startTime;
    }

    public boolean isRecurring() {
        return recurring;
    }
}
