package mobi.zennotix.persgroep.tvapp.models;

import com.google.gson.annotations.SerializedName;

import mobi.zennotix.android.common.utils.StringUtils;
import mobi.zennotix.persgroep.tvapp.constants.Constants;

/**
 * A person in a program's cast: an actor, a director or a presenter, as its type says.
 */
public class Actor {

    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String type;

    /**
     * First and last name joined by a space; a missing part is left out.
     */
    public String getFullName() {
        if (StringUtils.isEmpty(firstName)) {
            return StringUtils.isEmpty(lastName) ? "" : lastName;
        }
        return StringUtils.isEmpty(lastName) ? firstName : firstName + " " + lastName;
    }

    public boolean isActor() {
        return Constants.TYPE_ACTOR.equals(type);
    }

    public boolean isDirector() {
        return Constants.TYPE_DIRECTOR.equals(type);
    }

    public boolean isPresentor() {
        return Constants.TYPE_PRESENTOR.equals(type);
    }
}
