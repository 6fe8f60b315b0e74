/*
 * Shows two spinners, each initialised from the stored value and each writing back on every
 * selection. The radius list's texts are whole kilometre numbers, and they are stored as ints.
 * Language names are shown but language codes are stored; the names and codes are parallel arrays
 * matched by position. A value changed here takes effect only when a list is next fetched.
 */
package way.nearby;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Arrays;

/**
 * Picks the search radius in km ("selected_lenght") and the language ("selected_language") that
 * the fragments read from the "PARSEDATA" preferences.
 */
public class SettingsActivity extends Activity implements AdapterView.OnItemSelectedListener {

    public SharedPreferences settings;
    /**
     * Must equal HomeActivity's name, or the fragments would read a different file.
     */
    public final String PREFS_NAME = "PARSEDATA";

    String[] radiusValues;
    String[] languageCodes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        radiusValues = getResources().getStringArray(R.array.radius_km);
        languageCodes = getResources().getStringArray(R.array.language_codes);

        Spinner radiusSpinner = (Spinner) findViewById(R.id.radiusSpinner);
        radiusSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, radiusValues));
        // The stored int is turned back into text so it can be found among the spinner's entries.
        // With nothing stored, the default 5 selects the entry "5".
        radiusSpinner.setSelection(Arrays.asList(radiusValues).indexOf(String.valueOf(settings.getInt("selected_lenght", 5))));
        // The listener is attached after setSelection. The first layout still reports the current
        // selection, and that report writes back the same value.
        radiusSpinner.setOnItemSelectedListener(this);

        Spinner languageSpinner = (Spinner) findViewById(R.id.languageSpinner);
        // The spinner shows language_names, while onItemSelected indexes languageCodes by
        // position. The two arrays must therefore keep the same order and length.
        languageSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.language_names)));
        languageSpinner.setSelection(Arrays.asList(languageCodes).indexOf(settings.getString("selected_language", "en")));
        languageSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this one listener; any view other than the radius spinner is treated
        // as the language spinner.
        if (parent.getId() == R.id.radiusSpinner) {
            // Integer.parseInt requires every radius entry to be a plain integer, for example "1"
            // for position 0.
            settings.edit().putInt("selected_lenght", Integer.parseInt(radiusValues[position])).commit();
        } else {
            settings.edit().putString("selected_language", languageCodes[position]).commit();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
