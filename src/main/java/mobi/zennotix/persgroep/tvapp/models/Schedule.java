/*
 * Gson model for one broadcaster's schedule entry: the broadcaster id together with the program on
 * air now and the one that follows, both deserialized as ProgramDetail from the "current" and
 * "next" JSON keys.
 */
package mobi.zennotix.persgroep.tvapp.models;

import com.google.gson.annotations.SerializedName;

public class Schedule {

    /**
     * Broadcast id
     */
    @SerializedName("broadcaster_id")
    private String broadcastId;

    @SerializedName("current")
    private ProgramDetail currentProgram;

    @SerializedName("next")
    private ProgramDetail nextProgram;

    public String getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public ProgramDetail getCurrentProgram() {
        return currentProgram;
    }

    public void setCurrentProgram(ProgramDetail currentProgram) {
        this.currentProgram = currentProgram;
    }

    public ProgramDetail getNextProgram() {
        return nextProgram;
    }

    public void setNextProgram(ProgramDetail nextProgram) {
        this.nextProgram = nextProgram;
    }
}
