/*
 * Account and driver profile stored through ORMLite by string id, covering contact details, login
 * credentials and a garage code.
 */
package ie.calbenor.merrionfleet.models;

import com.j256.ormlite.field.DatabaseField;

import java.util.List;

public class User {
    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String Driver_ID;

    @DatabaseField
    public String First_Name;

    @DatabaseField
    public String Last_Name;

    @DatabaseField
    public String Address;

    @DatabaseField
    public String username;

    @DatabaseField
    public String Phone_Number;

    @DatabaseField
    public String password;

    @DatabaseField
    public String Email_Address;

    @DatabaseField
    public String garageCode;

    /**
     * Nested lists of vehicles as received; not a database field, so ORMLite does not store it.
     */
    public List<List<Vehicle>> vehicles;
}
