/*
 * Retrofit call for a forecast at given coordinates, plus the Serializable response tree it parses
 * into. Every request carries the fixed query cnt=1 and units=metric, with lat and lon appended
 * from the arguments.
 */
package ie.calbenor.merrionfleet.rest;

import ie.calbenor.merrionfleet.AppCore;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface WeatherService {

    @GET("/forecast?cnt=1&units=metric")
    void getCurrentNearestData(@Query("lat") double latitude, @Query("lon") double longitude, final Callback<WeatherResponse> callback);

    /**
     * Every class in this tree implements Serializable, so the whole response can be
     * Java-serialized; a new nested type would need it too.
     */
    class WeatherResponse implements Serializable {
        public City city;
        public List<WeatherData> list;

        public String toString() {
            return AppCore.getInstance().getDefaultGson().toJson(this);
        }

        public static class City implements Serializable {
            public String name;
            public Coords coord;

            public static class Coords implements Serializable {
                public double lon;
                public double lat;
            }
        }

        public static class WeatherData implements Serializable {
            /**
             * weather holds a list of condition entries with id, text and icon, while main holds
             * temperature, pressure and humidity readings in the metric units requested.
             */
            public List<Weather> weather;
            public MainData main;

            public Date dtTxt;

            public String toString() {
                return AppCore.getInstance().getDefaultGson().toJson(this);
            }

            public static class Weather implements Serializable {
                public int id;
                public String main;
                public String description;
                public String icon;
            }

            public static class MainData implements Serializable {
                public double temp;
                public double pressure;
                public double humidity;

                public double tempMin;

                public double tempMax;
            }
        }
    }
}
