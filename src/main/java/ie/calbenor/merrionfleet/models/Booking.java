/*
 * Service booking record stored through ORMLite under an int id, linking a user to a service at a
 * garage by numeric ids.
 */
package ie.calbenor.merrionfleet.models;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class Booking {
    @DatabaseField(id = true)
    int id;

    @DatabaseField
    public String Reg_Number;

    @DatabaseField
    public int user_id;

    @DatabaseField
    public int services_garages_id;

    @DatabaseField
    public Date created;

    @DatabaseField
    public Date modified;

    public Garage Garage;
    public Service Service;

    @DatabaseField
    public Date prefered_date;

    /**
     * Shows the booked service's name, so Service must be set before the booking is printed.
     */
    public String toString() {
        return Service.name;
    }
}
