/*
 * Collects a new driver's name, email, phone and password, checks them on the device and posts
 * them to the REST registration endpoint. Results leave the screen through EventBus:
 * AmendClickEvent when Cancel is tapped, and RegisterEvent after a registration that returns an
 * active user. The register handler first runs checkFields, then builds a JSON payload from the
 * inputs and shows a blocking loading dialog that both callbacks close. For an inactive account it
 * shows the server message and pops the screen; for an active one it stores the vehicles and the
 * user locally and sets the current user before posting the event.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class RegisterFragment extends Fragment {
	/**
	 * Assigned in onCreateView and read by the click handlers, so they are valid only once the
	 * view exists.
	 */
	private EditText name;
	private EditText lastName;
	private EditText email;
	private EditText phone;
	private EditText password;
	private EditText repeatPassword;

	private final String TAG = RegisterFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register, container,
				false);

		// The cancel button gets the amend handler, which only posts an event and leaves
		// navigation to its subscriber.
		Button amendButton = (Button)view.findViewById(R.id.cancelButton);
		amendButton.setOnClickListener(new OnAmendClick());

		Button registerButton = (Button)view.findViewById(R.id.registerButton);
		registerButton.setOnClickListener(new OnRegisterClick());

		name = (EditText) view.findViewById(R.id.nameInput);
		lastName = (EditText) view.findViewById(R.id.lastNameInput);
		email = (EditText) view.findViewById(R.id.emailInput);
		phone = (EditText) view.findViewById(R.id.phoneInput);
		password = (EditText) view.findViewById(R.id.passwordInput);
		repeatPassword = (EditText) view
				.findViewById(R.id.repeatPasswordInput);

		return view;
	}

	private class OnAmendClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			EventBus.getDefault().post(new RegisterFragment.AmendClickEvent());
		}
	}

	private class OnRegisterClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Nothing is sent unless every field passes.
			if (checkFields()) {
				final RuntimeExceptionDao<User, String> dao = AppCore
						.getInstance().getDatabaseHelper()
						.getUserRuntimeDao();
				final RestService restService = AppCore.getInstance()
						.getRestService();

				// This User only feeds the JSON payload; the record stored on success is the one
				// returned by the server.
				final User user = new User();
				user.First_Name = name.getText().toString();
				user.Last_Name = lastName.getText().toString();
				user.Email_Address = email.getText().toString();
				user.Phone_Number = phone.getText().toString();
				user.password = password.getText().toString();

				final JSONObject json = new JSONObject();

				try {
					// Key names differ from the model fields; for example, Last_Name is sent as
					// surname.
					json.put("email", user.Email_Address);
					json.put("first_name", user.First_Name);
					json.put("surname", user.Last_Name);
					json.put("phone_number", user.Phone_Number);
					json.put("password", user.password);
				} catch (JSONException e) {
					Ln.e(e);
				}

				Log.d(TAG, "Requesting registration");

				final AlertDialog loadingDialog = new AlertDialog.Builder(
						getActivity()).setMessage("Loading...")
						.setCancelable(false).create();
				loadingDialog.show();

				restService.registerUser(json.toString(),
						new Callback<RestService.UserResponse>() {

							@Override
							public void success(RestService.UserResponse userResponse,
									Response response) {
								loadingDialog.cancel();

								if (userResponse.success) {
									// With is_active 0 nothing is stored locally; the server
									// message is shown, and OK pops this screen.
									if (userResponse.is_active == 0) {
										AlertDialog dialog = new AlertDialog.Builder(
												getActivity())
												.setTitle("Registered!")
												.setMessage(
														userResponse.message)
												.setCancelable(false)
												.setPositiveButton(
														"Ok",
														new android.content.DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																dialog.cancel();
																getFragmentManager()
																		.popBackStack();
															}
														}).create();
										dialog.show();
									} else {
										// vehicles is a list of lists, and only the first vehicle
										// of each inner list is stored; createOrUpdate lets an
										// existing row be overwritten instead of duplicated.
										for (List<Vehicle> v : userResponse.User.vehicles) {
											AppCore.getInstance().getDatabaseHelper().getVehicleRuntimeDao().createOrUpdate(v.get(0));
										}
										// Vehicles are written before the user, and setUser runs
										// before the event, so RegisterEvent subscribers find the
										// current user already set.
										dao.createOrUpdate(userResponse.User);

										AppCore.getInstance().setUser(userResponse.User);
										
										EventBus.getDefault()
												.post(new RegisterFragment.RegisterEvent());
									}
								} else {
									AlertDialog dialog = new AlertDialog.Builder(
											getActivity())
											.setTitle("Sorry but...")
											.setMessage(userResponse.message).setCancelable(false)
											.setPositiveButton("Ok", null)
											.create();

									dialog.show();

									// The success flag in the body, not the HTTP status, selects
									// this branch.
									Log.d(RegisterFragment.class.getSimpleName(), "Response: " + userResponse.message);
								}
							}

							@Override
							public void failure(RetrofitError retrofitError) {
								loadingDialog.cancel();
								AlertDialog alertDialog = new AlertDialog.Builder(
										getActivity())
										.setTitle("Error")
										.setMessage(
												getResources()
														.getString(
																R.string.connection_error))
										.setCancelable(false)
										.setPositiveButton("Ok", null).create();
								
								alertDialog.show();
							}
						});
			}
		}

		/**
		 * Checks every field, so all errors show at once. An empty password reports the
		 * empty-field error and skips the match check; password abc with repeat abd marks both
		 * fields with the mismatch error. Input is not trimmed, so a single space counts as
		 * filled.
		 */
		private boolean checkFields() {
			boolean validated = true;

			if (name.getText().toString().isEmpty()) {
				name.setError(getResources().getString(R.string.error_empty_field));
				validated = false;
			}

			if (lastName.getText().toString().isEmpty()) {
				lastName.setError(getResources().getString(R.string.error_empty_field));
				validated = false;
			}

			if (email.getText().toString().isEmpty()) {
				email.setError(getResources().getString(R.string.error_empty_field));
				validated = false;
			}

			if (phone.getText().toString().isEmpty()) {
				phone.setError(getResources().getString(R.string.error_empty_field));
				validated = false;
			}

			if (password.getText().toString().isEmpty()) {
				password.setError(getResources().getString(R.string.error_empty_field));
				validated = false;
			} else {
				if (!password.getText().toString()
						.equals(repeatPassword.getText().toString())) {
					password.setError(getResources().getString(R.string.error_password_match));
					repeatPassword.setError(getResources().getString(R.string.error_password_match));
					validated = false;
				}
			}

			return validated;
		}
	}

	/**
	 * Posted only after an active user has been stored and set as current.
	 */
	public static class RegisterEvent {

	}
	
	/**
	 * Posted when the cancel button is tapped.
	 */
	public static class AmendClickEvent {

	}
}
