/*
 * Shows the vehicles stored in the local database as a list and passes the tapped one to a
 * listener. The query runs synchronously every time the view is created, so the list matches the
 * table at that moment. setVehicleListener must be called before any row can be tapped.
 */
package ie.calbenor.merrionfleet.fragments;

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
import ie.calbenor.merrionfleet.models.Vehicle;

/**
 * Lists the vehicles stored at login. Tapping one hands it to the VehicleListener.
 */
public class VehicleChooserFragment extends NestableFragment {

    private VehicleListener vehicleListener;

    public void setVehicleListener(VehicleListener vehicleListener) {
        this.vehicleListener = vehicleListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = new ListView(fragmentController);
        // The row layout's R.id.text view gets each Vehicle's toString(), as ArrayAdapter does
        // when given a text view id.
        final ArrayAdapter<Vehicle> adapter = new ArrayAdapter<>(fragmentController, R.layout.row_basic, R.id.text,
                AppCore.getInstance().getDatabaseHelper().getVehicleRuntimeDao().queryForAll());
        view.setAdapter(adapter);

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The vehicle is looked up through the adapter. The list has no header rows, so
                // the click position is the adapter position.
                vehicleListener.onVehicleSelect(adapter.getItem(position));
            }
        });

        return view;
    }

    /**
     * Implemented by whatever hosts the chooser. It receives the Vehicle object read from the
     * database.
     */
    public interface VehicleListener {
        void onVehicleSelect(Vehicle vehicle);
    }
}
