/*
 * Lists the services in one category and, on a tap, opens BookServiceGarageFragment with the
 * chosen service's id under "service_id". The category id arrives through setArguments and is
 * written to the saved state by onSaveInstanceState. When a saved state carries it, onCreateView
 * takes it back from there before the request uses it. onCreateView then builds the list, shows a
 * modal progress dialog and asks the REST service for that category's services. The callback fills
 * the adapter, or shows an error dialog whose Ok clears the back stack.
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

public class BookServiceServiceFragment extends NestableFragment {
    ListView list;
    ServiceAdapter adapter;
    /**
     * Key passed to getServices; set by setArguments or restored in onCreateView, and it must be
     * in place before onCreateView sends the request.
     */
    String categoryId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved value wins over the one from arguments; since onSaveInstanceState always writes
        // the key, a saved null is read back as null.
        if (savedInstanceState != null && savedInstanceState.containsKey("service_category_id"))
            categoryId = savedInstanceState.getString("service_category_id");

        list = new ListView(fragmentController);
        adapter = new ServiceAdapter();
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookServiceGarageFragment fragment = new BookServiceGarageFragment();
                Bundle extras = new Bundle();
                extras.putString("service_id", adapter.getItem(position).id);
                fragment.setArguments(extras);

                fragmentController.loadFragment(R.id.fragment_container, fragment, true);
            }
        });

        // Modal and not cancelable; cancel() in either callback is the only way it closes.
        final AlertDialog progressDialog = new AlertDialog.Builder(fragmentController)
                .setTitle("Loading...")
                .setMessage("Requesting service list...")
                .setCancelable(false)
                .create();
        progressDialog.show();

        AppCore.getInstance().getRestService().getServices(categoryId, new Callback<List<RestService.ServiceBundle>>() {
            @Override
            public void success(List<RestService.ServiceBundle> serviceBundles, Response response) {
                progressDialog.cancel();
                // Clearing first keeps a repeated success from doubling the rows.
                adapter.clear();
                for (RestService.ServiceBundle c : serviceBundles) {
                    adapter.add(c.Service);
                }
                // Redraws the list once the rebuild is done.
                adapter.notifyDataSetChanged();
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
                                fragmentController.clearBackStack();
                            }
                        })
                        .setTitle("Error")
                        .setMessage(getResources().getString(R.string.connection_error))
                        .create();
                alertDialog.show();
                Ln.d(retrofitError);

            }
        });


        return list;
    }

    @Override
    public void setArguments(Bundle args) {
        // Passes args to the framework and also keeps the category id in a field; args must not be
        // null, since containsKey is called on it.
        super.setArguments(args);
        if (args.containsKey("service_category_id"))
            categoryId = args.getString("service_category_id");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written even when null, so a restore then finds the key and reads null back.
        outState.putString("service_category_id", categoryId);
    }

    /**
     * Shows each Service's toString() in R.id.text of row_basic, with items by position matching
     * what the click handler reads.
     */
    private class ServiceAdapter extends ArrayAdapter<Service> {
        public ServiceAdapter() {
            super(fragmentController, R.layout.row_basic, R.id.text);
        }
    }
}
