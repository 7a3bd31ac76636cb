/*
 * Application subclass that works as a process-wide locator: it exposes itself through a static
 * instance and owns the database helper, three Retrofit REST clients, the current user and
 * vehicle, and the list of app features. onCreate builds these in order: database, Gson, REST
 * adapters, the Twitter token request, the last user and vehicle restored from preferences, and
 * finally the feature list. The user id and vehicle registration are saved in shared preferences
 * so they survive restarts. Feature lookups scan the list built in onCreate, so they need onCreate
 * to have run first.
 */
package ie.calbenor.merrionfleet;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import ie.calbenor.merrionfleet.models.User;
import ie.calbenor.merrionfleet.models.Vehicle;
import ie.calbenor.merrionfleet.rest.RestService;
import ie.calbenor.merrionfleet.rest.TwitterService;
import ie.calbenor.merrionfleet.rest.WeatherService;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import roboguice.util.Ln;

public class AppCore extends Application {

    /**
     * Name of the private preferences file; the three keys below are entries inside it.
     */
    public static final String SHARED_PREFERENCES = "SHARED_PREFERENCES";
    public static final String LAST_USER_LOGGED = "LAST_USER_LOGGED";
    public static final String CURRENT_VEHICLE = "CURRENT_VEHICLE";
    public static final String TWITTER_TOKEN = "TWITTER_TOKEN";

    /**
     * Default endpoints; onCreate lets matching system properties override each one.
     */
    public static final String REST_URL = "http://www.vehicle-portal.example";
    public static final String WEATHER_URL = "http://api.openweathermap.org/data/2.5";
    public static final String TWITTER_URL = "https://api.twitter.com";

    private RestAdapter restAdapter;
    private RestService restService;
    private RestAdapter weatherAdapter;
    private WeatherService weatherService;
    private RestAdapter twitterAdapter;
    private TwitterService twitterService;

    // Base64 "key:secret" pair sent as Basic auth when requesting the Twitter bearer token
    private final String twitterAuth = Base64.encodeToString("YOUR_CONSUMER_KEY:YOUR_CONSUMER_SECRET".getBytes(),Base64.NO_WRAP);
    private String twitterToken;

    private Gson defaultGson;
    /**
     * Built once in onCreate. getFeature searches it in order and returns the first entry with a
     * matching string id.
     */
    private ArrayList<Feature> features;
    private User user;
    private DatabaseHelper databaseHelper;
    private Vehicle currentVehicle;
    private SharedPreferences sharedPreferences;

    /**
     * Describes one app feature. The string resource id also serves as the feature id used for
     * lookups.
     */
    public static class Feature{
        public int menuIconId;
        public int listIconId;
        public String featureName;
        public int id;

        public Feature(int menuIconId, int listIconId, int stringId)
        {
            // Relies on AppCore.getInstance() already being set, which holds once the Application
            // has been constructed.
            this.featureName = getInstance().getResources().getString(stringId);
            this.menuIconId = menuIconId;
            this.listIconId = listIconId;
            id = stringId;
        }

        public int getId(){return id;}

    }

    private static AppCore instance;


    public AppCore()
    {
        // Keeps the first constructed instance for static access through getInstance.
        if (instance == null) instance = this;
    }

    public static AppCore getInstance()
    {
        return instance;
    }

    public DatabaseHelper getDatabaseHelper()
    {
        return databaseHelper;
    }

    public RestService getRestService() {
        return restService;
    }

    public WeatherService getWeatherService()
    {
        return weatherService;
    }

    public TwitterService getTwitterService() {
        return twitterService;
    }

    public void loadTwitterToken()
    {
        String token = getSharedPreferences().getString(TWITTER_TOKEN,null);
        // Fetches only when no token is stored. The request is asynchronous, so the token reaches
        // preferences some time after this returns, and a failure is only logged.
        if (token==null)
            {twitterService.getToken("client_credentials", "Basic "+twitterAuth, new Callback<TwitterService.TokenResponse>() {
                @Override
                public void success(TwitterService.TokenResponse tokenResponse, Response response) {
                    // Stored with the Bearer prefix already attached, so it can be sent as an
                    // Authorization header value unchanged.
                    getSharedPreferences().edit().putString(TWITTER_TOKEN,"Bearer " + tokenResponse.accessToken).apply();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    Ln.e("Retrofit error",retrofitError);
                }
            });
        }
    }

    public Gson getDefaultGson()
    {
        return defaultGson;
    }

    public ArrayList<Feature> getFeatures()
    {
        return features;
    }

    /**
     * Each entry is looked up in the full list, and every id here is registered in onCreate. A new
     * id must also be added there, or getFeature returns null for it.
     */
    public ArrayList<Feature> getToolFeatures()
    {
        ArrayList<Feature> features = new ArrayList<>();
        features.add(getFeature(R.string.feature_help));
        features.add(getFeature(R.string.feature_driving_conditions));
        features.add(getFeature(R.string.feature_bik_mileage));
        features.add(getFeature(R.string.feature_return_vehicle));
        features.add(getFeature(R.string.feature_request_fuel_pin));
        features.add(getFeature(R.string.feature_notificatios));
        return features;
    }
    public ArrayList<Feature> getFastAccessFeatures()
    {
        ArrayList<Feature> features = new ArrayList<>();
        features.add(getFeature(R.string.feature_book_service));
        features.add(getFeature(R.string.feature_reportincident));
        features.add(getFeature(R.string.feature_dailycheck));
        features.add(getFeature(R.string.feature_exleasevehicles));
        return features;
    }

    public Feature getFeature(int featureNameId)
    {
        Feature f = null;
        // Throws NullPointerException if called before onCreate has built the list.
        for (Feature feature : features) {
            if (feature.id == featureNameId) {
                f = feature;
                break;
            }
        }
        return f;
    }

    public SharedPreferences getSharedPreferences() {
        // Every call opens the same named file; MODE_PRIVATE limits it to this app.
        return getSharedPreferences(SHARED_PREFERENCES,MODE_PRIVATE);
    }

    public User getCurrentUser()
    {
        return user;
    }

    public Vehicle getCurrentVehicle()
    {
        // Falls back lazily to the first stored vehicle, and saves that choice through
        // setCurrentVehicle. It stays null when no vehicles are stored.
        if (currentVehicle == null)
        {
            List<Vehicle> vehicles = databaseHelper.getVehicleRuntimeDao().queryForAll();
            if (vehicles!=null && vehicles.size()>0) setCurrentVehicle(vehicles.get(0));
        }
        return currentVehicle;
    }

    public void setUser(User user)
    {
            this.user = user;
            // A null user throws NullPointerException here, because user.id is read.
            getSharedPreferences().edit().putString(LAST_USER_LOGGED, user.id).apply();
    }

    public void setCurrentVehicle(Vehicle currentVehicle){
        this.currentVehicle = currentVehicle;
        // putString with null removes the key, so clearing the vehicle also clears the saved
        // registration.
        getSharedPreferences().edit().putString(CURRENT_VEHICLE, currentVehicle == null ? null : currentVehicle.Reg_Number).apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        databaseHelper = new DatabaseHelper(getApplicationContext());

        // Shared Gson used by the weather client and by getDefaultGson. Snake_case JSON names map
        // to camelCase fields, for example access_token to accessToken, and dates use this
        // pattern.
        defaultGson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

        // The main portal client keeps field names as declared, without the snake_case policy, and
        // logs basic request details.
        restAdapter = new RestAdapter.Builder().setEndpoint(System.getProperty("merrionfleet.rest_url", REST_URL)).setConverter(new GsonConverter(new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create())).setLogLevel(RestAdapter.LogLevel.BASIC).build();
        restService = restAdapter.create(RestService.class);
        weatherAdapter = new RestAdapter.Builder().setEndpoint(System.getProperty("merrionfleet.weather_url", WEATHER_URL)).setConverter(new GsonConverter(defaultGson)).build();
        weatherService = weatherAdapter.create(WeatherService.class);
        // The Twitter client uses snake_case mapping and its own date pattern, which includes the
        // weekday and the zone offset.
        twitterAdapter = new RestAdapter.Builder()
                        .setEndpoint(System.getProperty("merrionfleet.twitter_url", TWITTER_URL))
                        .setConverter(new GsonConverter(new GsonBuilder().setDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy").setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
                        .build();
        twitterService = twitterAdapter.create(TwitterService.class);
        // Must come after twitterService is created, since the token request goes through it.
        loadTwitterToken();

        String lastUserLogged = getSharedPreferences().getString(LAST_USER_LOGGED,null);
        String lastVehicleUsed = getSharedPreferences().getString(CURRENT_VEHICLE,null);
        // Restores the previous session from the ids that setUser and setCurrentVehicle saved. The
        // fields are assigned directly, so preferences are not rewritten.
        if (lastUserLogged!=null) user = databaseHelper.getUserRuntimeDao().queryForId(lastUserLogged);
        if (lastVehicleUsed!=null) currentVehicle = databaseHelper.getVehicleRuntimeDao().queryForId(lastVehicleUsed);

        // Each Feature constructor resolves its name through getInstance(), which the constructor
        // has already set.
        features = new ArrayList<>();
        features.add(new Feature(R.drawable.feature_menu_home, -1, R.string.feature_home));
        features.add(new Feature(R.drawable.feature_menu_key, -1, R.string.feature_myvehicle));
        features.add(new Feature(R.drawable.feature_menu_user, -1, R.string.feature_mydetails));
        features.add(new Feature(R.drawable.feature_menu_location, R.drawable.feature_list_location, R.string.feature_exleasevehicles));
        features.add(new Feature(R.drawable.feature_menu_quotes, -1, R.string.feature_news));
        features.add(new Feature(-1, R.drawable.feature_list_daily_check, R.string.feature_dailycheck));
        features.add(new Feature(-1, R.drawable.feature_list_ray, R.string.feature_reportincident));
        features.add(new Feature(R.drawable.feature_menu_wrench, R.drawable.feature_list_wrench, R.string.feature_tools));
        features.add(new Feature(R.drawable.feature_menu_help, R.drawable.feature_list_help, R.string.feature_help));
        features.add(new Feature(-1, R.drawable.feature_list_driving_conditions, R.string.feature_driving_conditions));
        features.add(new Feature(-1, R.drawable.feature_list_book_services, R.string.feature_book_service));
        features.add(new Feature(R.drawable.feature_menu_flag, -1, R.string.feature_my_bookings));
        features.add(new Feature(-1, R.drawable.feature_list_bik_mileage, R.string.feature_bik_mileage));
        features.add(new Feature(-1, R.drawable.feature_list_book_services, R.string.feature_book_nct));
        features.add(new Feature(-1, R.drawable.feature_list_key, R.string.feature_return_vehicle));
        features.add(new Feature(-1, R.drawable.fuelpin, R.string.feature_request_fuel_pin));
        features.add(new Feature(-1, R.drawable.notifications, R.string.feature_notificatios));
    }

}
