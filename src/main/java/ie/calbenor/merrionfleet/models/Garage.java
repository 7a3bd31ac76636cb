/*
 * Unannotated garage record with address, name and coordinates, read from the garage endpoints.
 */
package ie.calbenor.merrionfleet.models;

public class Garage {
    public String id;
    public String street;
    public String city;
    public double longitude;
    public double latitude;
    public String name;
}
