/*
 * Login screen that checks the entered email and password against the rest service and reports the
 * outcome through the default EventBus. The register button only posts a RegisterClickEvent. A
 * successful login saves the user and the first vehicle of each of the user's vehicle lists in the
 * local database, sets the user on AppCore and then posts a LoginEvent. The fragment itself never
 * navigates. Empty fields block the request, a rejected login shows the server's message and a
 * transport failure shows the connection error.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import de.greenrobot.event.EventBus;

import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.models.User;
import ie.calbenor.merrionfleet.models.Vehicle;
import ie.calbenor.merrionfleet.rest.RestService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.util.Ln;

public class LoginFragment extends Fragment {

    private final String TAG = LoginFragment.class.getSimpleName();

    EditText email;
    EditText password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        Button registerButton = (Button) view.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new RegisterListener());

        Button loginButton = (Button) view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new LoginListener());

        email = (EditText) view.findViewById(R.id.emailInput);
        password = (EditText) view.findViewById(R.id.passwordInput);

        return view;
    }



    /**
     * Leaves the response to a register tap to whatever subscribes to RegisterClickEvent.
     */
    private class RegisterListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            EventBus.getDefault().post(new RegisterClickEvent());
        }
    }

    private class LoginListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Nothing is sent unless both fields are filled.
            if(checkFields()) {
                final RuntimeExceptionDao<User, String> userDao = AppCore.getInstance().getDatabaseHelper().getUserRuntimeDao();
                final RuntimeExceptionDao<Vehicle, String> vehicleDao = AppCore.getInstance().getDatabaseHelper().getVehicleRuntimeDao();

                final RestService restService = AppCore.getInstance().getRestService();
                User user = new User();
                user.Email_Address = email.getText().toString();
                user.password = password.getText().toString();

                // Credentials go to the service as a JSON string with email and password keys; a
                // JSONException is only logged.
                JSONObject obj = new JSONObject();

                try {
                    obj.put("email", user.Email_Address);
                    obj.put("password", user.password);
                } catch (JSONException e) {
                    Ln.e(e);
                }

                Log.d(TAG, "Requesting login: " + user.Email_Address);

                // The dialog can't be dismissed by the user, so the screen stays covered until
                // either callback closes it.
                final AlertDialog loadingDialog = new AlertDialog.Builder(LoginFragment.this.getActivity())
                        .setMessage("Loading...")
                        .setCancelable(false)
                        .create();
                loadingDialog.show();

                restService.loginUser(obj.toString(), new Callback<RestService.UserResponse>() {
                    @Override
                    public void success(RestService.UserResponse userResponse, Response response) {
                        loadingDialog.cancel();

                        Log.d(TAG, "Response: " + response + " url " + response.getUrl());
                            if(userResponse.success) {
                                User u = userResponse.User;

                                // Each entry of vehicles is itself a list, and only its first
                                // element is saved. For [[A], [B, C]], vehicles A and B are
                                // stored. createOrUpdate inserts a row or updates the one with the
                                // same id.
                                for(List<Vehicle> v : u.vehicles) {
                                    vehicleDao.createOrUpdate(v.get(0));
                                }

                                userDao.createOrUpdate(u);

                                // Set after the database writes, so the stored rows and AppCore
                                // hold the user before LoginEvent goes out.
                                AppCore.getInstance().setUser(userResponse.User);

                                // Subscribers to LoginEvent decide what follows a successful
                                // login.
                                EventBus.getDefault().post(new LoginEvent());
                            } else {
                                AlertDialog dialog = new AlertDialog.Builder(LoginFragment.this.getActivity())
                                        .setTitle("Error")
                                        .setMessage(userResponse.message)
                                        .setCancelable(false)
                                        .setPositiveButton("Ok", null)
                                        .create();

                                dialog.show();

                                Log.d(RegisterFragment.class.getSimpleName(), "Response: " + userResponse.message);
                            }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        loadingDialog.cancel();

                        AlertDialog alertDialog = new AlertDialog.Builder(LoginFragment.this.getActivity())
                                .setTitle("Error")
                                .setMessage(getResources().getString(R.string.connection_error))
                                .setCancelable(false)
                                .setPositiveButton("Ok", null)
                                .create();

                        alertDialog.show();

                    }
                });
            }
        }

        /**
         * Tests both fields without stopping early, so each empty one gets its error; only
         * emptiness is checked.
         */
        private boolean checkFields() {
            boolean valid = true;

            if(email.getText().toString().isEmpty()) {
                valid = false;
                email.setError(getResources().getString(R.string.error_empty_field));
            }

            if(password.getText().toString().isEmpty()) {
                valid = false;
                password.setError(getResources().getString(R.string.error_empty_field));
            }

            return valid;
        }
    }

    /**
     * Marker event: EventBus delivers events by their class, so it carries no data.
     */
    public static class LoginEvent {

    }

    public static class RegisterClickEvent {

    }
}
