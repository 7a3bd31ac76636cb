/*
 * Stored notification message keyed by string id, with its time; toString renders it as JSON
 * through the shared Gson.
 */
package ie.calbenor.merrionfleet.models;

import com.j256.ormlite.field.DatabaseField;

import ie.calbenor.merrionfleet.AppCore;

import java.util.Date;

public class PushNotification {
    @DatabaseField(id = true)
    public String  id;

    @DatabaseField
    public String message;

    @DatabaseField
    public Date datetime;

    public String toString() {
        return AppCore.getInstance().getDefaultGson().toJson(this);
    }
}
