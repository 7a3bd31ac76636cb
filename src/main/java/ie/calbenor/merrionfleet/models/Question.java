/*
 * Daily-check question stored by string id, holding its name, value and a response.
 */
package ie.calbenor.merrionfleet.models;

import com.j256.ormlite.field.DatabaseField;

public class Question {

    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String name;

    @DatabaseField
    public String value;

    @DatabaseField
    public String response;

}
