/*
 * Shows the current driver's profile from the REST service and lets the driver edit the phone
 * number and address through input dialogs. onViewCreated shows a blocking loading dialog, wires
 * the two edit icons, then requests the driver record; its callback fills the five text views and
 * closes the dialog. Each Save in an edit dialog writes the new value into its text view and then
 * calls saveUserData, which reads both text views back, so the views hold the state shared by
 * loading, editing and saving. A failed load or a successful save leaves the screen by clearing
 * the fragment back stack.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.models.User;
import ie.calbenor.merrionfleet.rest.RestService;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class MyDetailsFragment extends NestableFragment {

	@InjectView(R.id.firstName)
	TextView firstName;
	@InjectView(R.id.lastName)
	TextView lastName;
	@InjectView(R.id.phoneNumber)
	TextView phoneNumber;
	@InjectView(R.id.emailAddress)
	TextView emailAddress;
	@InjectView(R.id.address)
	TextView address;

	@InjectView(R.id.editPhone)
	ImageView editPhone;

	@InjectView(R.id.editAddress)
	ImageView editAddress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mydetails, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A current user must exist here; its Driver_ID keys the profile request, and saveUserData
		// reads it again for the update.
		String driverId = AppCore.getInstance()
				.getCurrentUser().Driver_ID;

		// Not cancelable, so it stays up while the request is pending; both the success and the
		// failure callback cancel it.
		final AlertDialog loadingDialog = new AlertDialog.Builder(getActivity())
				.setMessage("Loading...").setCancelable(false).create();

		loadingDialog.show();

		editPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pre-filled with the shown number, so Save without edits resends the same value;
				// the phone input type selects a dial-pad keyboard.
				final EditText editText = new EditText(fragmentController);
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
				editText.setText(phoneNumber.getText());

				AlertDialog dialog = new AlertDialog.Builder(fragmentController)
						.setTitle("Edit your phone")
						.setNegativeButton("Cancel", null)
						.setPositiveButton("Save", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The text view must be updated before saveUserData, because that
								// method reads the phone number from the view, not from this
								// dialog.
								phoneNumber.setText(editText.getText());
								dialog.cancel();
								saveUserData();
							}
						}).create();

				dialog.setView(editText);
				dialog.show();
			}
		});

		editAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No input type is set, so the address uses the default text keyboard.
				final EditText editText = new EditText(fragmentController);
				editText.setText(address.getText());

				AlertDialog dialog = new AlertDialog.Builder(fragmentController)
						.setTitle("Edit your address")
						.setNegativeButton("Cancel", null)
						.setPositiveButton("Save", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								address.setText(editText.getText());
								dialog.cancel();
								saveUserData();
							}
						}).create();

				dialog.setView(editText);
				dialog.show();
			}
		});


		// The request is asynchronous, so the edit listeners above are already in place when the
		// loading dialog closes.
		AppCore.getInstance()
		.getRestService()
		.getDriverInfo(driverId, new Callback<User>() {
			@Override
			public void success(User user,
					Response response) {
				loadingDialog.cancel();
				firstName.setText(user.First_Name);
				lastName.setText(user.Last_Name);
				phoneNumber.setText(user.Phone_Number);
				emailAddress.setText(user.Email_Address);
				address.setText(user.Address);
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				loadingDialog.cancel();

				AlertDialog dialog = new AlertDialog.Builder(fragmentController)
						.setTitle("Error")
						.setMessage(
								getResources().getString(
										R.string.connection_error))
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Leaves the screen by clearing the back stack, so the driver is
								// not left on a profile with empty fields.
								fragmentController.clearBackStack();
							}
						}).create();

				dialog.show();

				Ln.e(retrofitError);
			}
		});
	}

	/**
	 * Sends phone, address and driver id together as one JSON string, so both editable fields are
	 * resent even when only one changed; after editing only the address, the payload still carries
	 * the current phone text.
	 */
	public void saveUserData() {
		final JSONObject json = new JSONObject();

		try {
			json.put("phone", phoneNumber.getText().toString());
			json.put("address", address.getText().toString());
			json.put("driver_id", AppCore.getInstance().getCurrentUser().Driver_ID);
		} catch (JSONException e) {
			Ln.e(e);
		}

		final AlertDialog loadingDialog = new AlertDialog.Builder(getActivity())
				.setMessage("Loading...").setCancelable(false).create();

		loadingDialog.show();

		AppCore.getInstance().getRestService()
				.updateDriverInfo(json.toString(), new Callback<RestService.SimpleResponse>() {
					@Override
					public void success(RestService.SimpleResponse simpleResponse, Response response) {
						loadingDialog.cancel();

						// The success flag in the body picks the outcome; a response that arrives
						// with success false still shows the server's message as an error.
						if (simpleResponse.success) {
							AlertDialog dialog = new AlertDialog.Builder(
									fragmentController)
									.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// After a confirmed save, OK leaves the screen; on
													// the error branch OK only closes the dialog, so the
													// driver stays here and can edit again.
													fragmentController
															.clearBackStack();
												}
											}).setCancelable(false)
									.setMessage(simpleResponse.message).setTitle("Success")
									.create();

							dialog.show();
						} else {
							AlertDialog dialog = new AlertDialog.Builder(
									fragmentController)
									.setPositiveButton("Ok", null)
									.setCancelable(false)
									.setMessage(simpleResponse.message).setTitle("Error")
									.create();

							dialog.show();
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						loadingDialog.cancel();

						AlertDialog dialog = new AlertDialog.Builder(
								fragmentController).setCancelable(false)
								.setPositiveButton("Ok", null)
								.setTitle("Error")
								.setMessage(getResources().getString(R.string.connection_error))
								.create();

						dialog.show();
						// Transport errors here are logged at debug level, while the load failure
						// logs at error level.
						Ln.d(retrofitError);
					}
				});
	}

}
