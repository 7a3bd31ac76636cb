/*
 * A bookable service and, nested, the category that groups services by id; both print as their
 * name, so a list of them shows names.
 */
package ie.calbenor.merrionfleet.models;

public class Service {
    public String code;
    public String name;
    public String service_category_id;
    public String id;

    public String toString() {
        return name;
    }

    public static class ServiceCategory {
        public String id;
        public String name;

        public String toString() {
            return name;
        }
    }
}
