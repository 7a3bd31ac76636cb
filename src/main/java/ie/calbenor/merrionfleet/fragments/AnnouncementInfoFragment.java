/*
 * Shows the detail of one announcement, identified by an id that comes from the fragment arguments
 * or, after recreation, from saved state. When the view is created, a dialog that cannot be
 * dismissed covers the screen while the REST service is asked for the blog entry. On success the
 * dialog closes and the entry's image, title and HTML text fill the injected views. On failure the
 * dialog closes and, if the fragment is still attached, a connection-error dialog is shown
 * instead.
 */
package ie.calbenor.merrionfleet.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.models.BlogEntry;
import ie.calbenor.merrionfleet.rest.RestService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import roboguice.inject.InjectView;

public class AnnouncementInfoFragment extends NestableFragment {
    private final String TAG = AnnouncementInfoFragment.class.getSimpleName();
    /**
     * Id passed to the detail request; null when the arguments carry no "announcement_id" entry.
     */
    private String announcementId;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The arguments bundle must not be null here, because containsKey is called on it
        // directly.
        if (args.containsKey("announcement_id")) {
            announcementId = args.getString("announcement_id");
        } else {
            announcementId = null;
        }
    }

    @InjectView(R.id.text_title)
    TextView titleView;
    @InjectView(R.id.image)
    ImageView image;
    @InjectView(R.id.text)
    TextView descriptionView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved-state key "announcementId" differs from the argument key "announcement_id", so
        // onCreate must read this same key back.
        outState.putString("announcementId", announcementId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            announcementId = savedInstanceState.getString("announcementId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Because the dialog is not cancelable, only the success or failure callback can close it.
        final AlertDialog loadingDialog = new AlertDialog.Builder(getActivity()).setMessage("Loading...").setCancelable(false).create();
        loadingDialog.show();

        // The request starts before the layout is inflated; the callbacks run later, after this
        // method has returned the inflated view.
        AppCore.getInstance().getRestService().getBlogEntryDetail(announcementId,new Callback<RestService.BlogEntryDetailResponse>()
        {
            @Override
            public void success(RestService.BlogEntryDetailResponse blogEntryDetailResponse, Response response)
            {
                loadingDialog.cancel();
                BlogEntry blogEntry = blogEntryDetailResponse.getBlogEntry();

                // The photo URL may come without a scheme
                blogEntry.photo_url=blogEntry.photo_url.startsWith("http://")||blogEntry.photo_url.startsWith("https://")?blogEntry.photo_url:"http://"+blogEntry.photo_url;
                Log.d(TAG,"Blog entry: "+blogEntry);

                // fit() scales the image to the view's bounds, and centerCrop() crops whatever
                // overflows.
                Picasso.with(getActivity()).load(blogEntry.photo_url).fit().centerCrop().into(image);
                titleView.setText(blogEntry.title);
                // The entry text holds HTML markup, so it is rendered as styled text rather than
                // shown raw.
                descriptionView.setText(Html.fromHtml(blogEntry.text));
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {
                loadingDialog.cancel();
                // Detached meanwhile (e.g. the screen turned): the fragment made in its place asks again.
                if (!isAdded()) return;
                AlertDialog dialog = new AlertDialog.Builder(fragmentController).setTitle("Error").setCancelable(false).setMessage(getResources().getString(R.string.connection_error)).setPositiveButton("Ok",null).create();
                dialog.show();
            }
        });
        return inflater.inflate(R.layout.fragment_announcement, container, false);
    }
}
