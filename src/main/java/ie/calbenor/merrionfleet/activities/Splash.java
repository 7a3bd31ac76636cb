/*
 * Shows the splash layout, waits about one second on a background thread, then decides where to
 * go. On an install whose versionCode is 1 or lower, it first removes the stored last user and
 * current vehicle and clears the database. It opens Main when a last-logged user id is stored and
 * that id exists in the user runtime table; otherwise it opens Landing. It then finishes, so Back
 * does not return to the splash.
 */
package ie.calbenor.merrionfleet.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import ie.calbenor.merrionfleet.AppCore;
import ie.calbenor.merrionfleet.R;

public class Splash extends Activity {

    private final String TAG = Splash.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new AsyncTask<Void,Void,Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Sleeping in doInBackground keeps the splash visible without blocking the UI
                    // thread.
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {}
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute already runs on the UI thread, so runOnUiThread runs this at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Low version codes start from a clean state, so the id check below
                            // finds no stored user and routes to Landing.
                            if(Splash.this.getPackageManager().getPackageInfo(Splash.this.getPackageName(), 0).versionCode <= 1) {
                                SharedPreferences preferences = AppCore.getInstance().getSharedPreferences();
                                preferences.edit().remove(AppCore.LAST_USER_LOGGED).apply();
                                preferences.edit().remove(AppCore.CURRENT_VEHICLE).apply();
                                AppCore.getInstance().getDatabaseHelper().clear();
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        String userId = AppCore.getInstance().getSharedPreferences()
                                .getString(AppCore.LAST_USER_LOGGED, null);
                        Intent i;
                        Log.d(TAG, "Existing user: " + userId);
                        // A missing id, or an id not found in the database, sends the user to
                        // Landing.
                        if(userId == null || !AppCore.getInstance().getDatabaseHelper().getUserRuntimeDao().idExists(userId)) {
                            i = new Intent(getApplicationContext(), Landing.class);
                        }else {
                            i = new Intent(getApplicationContext(), Main.class);
                        }
                        startActivity(i);
                        // Finishing removes the splash from the back stack.
                        finish();
                    }
                });
            }
        }.execute();
    }
}
