/*
 * Final step of an incident report: on submit it posts the whole report to the rest service. It
 * gathers the report from its arguments, the logged-in user id and the current vehicle from shared
 * preferences, and the driver id from the local user table. The text fields go as one JSON string,
 * and up to five photos, given as file paths under image_1 to image_5, go as JPEG file parts, each
 * null when its key is absent. A blocking dialog covers the request. An accepted report shows the
 * server's message and clears the back stack on Ok, while a rejected or failed call leaves the
 * user here to retry.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.models.User;
import ie.calbenor.merrionfleet.rest.RestService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class IncidentReportLast extends NestableFragment {

    /**
     * Filled from the arguments and stored state each time submit is pressed, not when the
     * fragment is created.
     */
    String details, location, type;
    String driverId, regNumber;
    Date date;
    String locationDetails;

    @InjectView(R.id.cancel) Button cancel;
    @InjectView(R.id.submit) Button submit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_incident_last, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel steps back a single screen rather than clearing the back stack.
                fragmentController.back();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Bundle extras = getArguments();
                details = extras.getString("details");
                location = extras.getString("location");
                type = extras.getString("type");

                final SharedPreferences preferences = AppCore.getInstance().getSharedPreferences();
                // The stored user id is the key into the local user table, which supplies the
                // driver id sent with the report; the vehicle registration comes straight from
                // preferences.
                final String userId = preferences.getString(AppCore.LAST_USER_LOGGED, null);
                regNumber = AppCore.getInstance().getSharedPreferences().getString(AppCore.CURRENT_VEHICLE, null);

                final RuntimeExceptionDao<User, String> userDao = AppCore.getInstance().getDatabaseHelper().getUserRuntimeDao();
                User user = userDao.queryForId(userId);

                driverId = user.Driver_ID;

                Ln.d("Sending incicident report.");

                JSONObject obj = new JSONObject();

                // If a put throws, the error is logged and the report is still sent with the keys
                // added so far.
                try {
                    obj.put("details", details);
                    obj.put("location", location);
                    // The incident date, when one was chosen, as the field showed it.
                    if (extras.containsKey("date"))
                        obj.put("date", new SimpleDateFormat("dd/MM/yyyy").format(new Date(extras.getLong("date"))));
                    obj.put("reg_number", regNumber);
                    obj.put("driver_id", driverId);
                    obj.put("incident_report_type_id", type);
                } catch (JSONException je) {
                    Ln.e(je);
                }

                // The dialog can't be dismissed by the user, so it stays up until one of the
                // callbacks cancels it.
                final AlertDialog progressDialog = new AlertDialog.Builder(fragmentController)
                        .setTitle("Loading...")
                        .setMessage("Sending report...")
                        .setCancelable(false)
                        .create();
                progressDialog.show();

                // call service
                AppCore.getInstance().getRestService().sendIncidentReport(
                        new TypedString(obj.toString()),
                        extras.containsKey("image_1")?new TypedFile("image/jpeg", new File(extras.getString("image_1"))):null,
                        extras.containsKey("image_2")?new TypedFile("image/jpeg", new File(extras.getString("image_2"))):null,
                        extras.containsKey("image_3")?new TypedFile("image/jpeg", new File(extras.getString("image_3"))):null,
                        extras.containsKey("image_4")?new TypedFile("image/jpeg", new File(extras.getString("image_4"))):null,
                        extras.containsKey("image_5")?new TypedFile("image/jpeg", new File(extras.getString("image_5"))):null,
                        new Callback<RestService.SimpleResponse>() {
                            @Override
                            public void success(RestService.SimpleResponse simpleResponse, Response response) {
                                progressDialog.cancel();
                                // success tells whether the server accepted the report; in both
                                // branches the server's message is what the user sees.
                                if(simpleResponse.success) {
                                    final AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Returns to the bottom of the back stack, leaving
                                                    // all the report screens behind.
                                                    fragmentController.clearBackStack();
                                                }
                                            }).setCancelable(false)
                                            .setMessage(simpleResponse.message)
                                            .setTitle("Success")
                                            .create();

                                    dialog.show();
                                } else {
                                    // A rejection keeps this screen and its arguments, so submit
                                    // can be pressed again.
                                    final AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                                            .setPositiveButton("Ok", null)
                                            .setCancelable(false)
                                            .setMessage(simpleResponse.message)
                                            .setTitle("Error")
                                            .create();

                                    dialog.show();
                                }
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                progressDialog.cancel();
                                // Retrofit reports transport and conversion errors here; a generic
                                // connection error is shown and the error is logged.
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
    }

}
