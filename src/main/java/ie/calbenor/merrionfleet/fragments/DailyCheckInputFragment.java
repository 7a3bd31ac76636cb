/*
 * Shows the daily-check questions fetched from the REST service as an editable list and posts the
 * answers back with the current vehicle's registration and the current user's driver id.
 * onViewCreated wires the two buttons, attaches the adapter and calls populateAdapter, which fills
 * it. Each row writes the user's input straight into its Question's response field, and accept
 * reads those fields back to build the request. Progress and results appear in modal dialogs. A
 * refused submission stays on screen so it can be sent again, while a confirmed one clears the
 * back stack.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.models.Question;
import ie.calbenor.merrionfleet.models.User;
import ie.calbenor.merrionfleet.models.Vehicle;
import ie.calbenor.merrionfleet.rest.RestService;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.RoboGuice;
import roboguice.inject.ContextSingleton;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class DailyCheckInputFragment extends NestableFragment {

    @InjectView(R.id.question_list_view)
    ListView questionList;

    CustomAdapter adapter;

    @InjectView(R.id.accept)
    Button accept;
    @InjectView(R.id.cancel)
    Button cancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_daily_check_input, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The @InjectView fields are read only after this call.
        super.onViewCreated(view, savedInstanceState);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) fragmentController.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard an open text row may have raised, before the back stack is
                // cleared; the token identifies the window, so any view in it serves.
                imm.hideSoftInputFromWindow(cancel.getWindowToken(), 0);

                fragmentController.clearBackStack();
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) fragmentController.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Uses cancel's token as well, since it belongs to the same window as accept.
                imm.hideSoftInputFromWindow(cancel.getWindowToken(), 0);

                ArrayList<Question> answers = new ArrayList<>();
                // Walks the adapter in row order, so answers go out in the order the server listed
                // the questions.
                for (int i = 0; i < adapter.getCount(); i++) {
                    Question q = adapter.getItem(i);
                    // Sends a copy with the answer in value. An unanswered "boolean" question
                    // sends "false", any other unanswered question sends null, and an answer is
                    // sent as typed. The shown question keeps its type in value, so the rows and
                    // a resend after a refusal still read it. value must not be null.
                    Question a = new Question();
                    a.id = q.id;
                    a.name = q.name;
                    a.value = q.response == null ? (q.value.equals("boolean") ? "false" : null) : q.response;
                    answers.add(a);
                }

                // Both must be set, since their fields are read below with no null check.
                User user = AppCore.getInstance().getCurrentUser();
                Vehicle vehicle = AppCore.getInstance().getCurrentVehicle();

                final AlertDialog progressDialog = new AlertDialog.Builder(fragmentController)
                        .setTitle("Loading...")
                        .setMessage("Sending answers...")
                        .setCancelable(false)
                        .create();
                progressDialog.show();

                JSONObject json = new JSONObject();
                try {
                    json.put("reg_number", vehicle.Reg_Number);
                    json.put("driver_id", user.Driver_ID);
                    // Gson leaves out null fields by default, so an unanswered non-boolean
                    // question goes out with only id and name, and response, never set on the
                    // copy, is absent. The string is parsed back into a JSONArray so it nests as
                    // an array rather than as a quoted string.
                    json.put("questions", new JSONArray(new Gson().toJson(answers)));
                } catch (JSONException e) {
                }
                // Logs the whole request body at debug level.
                Ln.d(json.toString());

                AppCore.getInstance().getRestService().postQuestions(json.toString(), new Callback<RestService.SimpleResponse>() {
                    @Override
                    public void success(RestService.SimpleResponse simpleResponse, Response response) {
                        progressDialog.cancel();
                        // The server's own flag decides; an HTTP success carrying success false
                        // still counts as a refusal.
                        if (simpleResponse.success) {

                            AlertDialog dialog = new AlertDialog.Builder(fragmentController)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Only a confirmed submission leaves the screen.
                                            fragmentController.clearBackStack();
                                        }
                                    })
                                    .setCancelable(false)
                                    .setMessage(simpleResponse.message)
                                    .setTitle("Success")
                                    .create();
                            dialog.show();
                        } else {
                            // Ok just closes this dialog; the answers stay in the rows for another
                            // try.
                            AlertDialog dialog = new AlertDialog.Builder(fragmentController)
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
                        // Says nothing once the screen has been left: no activity shows it.
                        if (getActivity() == null)
                            return;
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

        adapter = new CustomAdapter();
        questionList.setAdapter(adapter);

        populateAdapter();


    }

    /**
     * Fetches the questions and replaces the adapter's contents with each bundle's Config, so
     * calling it again reloads the list. The progress dialog is modal and closes in either
     * callback.
     */
    public void populateAdapter() {
        final AlertDialog progressDialog = new AlertDialog.Builder(fragmentController)
                .setTitle("Loading...")
                .setMessage("Getting questions...")
                .setCancelable(false)
                .create();
        progressDialog.show();

        AppCore.getInstance().getRestService().getQuestions(new Callback<List<RestService.QuestionListResponse.QuestionBundle>>() {
            @Override
            public void success(List<RestService.QuestionListResponse.QuestionBundle> questionBundles, Response response) {
                progressDialog.cancel();
                // A null list leaves whatever rows were already shown.
                if (questionBundles != null) {
                    adapter.clear();
                    for (RestService.QuestionListResponse.QuestionBundle questionBundle : questionBundles) {
                        adapter.add(questionBundle.Config);
                    }
                }


            }

            @Override
            public void failure(RetrofitError retrofitError) {
                progressDialog.cancel();
                // As when sending: no dialog once the fragment has no activity.
                if (getActivity() == null)
                    return;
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

    /**
     * Answer state lives in the Question objects, not in the views; each row is drawn from getItem
     * and writes back into that same object.
     */
    @ContextSingleton
    private class CustomAdapter extends ArrayAdapter<Question> {
        @Inject
        LayoutInflater inflater;

        public CustomAdapter() {
            super(fragmentController, R.layout.row_question);
            // Fills the @Inject inflater from fragmentController's injector; views are not
            // injected, as the adapter has none.
            RoboGuice.getInjector(fragmentController).injectMembersWithoutViews(this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is never reused, so each row is new and carries only its own listeners.
            // A watcher or click handler from an earlier draw therefore cannot write into another
            // question.
            View view = inflater.inflate(R.layout.row_question, parent, false);
            TextView title = (TextView) view.findViewById(R.id.question_title);
            final ToggleButton toggle = (ToggleButton) view.findViewById(R.id.question_boolean);
            final EditText text = (EditText) view.findViewById(R.id.question_text);

            final Question question = getItem(position);
            title.setText(question.name);

            // value holds the question's type and must not be null here; "boolean" rows get the
            // toggle, any other type the text field.
            if (question.value.equals("boolean")) {
                toggle.setVisibility(View.VISIBLE);
                // Checked only for a response that reads "true" ignoring case; null, empty or any
                // other text shows unchecked.
                toggle.setChecked((question.response != null && !question.response.isEmpty() ? Boolean.parseBoolean(question.response) : false));
                toggle.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Stores "true" or "false", the strings accept later sends as they are.
                        question.response = String.valueOf(toggle.isChecked());
                    }
                });
            } else {
                text.setVisibility(View.VISIBLE);
                // Each text row takes focus as it is drawn.
                text.requestFocus();
                text.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Keeps response in step with every edit, so accept sees what is typed
                        // without reading the views.
                        question.response = text.getText().toString();
                    }
                });
                // Runs after the watcher is attached, so it fires afterTextChanged too. A drawn
                // text row therefore always leaves response non-null, an empty string where it was
                // null.
                text.setText(question.response);
            }

            return view;
        }
    }
}
