/*
 * Shows a list of feature rows, and each tap posts a FeatureSelectedEvent on the default EventBus.
 * Tapping the fuel PIN row also sends a fuel PIN request and shows its outcome in dialogs. The
 * constructors and addFeatures fill a list the fragment owns, and refresh copies that list into
 * the adapter. onStart calls refresh, so features added before the fragment starts appear without
 * a separate call. The menu flag, read both in onStart and in the adapter's getView, switches rows
 * between the menu look and the plain list look with a white background.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.rest.RestService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.util.Ln;

public class FeaturesFragment extends NestableFragment {

    private final String TAG = FeaturesFragment.class.getSimpleName();

    private ListView list;
    private CustomAdapter adapter;

    /**
     * When true, rows use menu icons, gray text and no arrow, and the list keeps its layout
     * background; both constructors set it false.
     */
    private boolean menu;
    /**
     * Source of the rows; the adapter holds only what refresh last copied, so additions here show
     * up only after the next refresh.
     */
    private ArrayList<AppCore.Feature> features;

    public FeaturesFragment(){
        menu = false;
        this.features = new ArrayList<AppCore.Feature>();
    }

    public FeaturesFragment(List<AppCore.Feature> features){
        menu = false;
        // Copies the given list, so later changes to the caller's list do not reach this fragment.
        this.features = new ArrayList<AppCore.Feature>(features);
    }

    /**
     * Set if it shows the menu. Change the background color and the forward arrow.
     * By default is false.
     * @param menu true to show in menu.
     */
    public void setMenu(boolean menu) {
        // Takes effect at the next onStart and for rows bound after this call; rows already drawn
        // keep their look until rebound.
        this.menu = menu;
    }

    /**
     * Get if it shows in the menu.
     * @return true if it shows
     */
    public boolean getMenu(){
        return this.menu;
    }

    /**
     * Appends without checking for duplicates: a feature added twice shows as two rows after
     * refresh.
     */
    public void addFeatures(AppCore.Feature... features){
        for(AppCore.Feature feature : features){
            this.features.add(feature);
        }
    }

    public void addFeatures(List<AppCore.Feature> features){
        for(AppCore.Feature feature : features){
            this.features.add(feature);
        }
    }

    /**
     * Needs onCreateView to have run, since the adapter is made there. It clears and re-adds every
     * feature, so the adapter mirrors features in order.
     */
    public void refresh() {
        adapter.clear();
        for (AppCore.Feature feature : features){
            adapter.add(feature);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        list = (ListView) view.findViewById(R.id.list_container);
        // A fresh adapter per view, so a re-created view starts empty until onStart calls refresh.
        adapter = new CustomAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Posted for every tap, the fuel PIN row included, before any request starts;
                // subscribers get the id that is compared below with a string resource id.
                EventBus.getDefault().post(new FeatureSelectedEvent(adapter.getItem(position).id));

                // Only the fuel PIN row goes on to contact the server from here.
                if(adapter.getItem(position).id == R.string.feature_request_fuel_pin){

                    JSONObject jsonObject = new JSONObject();
                    try{
                        // A JSONException is only logged, and the request still goes out with the
                        // object as built.
                        jsonObject.put("driver_id", AppCore.getInstance().getCurrentUser().Driver_ID);
                    }catch (JSONException e){
                        Ln.e(e);
                    }

                    // Not cancelable, so the user cannot dismiss it while the request runs; both
                    // callbacks cancel it before showing their result.
                    final AlertDialog progressDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("Loading...")
                            .setMessage("Requesting fuel PIN...")
                            .setCancelable(false)
                            .create();
                    progressDialog.show();

                    AppCore.getInstance().getRestService().requestFuelPin(jsonObject.toString(),
                            new Callback<RestService.SimpleResponse>() {
                                @Override
                                public void success(final RestService.SimpleResponse simpleResponse, Response response) {
                                    progressDialog.cancel();
                                    // This is the server's own flag: a response that arrives with
                                    // success false still shows an Error dialog with the server's
                                    // message.
                                    if(simpleResponse.success) {
                                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                }).setCancelable(false).setMessage(simpleResponse.message).setTitle("Success").create();
                                        dialog.show();

                                    }
                                    else{
                                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                                .setPositiveButton("Ok", null)
                                                .setCancelable(false)
                                                .setMessage(simpleResponse.message)
                                                .setTitle("Error").create();
                                        dialog.show();
                                    }
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    // Transport or HTTP errors end here; the user sees the app's
                                    // connection error text and the error is only logged at debug
                                    // level.
                                    progressDialog.cancel();
                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                            .setCancelable(false)
                                            .setPositiveButton("Ok", null)
                                            .setTitle("Error")
                                            .setMessage(getResources().getString(R.string.connection_error))
                                            .create();
                                    alertDialog.show();
                                    Ln.d(retrofitError);
                                }
                            });
                }
            }
        });

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Only the plain list gets a white background; the menu list keeps what the layout sets.
        if(!menu) {
            list.setBackgroundColor(getResources().getColor(R.color.white));
        }
        // Refills the adapter on every start, picking up features added since the last start.
        refresh();
    }

    /**
     * Carries only the tapped feature's id to EventBus subscribers.
     */
    public static class FeatureSelectedEvent {
        private int featureId;

        public FeatureSelectedEvent(int featureId){
            this.featureId = featureId;
        }

        public int getFeatureId(){
            return featureId;
        }
    }
    
    private class CustomAdapter extends ArrayAdapter<AppCore.Feature> {

        public CustomAdapter() {
            // Rows are built by the overridden getView from row_feature, not by ArrayAdapter's own
            // use of this resource.
            super(FeaturesFragment.this.getActivity(), R.layout.fragment_list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AppCore.Feature feature = getItem(position);

            // Recycled rows skip inflation; icon and text are set on every call, so a reused row
            // shows the feature at this position.
            if(convertView == null){
                Log.d(TAG, "Inflating row: " + position);
                LayoutInflater inflater = (LayoutInflater) FeaturesFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_feature, parent, false);
            }

            ImageView arrow = (ImageView) convertView.findViewById(R.id.forward_arrow);
            ImageView rowIcon = (ImageView) convertView.findViewById(R.id.row_icon);
            TextView rowText = (TextView) convertView.findViewById(R.id.row_text);

            if(menu) {
                // Menu rows show a default car image until the menu icon loads.
                Picasso.with(getActivity()).load(feature.menuIconId).placeholder(R.drawable.default_car).into(rowIcon);
                rowText.setTextColor(getResources().getColor(R.color.gray));
                arrow.setVisibility(View.GONE);
            }else{
                Picasso.with(getActivity()).load(feature.listIconId).into(rowIcon);
            }
            rowText.setText(feature.featureName);

            return convertView;
        }

    }
}
