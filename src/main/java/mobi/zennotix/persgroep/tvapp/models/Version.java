/*
 * Holds the required and recommended app version strings as parsed by Gson from the
 * "required_version" and "recommended_version" keys. The values are stored as plain strings, with
 * no parsing or comparison done in this class.
 */
package mobi.zennotix.persgroep.tvapp.models;

import com.google.gson.annotations.SerializedName;

public class Version {

    /**
     * Required version
     */
    @SerializedName("required_version")
    private String required;

    /**
     * Recommended version
     */
    @SerializedName("recommended_version")
    private String recommended;

    public Version(String required, String recommended) {
        this.required = required;
        this.recommended = recommended;
    }

    public String getRequired() {
        return required;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public String getRecommended() {
        return recommended;
    }

    public void setRecommended(String recommended) {
        this.recommended = recommended;
    }
}
