/*
 * On create, it builds the category list from two parallel resource arrays and stores it
 * serialized under MENU_PREF before any fragment is shown. It then asks for the location
 * permission if it is missing, and wires two inputs. A spinner selection puts a HomeFragment for
 * that category, at the phone's current position, into frame_container. A search key press puts a
 * SearchFragment there instead. Both go through showFragment, so only one list fragment is
 * attached at a time.
 */
package way.nearby;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import way.common.CommonSettings;
import way.common.GPSTracker;
import way.common.ObjectSerializer;

/**
 * Stores the category list, then shows the places of the category picked in the spinner (the
 * first on start), or of the keyword searched for.
 */
public class HomeActivity extends Activity {

    public SharedPreferences settings;
    /**
     * The same file name as in SettingsActivity, so both screens read and write one set of values.
     */
    public final String PREFS_NAME = "PARSEDATA";

    Spinner categorySpinner;
    EditText searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Each category's "id" is its position, the index HomeFragment is given; "slug" is its
        // Places type.
        String[] slugs = getResources().getStringArray(R.array.category_slugs);
        String[] names = getResources().getStringArray(R.array.category_names);
        // ArrayList and HashMap are both Serializable, which is what ObjectSerializer needs.
        ArrayList<HashMap<String, String>> menuItemArray = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < slugs.length; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("id", String.valueOf(i));
            map.put("slug", slugs[i]);
            map.put("name", names[i]);
            menuItemArray.add(map);
        }
        // commit writes synchronously, so the list is stored before the spinner's first selection
        // creates a fragment that may read it.
        try {
            settings.edit().putString(CommonSettings.MENU_PREF, ObjectSerializer.serialize(menuItemArray)).commit();
        } catch (IOException e) {
            // A serializing failure is only logged, and MENU_PREF then keeps whatever it held
            // before.
            e.printStackTrace();
        }

        // The answer to the request is not handled here. The permission is read again by each new
        // GPSTracker, so a later grant takes effect on the next pick.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
        // Setting the adapter selects position 0, and the first layout reports that selection to
        // the listener. That report is how the first category is shown on start.
        categorySpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is read each time, so a permission granted meanwhile counts.
                GPSTracker gps = new GPSTracker(HomeActivity.this);
                // Without the permission or a fix, GPSTracker gives 0 for both coordinates, and
                // the fragment is built with those.
                showFragment(new HomeFragment(position, gps.getLatitude(), gps.getLongitude()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        searchText = (EditText) findViewById(R.id.searchText);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions, such as done or next, return false so that the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The text is passed as typed, including an empty string.
                    showFragment(new SearchFragment(v.getText().toString()));
                    return true;
                }
                return false;
            }
        });
    }

    void showFragment(Fragment fragment) {
        // replace removes whatever fragment is in the container. commit is asynchronous, so the
        // new fragment appears only once the main looper runs.
        getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; every other item goes to the default handling.
        if (item.getItemId() == R.id.action_lg_menu) {
            startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
