/*
 * Data record for a blog post, stored through ORMLite by its string id and printed as JSON by
 * toString through the app's shared Gson.
 */
package ie.calbenor.merrionfleet.models;

import com.j256.ormlite.field.DatabaseField;

import ie.calbenor.merrionfleet.AppCore;

import java.util.Date;

public class BlogEntry {
    @DatabaseField(id = true)
    public String  id;

    @DatabaseField
    public String blog_category_id;

    @DatabaseField
    public String user_id;

    @DatabaseField
    public String title;

    @DatabaseField
    public String text;

    @DatabaseField
    public String first_paragraph;

    @DatabaseField
    public String photo_url;

    @DatabaseField
    public Date created;

    @DatabaseField
    public Date modified;

    /**
     * Not database fields, so ORMLite does not store them; they are filled from the detail
     * response's separate category and user objects.
     */
    public BlogCategory category;
    public User author;

    public String toString() {
        return AppCore.getInstance().getDefaultGson().toJson(this);
    }
}
