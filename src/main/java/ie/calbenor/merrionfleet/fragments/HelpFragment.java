/*
 * Shows contact details and action rows for the current driver: a phone number that opens the
 * dialer, an email address that opens a mail chooser, a callback request and a fuel PIN request.
 * Once cached, the phone and email come from shared preferences. Until then they come from a
 * server attributes call whose success stores and shows them. Both server requests show a
 * non-cancelable progress dialog, then a Success or Error dialog with the server's message, or the
 * connection error text on failure. requestFuelPin is static and takes the controller as its
 * context, so it runs without an instance of this fragment.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.android.navigation.NestableFragmentController;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.rest.RestService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class HelpFragment extends NestableFragment {

    /**
     * Filled by RoboGuice view injection; the code touches them only after super.onViewCreated.
     */
    @InjectView(R.id.phoneNumber) TextView phoneNumber;
    @InjectView(R.id.emailAddress) TextView email;
    @InjectView(R.id.callback) LinearLayout callback;
    @InjectView(R.id.fuel) LinearLayout fuel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Read once per view and captured by the click handlers, so a change of user is seen only
        // when the view is made again.
        final String driverId = AppCore.getInstance().getCurrentUser().Driver_ID;
        final SharedPreferences preferences = AppCore.getInstance().getSharedPreferences();

        // Only the phone key decides whether to fetch: if phone is cached but email is not, email
        // shows an empty string and no request is made.
        if(!preferences.contains("merrion_phone")) {
            AppCore.getInstance().getRestService().getMerrionAttributes(new Callback<List<RestService.MerrionAttributeBundle>>() {
                @Override
                public void success(
                        List<RestService.MerrionAttributeBundle> strings,
                        Response response) {

                    // Each bundle carries one name/value pair in Config. Names other than email
                    // and phone are ignored, and a repeated name leaves the later value.
                    for(RestService.MerrionAttributeBundle attributeBundle : strings){
                        RestService.MerrionAttributeBundle.MerrionAttribute merrionAttribute = attributeBundle.Config;
                        if (merrionAttribute.name.equals("email")) {
                            // Cached before display so the next view skips the request; apply
                            // writes in the background.
                            preferences.edit().putString("merrion_email", merrionAttribute.value).apply();
                            HelpFragment.this.email.setText(merrionAttribute.value);
                        } else if (merrionAttribute.name.equals("phone")) {
                            preferences.edit().putString("merrion_phone", merrionAttribute.value).apply();
                            HelpFragment.this.phoneNumber.setText(merrionAttribute.value);
                        }
                    }
                }

                // On failure nothing is cached or shown, so both fields keep the layout's text and
                // the next view tries again.
                @Override
                public void failure(RetrofitError retrofitError) {
                }
            });
        }else{
            // An empty string if the key is missing.
            phoneNumber.setText(preferences.getString("merrion_phone", ""));
            email.setText(preferences.getString("merrion_email", ""));
        }

        phoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
                // Dials the text the view shows, so before the fetch fills it the dialer gets
                // whatever the layout holds.
                intent.setData(Uri.parse("tel:" + phoneNumber.getText()));
                startActivity(intent);
            }
        });

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI offers only apps that handle email addresses.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto", email.getText().toString(), null));
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });

        callback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controller serves as the Context for all dialogs here.
                final AlertDialog progressDialog = new AlertDialog.Builder(fragmentController)
                        .setTitle("Loading...")
                        .setMessage("Requesting callback...")
                        .setCancelable(false)
                        .create();
                progressDialog.show();

                // The driver id goes as a plain argument, unlike the fuel PIN request, which sends
                // a JSON string.
                AppCore.getInstance().getRestService().requestCallback(driverId, new Callback<RestService.SimpleResponse>() {
                    @Override
                    public void success(final RestService.SimpleResponse simpleResponse, Response response) {
                        progressDialog.cancel();
                        if(simpleResponse.success) {
                            AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only a successful callback request clears the back
                                            // stack, when Ok is pressed; error dialogs leave
                                            // navigation as it is.
                                            fragmentController.clearBackStack();
                                        }
                                    }).setCancelable(false).setMessage(simpleResponse.message).setTitle("Success").create();
                            dialog.show();

                        }
                        else{
                            AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                                    .setPositiveButton("Ok", null)
                                    .setCancelable(false)
                                    .setMessage(simpleResponse.message)
                                    .setTitle("Error").create();
                            dialog.show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        progressDialog.cancel();
                        AlertDialog alertDialog = new AlertDialog.Builder(fragmentController)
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
        });

        fuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the static fuel PIN flow with this fragment's controller.
                requestFuelPin(driverId, fragmentController);
            }
        });
    }

    /**
     * context must be able to host dialogs; it also supplies the connection error string, so this
     * needs no fragment resources.
     */
    public static void requestFuelPin(String driverId, final NestableFragmentController context){

        JSONObject jsonObject = new JSONObject();

        try{
            // A JSONException is only logged, and the request still goes out with the object as
            // built.
            jsonObject.put("driver_id", driverId);
        }catch (JSONException e){
            Ln.e(e);
        }

        // Shown before the request, and each callback cancels it first.
        final AlertDialog progressDialog = new AlertDialog.Builder(context)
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
                        // The server's success flag picks the dialog title; its message is shown
                        // either way.
                        if(simpleResponse.success) {
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).setCancelable(false).setMessage(simpleResponse.message).setTitle("Success").create();
                            dialog.show();

                        }
                        else{
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                    .setPositiveButton("Ok", null)
                                    .setCancelable(false)
                                    .setMessage(simpleResponse.message)
                                    .setTitle("Error").create();
                            dialog.show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // Transport or HTTP failures land here; the user sees the generic
                        // connection error and the error is logged at debug level.
                        progressDialog.cancel();
                        AlertDialog alertDialog = new AlertDialog.Builder(context)
                                .setCancelable(false)
                                .setPositiveButton("Ok", null)
                                .setTitle("Error")
                                .setMessage(context.getString(R.string.connection_error))
                                .create();
                        alertDialog.show();
                        Ln.d(retrofitError);
                    }
                });
    }
}
