/*
 * Fleet vehicle record stored through ORMLite with the registration number as primary key, while
 * the separate id column is an ordinary field. It holds make, model, mileage, road tax and notes
 * plus six image string fields, one per viewing angle, and supplies its own Gson parser with a
 * fixed date format.
 */
package ie.calbenor.merrionfleet.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.field.DatabaseField;

public class Vehicle {
    @DatabaseField(id = true)
    public String Reg_Number;

    @DatabaseField
    public String id;

    @DatabaseField
    public String ForAuction;

    @DatabaseField
    public int Mileage;

    @DatabaseField
    public String Exterior_Color;

    @DatabaseField
    public String Derivative;

    @DatabaseField
    public String Additional_Notes;

    @DatabaseField
    public String Make;

    @DatabaseField
    public int Road_Tax;

    @DatabaseField
    public String Registration_Date;

    @DatabaseField
    public String Front_Image;

    @DatabaseField
    public String Front_Angle_Image;

    @DatabaseField
    public String Right_Handside_Image;

    @DatabaseField
    public String Back_Image;

    @DatabaseField
    public String Back_Angle_Image;

    @DatabaseField
    public String Left_Handside_Image;

    @DatabaseField
    public String Model;

    @DatabaseField
    public String Asset_ID;

    @DatabaseField
    public String Transmission_Type;

    @DatabaseField
    public String photo_url;

    /**
     * Builds a new Gson on every call that reads and writes dates in year-month-day form.
     */
    public static Gson getParser() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    }

    /**
     * Label is make and model joined by a space; a null part shows as the text null.
     */
    public String toString() {
        return Make + " " + Model;
    }
}
