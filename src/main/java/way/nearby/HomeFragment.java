/*
 * Shows nearby places for one menu category and lets the user page through them. onCreateView
 * finds the category in a serialized menu list kept in SharedPreferences, shows the cached rows
 * for that category at once, and starts a PostListTask. The task fetches one page in the
 * background and turns it into a list of string maps. Its onPostExecute runs on the UI thread and
 * either replaces the list or appends to it. It then shows the load-more footer while
 * next_page_token is non-empty and writes the whole list back to the cache. Tapping the footer
 * fetches the next page, and tapping a row opens DetailsActivity.
 */
package way.nearby;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import way.common.CommonSettings;
import way.common.ConnectionDetector;
import way.common.GPlaceApi;
import way.common.JSONParser;
import way.common.ObjectSerializer;
import way.podo.adapter.PostListAdapter;

public class HomeFragment extends Fragment {

    Activity activity;
    private PostListAdapter adapter;
    public int CurrentIndex;
    public SharedPreferences settings;
    /**
     * Name of the preferences file that holds the menu list, the per-category row caches and the
     * radius and language settings; SearchFragment opens the same file.
     */
    public final String PREFS_NAME = "PARSEDATA";

    ListView listPosts;
    TextView txtloadmore;
    /**
     * Menu entries deserialized from MENU_PREF; the selected entry's "id" keys the row cache and
     * its "slug" goes into the first-page query.
     */
    ArrayList<HashMap<String, String>> menuItemArray;
    public ArrayList<HashMap<String, String>> categoryPostArray;
    HashMap<String, String> selectedMenu;
    ConnectionDetector cd;
    View footerView;
    String json_url;

    /**
     * Default position, used when the constructor gets a null or zero coordinate; it feeds both
     * the query and the adapter.
     */
    Double cur_latitude = 22.810904;
    Double cur_longitude = 70.873462;
    /**
     * Empty means the next fetch runs the category search; non-empty means the next fetch requests
     * that page. doInBackground writes it, and onPostExecute and the footer click read it.
     */
    String next_page_token;
    int menu_position;
    /**
     * Set by doInBackground when it fetches by token, so onPostExecute appends the page instead of
     * replacing the list.
     */
    boolean databyloadmore;
    View progressbar;

    /**
     * id indexes the menu list stored under CommonSettings.MENU_PREF. A zero latitude or longitude
     * counts as missing, so a point exactly on the equator or prime meridian keeps the default.
     * The values are also kept as arguments, which the system hands back when it recreates the
     * fragment through the empty constructor.
     */
    public HomeFragment(int id, Double cLat, Double cLng) {
        this.menu_position = id;
        if(cLat != null && cLat != 0){
            this.cur_latitude = cLat;
        }
        if(cLng != null && cLng != 0){
            this.cur_longitude = cLng;
        }
        Bundle args = new Bundle();
        args.putInt("id", menu_position);
        args.putDouble("lat", cur_latitude);
        args.putDouble("lng", cur_longitude);
        setArguments(args);
    }

    /**
     * The system uses this constructor when it recreates the fragment; onCreateView then takes its
     * state from the arguments.
     */
    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reading from the arguments means both constructors end up with the same position and
        // coordinates.
        menu_position = getArguments().getInt("id");
        cur_latitude = getArguments().getDouble("lat");
        cur_longitude = getArguments().getDouble("lng");
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        cd = new ConnectionDetector(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        progressbar = rootView.findViewById(R.id.progressBarView);
        progressbar.setVisibility(View.GONE);
        activity = getActivity();

        // Every new view starts at the first page, in replace mode.
        next_page_token = "";
        databyloadmore = false;
        menuItemArray = new ArrayList<HashMap<String, String>>();
        try {
            // The list is stored as a serialized string; the default is a serialized empty list,
            // so a missing key deserializes to an empty list.
            menuItemArray = (ArrayList<HashMap<String, String>>) ObjectSerializer.deserialize(settings.getString(CommonSettings.MENU_PREF, ObjectSerializer.serialize(new ArrayList<HashMap<String, String>>())));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // menu_position must be a valid index into the stored menu list.
        selectedMenu = menuItemArray.get(menu_position);

        categoryPostArray = new ArrayList<HashMap<String, String>>();
        try {
            // Rows are cached under LIST_BY_PREF plus the menu entry's id, so each category keeps
            // its own last list and shows it before the network reply arrives. For example, id "3"
            // reads the key LIST_BY_PREF + "3".
            categoryPostArray = (ArrayList<HashMap<String, String>>) ObjectSerializer.deserialize(settings.getString(CommonSettings.LIST_BY_PREF + selectedMenu.get("id"), ObjectSerializer.serialize(new ArrayList<HashMap<String, String>>())));
        } catch (IOException e) {
            e.printStackTrace();
        }

        listPosts = (ListView) rootView.findViewById(R.id.listPosts);
        LayoutInflater inflater1 = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater1.inflate(R.layout.loadmore_footer, null, false);
        txtloadmore = (TextView) footerView.findViewById(R.id.txtLoadMore);
        // The footer is added before setAdapter, which older ListView versions require. It stays
        // hidden until a page reports a next_page_token.
        listPosts.addFooterView(footerView);
        footerView.setVisibility(View.GONE);
        adapter = new PostListAdapter(getActivity(), categoryPostArray, cur_latitude, cur_longitude);
        listPosts.setAdapter(adapter);

        listPosts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The footer is a list item as well, so its clicks arrive here too. For rows,
                // position equals the categoryPostArray index because the list has no header.
                if (view.equals(footerView)){
                    txtloadmore.setText("wait loading...");
                    // The footer is visible only while next_page_token is non-empty, so this task
                    // fetches the next page.
                    new PostListTask().execute(false);
                } else {
                    Intent intent = new Intent(activity, DetailsActivity.class);
                    intent.putExtra("place_id", categoryPostArray.get(position).get("place_id"));
                    intent.putExtra("position", position);
                    startActivity(intent);
                }
            }
        });

        // With no connection no task runs, and the cached rows stay on screen.
        if (cd.isConnectingToInternet()) {
            new PostListTask().execute(false);
        } else {
            Toast.makeText(activity, "Please connect to working internet", Toast.LENGTH_LONG).show();
        }

        return rootView;
    }

    /**
     * Fetches one page off the UI thread and applies it on the UI thread. It returns null when
     * offline or on any exception, and onPostExecute then only hides the progress bar.
     */
    public class PostListTask extends AsyncTask<Boolean, Void, ArrayList<HashMap<String, String>>> {

        JSONParser jParser;
        JSONObject json;

        @Override
        protected void onPreExecute() {
            // Shown for every fetch, first page or load-more; onPostExecute hides it whether or
            // not a result came.
            progressbar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {

            if (result != null) {

                // A load-more page is appended here, on the UI thread, to categoryPostArray,
                // which the adapter holds, so a refresh is enough. Otherwise the first page
                // replaces the list and a new adapter is bound to it.
                if (databyloadmore) {
                    categoryPostArray.addAll(result);
                    adapter.notifyDataSetChanged();
                } else {
                    categoryPostArray = result;
                    // A new adapter is needed because categoryPostArray now refers to a different
                    // list from the one the old adapter holds.
                    adapter = new PostListAdapter(activity, categoryPostArray, cur_latitude, cur_longitude);
                    listPosts.setAdapter(adapter);

                }
                // doInBackground set next_page_token before this runs, so the footer shows only
                // when a further page exists.
                if (!next_page_token.isEmpty()) {
                    footerView.setVisibility(View.VISIBLE);
                    txtloadmore.setText("Load more");
                } else {
                    footerView.setVisibility(View.GONE);
                }

                try {
                    // The whole list, appended pages included, is cached under the category key,
                    // so the next visit shows every loaded row. commit writes synchronously.
                    settings.edit().putString(CommonSettings.LIST_BY_PREF + selectedMenu.get("id"), ObjectSerializer.serialize(categoryPostArray)).commit();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            progressbar.setVisibility(View.GONE);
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

            // Starts empty, so a reply with an empty results array yields an empty list, which
            // clears the rows on a first page.
            ArrayList<HashMap<String, String>> tempArray = new ArrayList<HashMap<String, String>>();
            try {
                jParser = new JSONParser();
                if (cd.isConnectingToInternet()) {

                    GPlaceApi gapi = new GPlaceApi();

                    // Radius setting, default 5; it is multiplied by 1000 for the query, so the
                    // default becomes 5000.
                    int round = settings.getInt("selected_lenght", 5);

                    String jurl;
                    if (!next_page_token.isEmpty()) {
                        // Fetching by token marks this result as a load-more page for
                        // onPostExecute.
                        jurl = gapi.getNextPageToken(next_page_token);
                        databyloadmore = true;
                    } else {
                        // First page: the menu slug fills the third argument and the keyword
                        // argument is empty, the reverse of SearchFragment.
                        jurl = gapi.getNearbyApi(cur_latitude, cur_longitude, selectedMenu.get("slug"), "", "", (round * 1000), settings.getString("selected_language", "en"), "");
                    }

                    json = jParser.getJSONFromUrl(jurl);

                    // The token is stored before results are parsed, so it is already updated even
                    // if parsing then throws.
                    if(!json.isNull("next_page_token")) {
                        next_page_token =  json.getString("next_page_token");
                    } else {
                        next_page_token = "";
                    }

                    JSONArray results = json.getJSONArray("results");

                    if (results != null) {
                        // Each result becomes a flat map of strings. getString throws on any
                        // missing required key, and the catch then makes the whole page null.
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
                                    // Photo fields are flattened with the photo index as a suffix,
                                    // so the first photo gives photo_height_0 through
                                    // photo_reference_0. photo_attr_ holds the attributions array
                                    // as JSON text.
                                    map.put("photo_height_"+j, cphoto.getString("height"));
                                    map.put("photo_width_"+j, cphoto.getString("width"));
                                    map.put("photo_attr_"+j, cphoto.getString("html_attributions"));
                                    map.put("photo_reference_"+j, cphoto.getString("photo_reference"));
                                }
                            }

                            // tempArray becomes the new list for a first page and is appended to
                            // it for a load-more page.
                            tempArray.add(map);
                        }
                    }
                } else {
                    // a Toast must be shown from the UI thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Please connect mobile with working Internet", Toast.LENGTH_LONG).show();
                        }
                    });
                    // Offline, the list and its cache stay as they were.
                    tempArray = null;
                }
                jParser = null;
                json = null;
            } catch (Exception e) {
                // Any failure, network or parse, yields null, so onPostExecute leaves both the
                // list and its cache as they were.
                tempArray = null;
            }
            return tempArray;
        }
    }
}
