/*
 * Lists service categories fetched from the REST service and, on a tap, opens
 * BookServiceInputFragment with the tapped category's id under "service_category_id". onCreateView
 * builds the list and its adapter and installs the click handler. It then shows a modal progress
 * dialog and starts the request. The callback fills the adapter on success, or closes the progress
 * and shows an error dialog whose Ok clears the back stack. fragmentController serves as the
 * Context for every view and dialog here.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.models.Service;
import ie.calbenor.merrionfleet.rest.RestService;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.util.Ln;

public class BookServiceServiceCategoryFragment extends NestableFragment {
    /**
     * Holds the fetched categories; the click handler reads it by position, so a tapped row and
     * the id it sends stay aligned.
     */
    ServiceAdapter adapter;
    ListView view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare ListView is the whole screen; no layout is inflated.
        view = new ListView(fragmentController);
        adapter = new ServiceAdapter();
        view.setAdapter(adapter);

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookServiceInputFragment fragment = new BookServiceInputFragment();
                Bundle extras = new Bundle();
                extras.putString("service_category_id", adapter.getItem(position).id);
                fragment.setArguments(extras);

                fragmentController.loadFragment(R.id.fragment_container, fragment, true);
            }
        });

        // Not cancelable, so the user waits for the request to end; each callback closes it with
        // cancel().
        final AlertDialog progressDialog = new AlertDialog.Builder(fragmentController)
                .setTitle("Loading...")
                .setMessage("Requesting service categories...")
                .setCancelable(false)
                .create();
        progressDialog.show();

        AppCore.getInstance().getRestService().getServiceCategoryList(new Callback<List<RestService.ServiceCategoryBundle>>() {
            @Override
            public void success(List<RestService.ServiceCategoryBundle> serviceCategoryBundles, Response response) {
                progressDialog.cancel();
                // Clearing first means a repeated success replaces the rows rather than adding to
                // them; each add refreshes the list by itself.
                adapter.clear();
                for (RestService.ServiceCategoryBundle c : serviceCategoryBundles) {
                    adapter.add(c.ServiceCategory);
                }

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                progressDialog.cancel();
                // Detached meanwhile (e.g. the screen turned): the fragment made in its place asks again.
                if (!isAdded()) return;
                AlertDialog alertDialog = new AlertDialog.Builder(fragmentController)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Ok leaves the booking flow entirely rather than staying on an
                                // empty list.
                                fragmentController.clearBackStack();
                            }
                        })
                        .setTitle("Error")
                        .setMessage(getResources().getString(R.string.connection_error))
                        .create();
                alertDialog.show();
                // Logged at debug level only, after the dialog is up.
                Ln.d(retrofitError);

            }
        });

        return view;
    }

    /**
     * ArrayAdapter shows each category's toString() in the R.id.text view of row_basic.
     */
    private class ServiceAdapter extends ArrayAdapter<Service.ServiceCategory> {
        public ServiceAdapter() {
            super(fragmentController, R.layout.row_basic, R.id.text);
        }
    }
}
