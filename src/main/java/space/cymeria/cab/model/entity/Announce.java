package space.cymeria.cab.model.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An announcement or a page text; a newer announcement has a greater id.
 */
public class Announce extends BaseEntity {

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("text")
    private String text;

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
