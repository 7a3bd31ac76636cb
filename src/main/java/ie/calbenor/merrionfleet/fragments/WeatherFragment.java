/*
 * Shows the weather near the device and a driving tip derived from it. onCreateView binds the
 * views, restores the last reply cached as JSON under the "weather" preference and shows it, then
 * builds a Play Services client; onStart and onStop connect and disconnect that client. Once it
 * connects, onConnected takes the last known fix and then live fixes from the platform
 * LocationManager. Each fix goes through setupLocation, which asks the weather service for the
 * nearest data, caches the reply and calls setUpView to fill the text, the tip and the
 * Picasso-loaded images. The location and weatherResponse fields are shared by all of these steps.
 */
package ie.calbenor.merrionfleet.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.squareup.picasso.Picasso;

import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.rest.WeatherService.WeatherResponse;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.util.Ln;

public class WeatherFragment extends Fragment
                             implements GoogleApiClient.ConnectionCallbacks,
                                        GoogleApiClient.OnConnectionFailedListener,
                                        LocationListener
{
    private final String TAG = WeatherFragment.class.getSimpleName();

    private TextView weatherInfoCurrentMin;
    private TextView weatherInfoCurrentMax;
    private TextView weatherInfoForecastMin;
    private TextView weatherInfoForecastMax;

    private TextView weatherState;

    private TextView drivingCondition;

    private ImageView weatherIcon, weatherBackground;

    private GoogleApiClient mGoogleApiClient;

    private LocationRequest mLocationRequest;

    /**
     * Last reply from the service, or the one restored from preferences, and null until either
     * exists. setUpView reads it with no null check, so it is called only after this is set.
     */
    private WeatherResponse weatherResponse;

    private FrameLayout weatherContainer;

    private Date lastTimeScanned;

    private SharedPreferences preferences;

    /**
     * Most recent position: the cached city's coordinates, a last known fix, or a listener
     * callback. It is read by setupLocation.
     */
    private Location location;

    /**
     * Kept so onStop can remove them; both stay null until onConnected has registered them.
     */
    private android.location.LocationListener gpsListener, networkListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_weather, container, false);
        weatherBackground = (ImageView)rootView.findViewById(R.id.weather_background);
        weatherIcon = (ImageView)rootView.findViewById(R.id.weather_icon);

        weatherState = (TextView)rootView.findViewById(R.id.weather_info_current_state);

        weatherInfoCurrentMin = (TextView)rootView.findViewById(R.id.weather_current_min);
        weatherInfoCurrentMax = (TextView)rootView.findViewById(R.id.weather_current_max);

        weatherInfoForecastMin = (TextView)rootView.findViewById(R.id.weather_forecast_min);
        weatherInfoForecastMax = (TextView)rootView.findViewById(R.id.weather_forecast_max);

        drivingCondition = (TextView)rootView.findViewById(R.id.driving_condition_tip);

        // setupLocation writes to these same preferences, so the cache read below is whatever the
        // last successful fetch stored.
        preferences = AppCore.getInstance().getSharedPreferences();

        if (preferences.contains("weather"))
        {
            Log.d(TAG, "Recovering saved state.");
            String weatherJson = preferences.getString("weather", null);
            // Parsed with the same getDefaultGson that setupLocation uses to write the cache, so
            // the JSON shape matches.
            weatherResponse = AppCore.getInstance().getDefaultGson().fromJson(weatherJson, WeatherResponse.class);
            // A Location with an empty provider name only carries the cached city's coordinates.
            location = new Location("");
            location.setLatitude(weatherResponse.city.coord.lat);
            location.setLongitude(weatherResponse.city.coord.lon);
            // Shows the cached weather at once, before any new fix or network reply arrives.
            setUpView();
        }

        // Built here but connected only in onStart; its onConnected callback starts the location
        // work.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d(TAG, "Trying to get access to location services.");
        // A successful connection leads to onConnected; a failure leads to onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d(TAG, "Disconecting from location services.");
        mGoogleApiClient.disconnect();
        // The fixes stop with the screen: onStart connects again and onConnected asks for them anew.
        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // The null checks cover a stop that comes before onConnected has registered any listener.
        if (gpsListener != null) lm.removeUpdates(gpsListener);
        if (networkListener != null) lm.removeUpdates(networkListener);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Uses the last GPS fix, or else the last network fix, and fetches weather if either exists.
     * Both providers are then asked to report every 4000 ms with no minimum distance, until onStop,
     * and each fix fetches the weather again.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        int j = getIndex();

        Date date = null;

        if (weatherResponse != null)
        {
            date = weatherResponse.list.get(j).dtTxt;
        }

        try
        {
            // Any exception from here to the end of the try is caught and logged, such as a
            // SecurityException when location permission is missing. The screen then keeps showing
            // the cached weather.
            LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            // GPS is tried first, and the network provider is used only when GPS has no cached
            // fix.
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (location == null)
            {
                location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // With neither fix nothing is fetched now, and the first listener callback starts the
            // fetch.
            if (location != null)
            {
                setupLocation();
            }

            // In order to make sure the device is getting location, request updates.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 4000, 0, gpsListener = new android.location.LocationListener()
            {
                @Override
                public void onLocationChanged(Location mylocation)
                {
                    // Each fix replaces the shared location and starts a new request. Replies are
                    // asynchronous, so the last success to arrive is the one shown and cached.
                    location = mylocation;
                    setupLocation();
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle)
                {
                }

                @Override
                public void onProviderEnabled(String s)
                {
                }

                @Override
                public void onProviderDisabled(String s)
                {
                }
            });
            // Runs alongside the GPS listener, so each provider can start its own fetch as often
            // as every 4000 ms.
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 4000, 0, networkListener = new android.location.LocationListener()
            {
                @Override
                public void onLocationChanged(Location mylocation)
                {
                    location = mylocation;
                    setupLocation();
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle)
                {
                }

                @Override
                public void onProviderEnabled(String s)
                {
                }

                @Override
                public void onProviderDisabled(String s)
                {
                }
            });

        } catch (Exception e)
        {
            Log.e(TAG, "Couldn't get the location.", e);
        }

    }

    /**
     * Nothing is done on suspension; the platform listeners registered in onConnected keep
     * running.
     */
    @Override
    public void onConnectionSuspended(int i)
    {
    }

    /**
     * On failure no location work starts, so only the cached weather, if any, is shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }

    /**
     * Only logs; the fixes used for weather come through gpsListener and networkListener.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        Log.d("WEATHER", "Connection changed");
    }

    /**
     * Requires location to be non-null. It sends the latitude and longitude to the weather service
     * asynchronously. On success the reply replaces weatherResponse, is saved as JSON under
     * "weather" for the next onCreateView, and is drawn. On failure the shown and cached data stay
     * as they were.
     */
    private void setupLocation()
    {
        AppCore.getInstance().getWeatherService().getCurrentNearestData(location.getLatitude(), location.getLongitude(), new Callback<WeatherResponse>()
        {
            @Override
            public void success(WeatherResponse wResponse, Response response)
            {
                weatherResponse = wResponse;
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so setUpView need not wait for it.
                preferences.edit().putString("weather",AppCore.getInstance().getDefaultGson().toJson(weatherResponse)).apply();
                setUpView();
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {
                Ln.e("Couldnt update weather", retrofitError);
            }
        });
    }

    /**
     * Requires weatherResponse to have at least one list entry with a non-empty weather list,
     * since element 0 drives the text, the tip and the images. The int cast truncates toward zero,
     * so 12.9 shows as 12° and -0.5 as 0°.
     */
    private void setUpView(){

        int j = getIndex();

        WeatherResponse.WeatherData current = weatherResponse.list.get(j);
        WeatherResponse.WeatherData forecast = weatherResponse.list.get(j);

        weatherState.setText(current.weather.get(0).main);

        weatherInfoCurrentMin.setText(String.valueOf((int)current.main.tempMin)+ "\u00b0");
        weatherInfoCurrentMax.setText(String.valueOf((int)current.main.tempMax)+ "\u00b0");

        weatherInfoForecastMin.setText(String.valueOf((int)forecast.main.tempMin)+ "\u00b0");
        weatherInfoForecastMax.setText(String.valueOf((int)forecast.main.tempMax)+ "\u00b0");

        Log.d(TAG, "Weather icon: " + current.weather.get(0).icon);
        Log.d(TAG, "Weather id: " + current.weather.get(0).id);

        drivingCondition.setText(getDrivingConditions(current.weather.get(0).id));

        // An icon code with no matching case leaves both images as they were. From 03 on, the day
        // and night codes share the same images.
        switch (current.weather.get(0).icon)
        {
            case "01d":
                Picasso.with(getActivity()).load(R.drawable.weather_ic_clearsky_day).into(weatherIcon);
                Picasso.with(getActivity()).load(R.drawable.weather_bg_clearsky_day).fit().centerCrop().into(weatherBackground);
                break;
            case "01n":
                Picasso.with(getActivity()).load(R.drawable.weather_ic_clearsky_night).into(weatherIcon);
                Picasso.with(getActivity()).load(R.drawable.weather_bg_clearsky_night).fit().centerCrop().into(weatherBackground);
                break;
            case "02d":
                Picasso.with(getActivity()).load(R.drawable.weather_ic_fewclouds_day).into(weatherIcon);
                Picasso.with(getActivity()).load(R.drawable.weather_bg_fewclouds_day).fit().centerCrop().into(weatherBackground);
                break;
            case "02n":
                Picasso.with(getActivity()).load(R.drawable.weather_ic_fewclouds_night).into(weatherIcon);
                Picasso.with(getActivity()).load(R.drawable.weather_bg_fewclouds_night).fit().centerCrop().into(weatherBackground);
                break;
            case "03d":
            case "03n":
                Picasso.with(getActivity()).load(R.drawable.weather_ic_scatteredclouds).into(weatherIcon);
                Picasso.with(getActivity()).load(R.drawable.weather_bg_scatteredclouds).fit().centerCrop().into(weatherBackground);
                break;
            case "04d":
            case "04n":
                Picasso.with(getActivity()).load(R.drawable.weather_ic_brokenclouds).into(weatherIcon);
                Picasso.with(getActivity()).load(R.drawable.weather_bg_scatteredclouds).fit().centerCrop().into(weatherBackground);
                break;
            case "09d":
            case "09n":
                Picasso.with(getActivity()).load(R.drawable.weather_ic_showerrain).into(weatherIcon);
                Picasso.with(getActivity()).load(R.drawable.weather_bg_showerrain).fit().centerCrop().into(weatherBackground);
                break;
            case "10d":
            case "10n":
                Picasso.with(getActivity()).load(R.drawable.weather_ic_rain).into(weatherIcon);
                Picasso.with(getActivity()).load(R.drawable.weather_bg_rain).fit().centerCrop().into(weatherBackground);
                break;
            case "11d":
            case "11n":
                Picasso.with(getActivity()).load(R.drawable.weather_ic_thunderstorm).into(weatherIcon);
                Picasso.with(getActivity()).load(R.drawable.weather_bg_thunderstorm).fit().centerCrop().into(weatherBackground);
                break;
            case "13d":
            case "13n":
                Picasso.with(getActivity()).load(R.drawable.weather_ic_snow).into(weatherIcon);
                Picasso.with(getActivity()).load(R.drawable.weather_bg_snow).fit().centerCrop().into(weatherBackground);
                break;
            case "50d":
            case "50n":
                Picasso.with(getActivity()).load(R.drawable.weather_ic_mist).into(weatherIcon);
                Picasso.with(getActivity()).load(R.drawable.weather_bg_mist).fit().centerCrop().into(weatherBackground);
                break;
        }
    }

    /**
     * Branches are tested in order and the first match wins, so an id covered by more than one
     * range gets the earlier text. For example, 800 gets "Safe and clear" from the second branch.
     * 602 fails the open range 602<id<621 and falls to "Poor visibility". 761 fails id>761 and
     * also lands on "Poor visibility". 501 matches 499<id<502 in the third branch. 300 matches
     * nothing and gets the default text.
     */
    private String getDrivingConditions(int id)
    {
        if ((id > 899 && id < 907) || (id > 761 && id < 782) || id == 622 || id > 958)
            return "Not Safe, driving not recommended.";

        else if ((id > 949 && id < 955) || id == 800)
            return "Safe and clear.";

        else if ((id > 955 && id < 959) || (id > 800 && id < 805) || (id > 499 && id < 502))
            return "Safe, but drive with care.";

        else if ((id > 955 && id < 959) || (id > 602 && id < 621) || (id > 501 && id < 505) || id == 511 || id == 202 || id == 212)
            return "Not Safe, drive with extreme care.";

        else if ((id > 700 && id < 762) || id == 602 || id == 621 || id == 314 || (id > 520 && id < 532))
            return "Poor visibility, drive with extreme care.";
        else
            return "Safe, but drive with care.";
    }

    /**
     * The result indexes weatherResponse.list in setUpView and onConnected, so the list must hold
     * at least one entry.
     */
    private int getIndex()
    {
        int hours = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
        int j = (hours / 3) - 4;

        if (j < 0)
            j = 8 - j;
        // The first forecast entry is always used.
        return 0;
    }
}
