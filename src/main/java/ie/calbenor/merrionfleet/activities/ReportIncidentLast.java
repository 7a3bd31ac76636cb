/*
 * Last step of reporting an incident: on submit it reads the photos, details, location, date and
 * type that the launching intent carries, adds the current vehicle's registration and the current
 * driver's id from AppCore, and uploads it all as one JSON part plus up to five JPEG parts. A
 * progress dialog that cannot be dismissed covers the screen until the request ends. The server's
 * reply then drives a success or error dialog. Confirming success hands the launching intent back
 * as an OK result and closes the screen.
 */
package ie.calbenor.merrionfleet.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.rest.RestService;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class ReportIncidentLast extends RoboFragmentActivity {
    /**
     * Submit starts the upload; cancel closes the screen without setting a result, so the caller
     * sees the default cancelled result.
     */
    @InjectView(R.id.submit) Button accept;
    @InjectView(R.id.cancel) Button cancel;
    /**
     * Kept so the anonymous listeners and Retrofit callbacks can build dialogs on this activity.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue)));
        setContentView(R.layout.fragment_incident_last);
        context = this;

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "pics" extra is read back as a serializable list of files; its size decides
                // how many image slots are filled below.
                List<File> pics = (List<File>) getIntent().getExtras().get("pics");
                String details = getIntent().getStringExtra("details");
                String location = getIntent().getStringExtra("location");
                String date = getIntent().getStringExtra("date");
                String type = getIntent().getStringExtra("type");

                //Sending data
                JSONObject json = new JSONObject();
                try {
                    // Registration and driver id come from AppCore's current vehicle and user, not
                    // from the intent extras.
                    json.put("reg_number", AppCore.getInstance().getCurrentVehicle().Reg_Number);
                    json.put("driver_id", AppCore.getInstance().getCurrentUser().Driver_ID);
                    json.put("details", details);
                    json.put("location", location);
                    json.put("date", date);
                    json.put("incident_report_type_id", type);
                } catch (JSONException e) {
                    Ln.e(e);
                }

                Ln.d("Sending report...");
                // Not cancelable, so the user cannot leave it while the request runs; both
                // callback paths close it.
                final AlertDialog progressDialog = new AlertDialog.Builder(context)
                        .setTitle("Loading...")
                        .setMessage("Sending petition...")
                        .setCancelable(false)
                        .create();

                progressDialog.show();

                Ln.d("Images size: " + pics.size());

                // Each image slot gets the file at that index only when the list is long enough,
                // else null. With 2 pictures, slots one and two are set and three to five are
                // null; any file past the fifth is never sent.
                AppCore.getInstance().getRestService().sendIncidentReport(new TypedString(json.toString()),
                        pics.size() >= 1 ? new TypedFile("image/jpeg", pics.get(0)) : null,
                        pics.size() >= 2 ? new TypedFile("image/jpeg", pics.get(1)) : null,
                        pics.size() >= 3 ? new TypedFile("image/jpeg", pics.get(2)) : null,
                        pics.size() >= 4 ? new TypedFile("image/jpeg", pics.get(3)) : null,
                        pics.size() >= 5 ? new TypedFile("image/jpeg", pics.get(4)) : null,
                        new Callback<RestService.SimpleResponse>() {
                            @Override
                            public void success(RestService.SimpleResponse simpleResponse, Response response) {
                                progressDialog.cancel();
                                // The body's success flag picks the dialog; the server's message
                                // is shown in either case.
                                if(simpleResponse.success){
                                    AlertDialog dialog = new AlertDialog.Builder(context)
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The launching intent is returned as result data,
                                                    // so the caller gets its own extras back.
                                                    Intent in = getIntent();
                                                    // When this activity is embedded in a parent, the
                                                    // result has to be set on the parent for the caller
                                                    // to receive it.
                                                    if(getParent() == null) {
                                                        setResult(Activity.RESULT_OK, in);
                                                    } else {
                                                        getParent().setResult(Activity.RESULT_OK, in);
                                                    }
                                                    finish();
                                                }
                                            })
                                            .setCancelable(false)
                                            .setMessage(simpleResponse.message)
                                            .setTitle("Success")
                                            .create();
                                    dialog.show();
                                } else {
                                    // Here OK only closes the dialog, so the screen stays open and
                                    // the user can submit again.
                                    AlertDialog dialog = new AlertDialog.Builder(context)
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
                                // Network or HTTP failure: the progress dialog closes, a generic
                                // connection error is shown and the error is logged at debug
                                // level.
                                progressDialog.cancel();
                                AlertDialog alertDialog = new AlertDialog.Builder(context)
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
