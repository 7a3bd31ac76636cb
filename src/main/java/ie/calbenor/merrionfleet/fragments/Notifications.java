/*
 * Shows the notifications returned by the REST service in a list. The view is inflated from a list
 * layout and an empty adapter is attached. The asynchronous getNotifications callback then appends
 * each response's PushNotification, and every add refreshes the list. On failure nothing is added,
 * so the list stays empty. Each row shows the message and the datetime, formatted as
 * year/month/day and 24-hour time.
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
import ie.calbenor.merrionfleet.models.PushNotification;
import ie.calbenor.merrionfleet.rest.RestService;

import java.text.SimpleDateFormat;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;

/**
 * Lists the push notifications from the server, message and date.
 */
public class Notifications extends NestableFragment {

    /**
     * Filled in by view injection from the inflated layout. onViewCreated reads it only after
     * calling super.
     */
    @InjectView(R.id.list_container) ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is attached while empty, before the request, so results can be added as they
        // arrive. ArrayAdapter.add notifies the list by default.
        final NotificationAdapter adapter = new NotificationAdapter();
        list.setAdapter(adapter);

        AppCore.getInstance().getRestService().getNotifications(new Callback<List<RestService.NotificationResponse>>() {
            @Override
            public void success(List<RestService.NotificationResponse> notificationResponses, Response response) {
                for (RestService.NotificationResponse n : notificationResponses) {
                    // Each response wraps one notification in a field, and only that object goes
                    // into the list.
                    adapter.add(n.PushNotification);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }

    private class NotificationAdapter extends ArrayAdapter<PushNotification> {

        public NotificationAdapter() {
            // fragmentController serves as the Context. No item list is passed, so the adapter
            // starts empty and grows only through add.
            super(fragmentController, R.layout.row_book);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new one is inflated only when the list has none to reuse.
            if (convertView == null) {
                convertView = ((LayoutInflater) fragmentController.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.row_book, parent, false);
            }

            PushNotification notification = getItem(position);

            // The pattern produces zero-padded 24-hour fields, so five past nine in the morning
            // shows as 09:05:00.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            TextView text = (TextView) convertView.findViewById(R.id.text);
            TextView date = (TextView) convertView.findViewById(R.id.date);
            text.setText(notification.message);
            // SimpleDateFormat.format takes a Date or a Number, so datetime must be one of those.
            date.setText(sdf.format(notification.datetime));

            return convertView;
        }
    }
}
