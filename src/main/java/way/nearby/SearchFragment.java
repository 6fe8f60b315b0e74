/*
 * Shows nearby places that match a search keyword and lets the user page through them.
 * onCreateView takes the keyword from the arguments and tries to take the position from
 * GPSTracker. It binds an adapter to an empty list and starts a PostListTask straight away; the
 * task checks connectivity itself. Each task fetches one page in the background, first by keyword
 * and later by next_page_token. onPostExecute appends rows not yet in the list, refreshes the
 * adapter and shows the load-more footer while a token remains. Unlike HomeFragment, this fragment
 * keeps no cache and never replaces its list.
 */
package way.nearby;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import way.common.CommonSettings;
import way.common.ConnectionDetector;
import way.common.GPSTracker;
import way.common.GPlaceApi;
import way.common.JSONParser;
import way.common.ObjectSerializer;
import way.podo.adapter.PostListAdapter;

public class SearchFragment extends Fragment {

    Activity activity;
    private PostListAdapter adapter;
    public int CurrentIndex;
    public SharedPreferences settings;
    /**
     * Same preferences file as HomeFragment; here it supplies the menu list, the radius and the
     * language.
     */
    public final String PREFS_NAME = "PARSEDATA";

    ListView listPosts;
    TextView txtloadmore;
    ArrayList<HashMap<String, String>> menuItemArray;
    public ArrayList<HashMap<String, String>> categoryPostArray;
    ConnectionDetector cd;
    View footerView;
    /**
     * searchKeyword fills the keyword argument of the first-page query.
     */
    String json_url, searchKeyword;

    /**
     * Default position, kept for any axis where GPSTracker gives no usable value.
     */
    Double cur_latitude = 22.810904;
    Double cur_longitude = 70.873462;
    /**
     * Empty means the next task runs the keyword search; non-empty means it requests that page.
     */
    String next_page_token;

    /**
     * keyword shapes the nearby query. It is also kept as an argument, which the system hands
     * back when it recreates the fragment through the empty constructor.
     */
    public SearchFragment(String keyword) {
        this.searchKeyword = keyword;
        Bundle args = new Bundle();
        args.putString("keyword", keyword);
        setArguments(args);
    }

    /**
     * The system uses this constructor when it recreates the fragment; onCreateView then reads the
     * keyword from the arguments.
     */
    public SearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Read from the arguments so a recreated fragment still has its keyword.
        searchKeyword = getArguments().getString("keyword");
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        cd = new ConnectionDetector(getActivity());
        // Reuses HomeFragment's layout, so the same list and footer ids are available.
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        activity = getActivity();

        // A new view always starts at the first page.
        next_page_token = "";

        GPSTracker gps = new GPSTracker(activity);
        if (gps.canGetLocation()) {
            // A reading of exactly 0 counts as no fix. Each axis is checked on its own, so one
            // coordinate can come from GPS while the other keeps its default.
            if(gps.getLatitude() != 0){
                cur_latitude = gps.getLatitude();
            }
            if(gps.getLongitude() != 0) {
                cur_longitude = gps.getLongitude();
            }
        } else {
            // Without a location, this search uses the defaults and showSettingsAlert is called.
            gps.showSettingsAlert();
        }

        menuItemArray = new ArrayList<HashMap<String, String>>();
        try {
            menuItemArray = (ArrayList<HashMap<String, String>>) ObjectSerializer.deserialize(settings.getString(CommonSettings.MENU_PREF, ObjectSerializer.serialize(new ArrayList<HashMap<String, String>>())));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Starts empty with no cache, so rows arrive only from tasks.
        categoryPostArray = new ArrayList<HashMap<String, String>>();

        listPosts = (ListView) rootView.findViewById(R.id.listPosts);
        LayoutInflater inflater1 = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater1.inflate(R.layout.loadmore_footer, null, false);
        txtloadmore = (TextView) footerView.findViewById(R.id.txtLoadMore);
        listPosts.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        // The adapter is bound to categoryPostArray itself, so rows appended in onPostExecute
        // appear after notifyDataSetChanged.
        adapter = new PostListAdapter(getActivity(), categoryPostArray, cur_latitude, cur_longitude);
        listPosts.setAdapter(adapter);

        listPosts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The footer is a list item, so its clicks arrive here too. Row positions equal
                // categoryPostArray indexes because the list has no header.
                if (view.equals(footerView)){
                    txtloadmore.setText("wait loading...");
                    new PostListTask().execute(false);
                } else {
                    Intent intent = new Intent(activity, DetailsActivity.class);
                    intent.putExtra("place_id", categoryPostArray.get(position).get("place_id"));
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            }
        });

        // Runs even when offline. doInBackground then returns an empty list, so nothing is added
        // and the footer stays hidden because the token is empty.
        new PostListTask().execute(false);

        return rootView;
    }

    /**
     * Unlike HomeFragment's task, this one touches no progress bar and shows no toast when
     * offline.
     */
    public class PostListTask extends AsyncTask<Boolean, Void, ArrayList<HashMap<String, String>>> {

        JSONParser jParser;
        JSONObject json;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {

            // The page's rows are appended here, on the UI thread; a failed page (null) adds none.
            if (result != null) {
                for (HashMap<String, String> map : result) {
                    // Skip places already in the list
                    int count = Collections.frequency(categoryPostArray, map);
                    // Collections.frequency compares with HashMap.equals, so a row counts as
                    // present only if all its keys and values match an existing row. Each check
                    // scans the whole list.
                    if (count == 0) {
                        categoryPostArray.add(map);
                    }
                }
            }
            // The adapter is refreshed even for a null result; the list is unchanged then, and the
            // footer follows whatever token doInBackground left.
            adapter.notifyDataSetChanged();
            if (!next_page_token.isEmpty()) {
                footerView.setVisibility(View.VISIBLE);
                txtloadmore.setText("Load more");
            } else {
                footerView.setVisibility(View.GONE);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled(ArrayList<HashMap<String, String>> result) {

            super.onCancelled(result);
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Boolean... params) {

            // When offline, tempArray stays empty and is returned as is, so onPostExecute adds
            // nothing.
            ArrayList<HashMap<String, String>> tempArray = new ArrayList<HashMap<String, String>>();
            try {
                jParser = new JSONParser();
                if (cd.isConnectingToInternet()) {
                    GPlaceApi gapi = new GPlaceApi();

                    // Radius setting, default 5; it is multiplied by 1000 for the query, so the
                    // default becomes 5000.
                    int round = settings.getInt("selected_lenght", 5);

                    String jurl;
                    // There is no load-more flag here: the first page and later pages are both
                    // appended to the same list.
                    if (!next_page_token.isEmpty()) {
                        jurl = gapi.getNextPageToken(next_page_token);
                    } else {
                        // First page: the keyword fills its own argument and the third argument is
                        // empty, the reverse of HomeFragment, which passes the category slug.
                        jurl = gapi.getNearbyApi(cur_latitude, cur_longitude, "", searchKeyword, "", (round * 1000), settings.getString("selected_language", "en"), "");
                    }

                    json = jParser.getJSONFromUrl(jurl);

                    // The token is stored before results are parsed, so a later parse failure
                    // still leaves it updated.
                    if(!json.isNull("next_page_token")) {
                        next_page_token =  json.getString("next_page_token");
                    } else {
                        next_page_token = "";
                    }

                    JSONArray results = json.getJSONArray("results");
                    if (results != null) {

                        // Each result becomes a flat map of strings. A missing required key makes
                        // getString throw, which turns the whole page into null.
                        for (int i = 0; i < results.length(); ++i) {

                            JSONObject c = results.getJSONObject(i);
                            JSONObject geometry_location = c.getJSONObject("geometry").getJSONObject("location");
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", c.getString("id"));
                            map.put("name", c.getString("name"));
                            map.put("place_id", c.getString("place_id"));
                            map.put("lat", geometry_location.getString("lat"));
                            map.put("lng", geometry_location.getString("lng"));
                            map.put("reference", c.getString("reference"));
                            // rating is optional, so some rows lack that key.
                            if(!c.isNull("rating")) {
                                map.put("rating", c.getString("rating"));
                            }
                            map.put("scope", c.getString("scope"));
                            map.put("vicinity", c.getString("vicinity"));
                            JSONArray typesArray = c.getJSONArray("types");
                            String types = "";
                            // Types are joined with " / " and no trailing separator:
                            // ["cafe","food"] becomes "cafe / food".
                            for (int j = 0; j < typesArray.length(); j++) {
                                types += typesArray.get(j);
                                if(j < (typesArray.length() - 1)){
                                    types += " / ";
                                }
                            }
                            map.put("types", types);
                            if(!c.isNull("photos")){
                                JSONArray photoarray = c.getJSONArray("photos");
                                for (int j = 0; j < photoarray.length(); j++) {
                                    JSONObject cphoto = photoarray.getJSONObject(j);
                                    // Photo fields carry the photo index as a suffix, so the
                                    // second photo gives photo_height_1 through photo_reference_1.
                                    // photo_attr_ holds the attributions array as JSON text.
                                    map.put("photo_height_"+j, cphoto.getString("height"));
                                    map.put("photo_width_"+j, cphoto.getString("width"));
                                    map.put("photo_attr_"+j, cphoto.getString("html_attributions"));
                                    map.put("photo_reference_"+j, cphoto.getString("photo_reference"));
                                }
                            }
                            tempArray.add(map);
                        }
                    }
                }
                jParser = null;
                json = null;
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null".
                Log.d("Error white Parsing JSON", String.valueOf(e.getMessage()));
                // null tells onPostExecute to add no rows for this page.
                return null;
            }
            // Returns this page's rows; onPostExecute appends them to the list the adapter shows.
            return tempArray;
        }
    }
}
