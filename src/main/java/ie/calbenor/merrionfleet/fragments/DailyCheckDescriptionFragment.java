/*
 * Shows the current vehicle's make, model and registration over a blurred copy of its photo, with
 * a round-cropped copy as the profile picture, and offers to start the daily check. The vehicle
 * fields are filled only when the last logged-in user is found in the local database and the local
 * vehicle table has at least one row. Otherwise the layout's own texts and images remain. Cancel
 * goes back; accept opens DailyCheckInputFragment.
 */
package ie.calbenor.merrionfleet.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v8.renderscript.RenderScript;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ie.calbenor.android.extras.picasso.BlurTransformation;
import ie.calbenor.android.extras.picasso.CircleTransformation;
import ie.calbenor.android.navigation.NestableFragment;
import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;
import ie.calbenor.merrionfleet.models.User;
import ie.calbenor.merrionfleet.models.Vehicle;

import java.util.List;

public class DailyCheckDescriptionFragment extends NestableFragment {
    /**
     * Created once per fragment in onCreate and handed to the BlurTransformation made in
     * onCreateView.
     */
    RenderScript rs;
    TextView textInfo1;
    TextView textInfo2;
    ImageView backImage;
    ImageView profilePic;

    Button cancel;
    Button accept;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            rs = RenderScript.create(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dailycheck_description, container, false);

        textInfo1 = (TextView) view.findViewById(R.id.text_info_1);
        textInfo2 = (TextView) view.findViewById(R.id.text_info_2);
        backImage = (ImageView) view.findViewById(R.id.background_image);
        profilePic = (ImageView) view.findViewById(R.id.circular_image);
        cancel = (Button) view.findViewById(R.id.cancel);
        accept = (Button) view.findViewById(R.id.accept);

        SharedPreferences prefs = AppCore.getInstance().getSharedPreferences();
        // The id stored under AppCore.LAST_USER_LOGGED, or null when none is stored.
        String userId = prefs.getString(AppCore.LAST_USER_LOGGED, null);
        User user = AppCore.getInstance().getDatabaseHelper().getUserRuntimeDao().queryForId(userId);

        // The vehicle rows serve only as a guard below; the vehicle shown is AppCore's current
        // one, not an element of this list.
        List<Vehicle> vehicles = AppCore.getInstance().getDatabaseHelper().getVehicleRuntimeDao().queryForAll();
        if (user != null && vehicles != null && !vehicles.isEmpty()) {
            // v is dereferenced at once, so getCurrentVehicle must return a vehicle whenever the
            // guard passes.
            Vehicle v = AppCore.getInstance().getCurrentVehicle();

            textInfo1.setText(v.Make + " " + v.Model);
            textInfo2.setText(v.Reg_Number);

            if (v.photo_url != null) {
                v.photo_url = v.photo_url.startsWith("http://") || v.photo_url.startsWith("https://") ? v.photo_url : "http://" + v.photo_url;
            }
            // The background shows default_car while loading and on error; fit() with centerCrop()
            // sizes the image to backImage before the blur.
            Picasso.with(getActivity())
                    .load(v.photo_url)
                    .placeholder(R.drawable.default_car)
                    .error(R.drawable.default_car)
                    .fit()
                    .centerCrop()
                    .transform(new BlurTransformation(rs, 25f))
                    .into(backImage);
            // The same URL loaded again and cropped to a circle, with no placeholder or error
            // image.
            Picasso.with(getActivity())
                    .load(v.photo_url)
                    .fit()
                    .centerCrop()
                    .transform(new CircleTransformation())
                    .into(profilePic);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Behaves as the host's back button.
                fragmentController.onBackPressed();
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragmentController.loadFragment(R.id.fragment_container, new DailyCheckInputFragment(), true);

            }
        });
        return view;
    }
}
