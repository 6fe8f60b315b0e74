package way.nearby;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Starts loading an interstitial ad, then opens HomeActivity after a fixed delay.
 */
public class Splash extends Activity {

    private InterstitialAd interstitial;
    private Thread background;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView; the action bar is hidden right
        // after.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        setContentView(R.layout.splash);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.splash_ad_unit_id));

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitial.loadAd(adRequest);

        // Waits 6 s (6 * 1000 ms) off the main thread, then starts HomeActivity and finishes so
        // Back does not return here. onDestroy interrupts the wait, so a splash left earlier
        // opens nothing.
        background = new Thread() {
            public void run() {
                try {
                    sleep(6 * 1000);

                    Intent i = new Intent(getBaseContext(), HomeActivity.class);
                    startActivity(i);
                    finish();

                } catch (Exception e) {
                }
            }
        };
        background.start();
    }

    /**
     * Shows the ad only once it has loaded; otherwise does nothing.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    protected void onDestroy() {
        background.interrupt();
        super.onDestroy();
    }
}
