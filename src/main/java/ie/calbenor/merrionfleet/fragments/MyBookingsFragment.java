/*
 * Lists the bookings of the current vehicle and driver. onViewCreated sets an empty adapter on the
 * list, then sends the registration number and driver id as a JSON string to the rest service. It
 * adds each returned booking's BookService to the adapter. A failed request or a null reply leaves
 * the list empty and tells the user nothing.
 */
package ie.calbenor.merrionfleet.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.models.Booking;
import ie.calbenor.merrionfleet.rest.RestService;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;

public class MyBookingsFragment extends NestableFragment {

    @InjectView(R.id.list_container) ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final BookAdapter adapter = new BookAdapter();
        list.setAdapter(adapter);

        JSONObject request = new JSONObject();
        // The request is sent only if both puts succeed, because the call sits inside the same
        // try.
        try {
            request.put("reg_number", AppCore.getInstance().getCurrentVehicle().Reg_Number);
            request.put("driver_id", AppCore.getInstance().getCurrentUser().Driver_ID);

            AppCore.getInstance().getRestService().getMyBookings(request.toString(), new Callback<RestService.BookingResponse>() {
                @Override
                public void success(RestService.BookingResponse bookingResponse, Response response) {
                    if(bookingResponse != null) {
                        // ArrayAdapter notifies the list after each add by default, so the rows
                        // show up as they are added.
                        for(RestService.BookingResponse.BookingBundle b : bookingResponse.data) {
                            adapter.add(b.BookService);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {

                }
            });

        } catch (JSONException j) {
            j.printStackTrace();
        }



    }

    private class BookAdapter extends ArrayAdapter<Booking> {

        public BookAdapter() {
            super(fragmentController, R.layout.row_book);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is passed in for reuse.
            if(convertView == null) {
                convertView = ((LayoutInflater) fragmentController.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.row_book, parent, false);
            }

            Booking book = getItem(position);

            // Shows the booking's service name and its creation time as year/month/day with a
            // 24-hour clock.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            TextView text = (TextView) convertView.findViewById(R.id.text);
            TextView date = (TextView) convertView.findViewById(R.id.date);
            text.setText(book.Service.name);
            date.setText(sdf.format(book.created));

            return convertView;
        }
    }
}
