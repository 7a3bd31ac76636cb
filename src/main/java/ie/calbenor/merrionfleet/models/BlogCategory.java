/*
 * Plain data record for a blog category, keyed by its string id for ORMLite.
 */
package ie.calbenor.merrionfleet.models;

import com.j256.ormlite.field.DatabaseField;

public class BlogCategory {
    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String name;

}
