/*
 * Adapts a list of string maps, one per place, to list rows, and labels each row with its distance
 * from the position given at construction. It reads the list it is given on every call and never
 * modifies it. Appending to that list and calling notifyDataSetChanged is therefore what makes new
 * places show.
 */
package way.podo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import way.common.GPlaceApi;
import way.nearby.R;

/**
 * One row a place of the list it is given; rows appended to that list show after
 * notifyDataSetChanged.
 */
public class PostListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    /**
     * The same list object the caller passes in; it is not copied, so the caller's appends become
     * the adapter's rows.
     */
    private final ArrayList<HashMap<String, String>> postArray;
    /**
     * Fixed for the adapter's lifetime, so distances do not follow the phone once the adapter
     * exists.
     */
    private final Double cur_latitude;
    private final Double cur_longitude;
    private final GPlaceApi gapi = new GPlaceApi();

    public PostListAdapter(Context context, ArrayList<HashMap<String, String>> postArray, Double cLat, Double cLng) {
        this.mInflater = LayoutInflater.from(context);
        this.postArray = postArray;
        this.cur_latitude = cLat;
        this.cur_longitude = cLng;
    }

    @Override
    public int getCount() {
        return postArray.size();
    }

    @Override
    public Object getItem(int position) {
        return postArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change if rows are inserted before a place.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps the values of its last place, so every field below is set again on
        // every call.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.post_list_item, parent, false);
        }
        // Each map must hold "lat" and "lng" as parseable numbers, because Double.parseDouble
        // fails on null or other text. The distance is shown in km to two decimals, so a place at
        // the phone's own position reads "Distance : 0.00".
        HashMap<String, String> map = postArray.get(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(map.get("name"));
        ((TextView) convertView.findViewById(R.id.vicinity)).setText(map.get("vicinity"));
        ((TextView) convertView.findViewById(R.id.types)).setText(map.get("types"));
        ((TextView) convertView.findViewById(R.id.txtDistance)).setText("Distance : " + String.format("%.2f",
                gapi.getDistance(cur_latitude, cur_longitude, Double.parseDouble(map.get("lat")), Double.parseDouble(map.get("lng")))));
        TextView txtRating = (TextView) convertView.findViewById(R.id.txtRating);
        // Both branches set the visibility, because a recycled row may still be GONE from a place
        // that had no rating.
        if (map.containsKey("rating")) {
            txtRating.setText("Rating : " + map.get("rating"));
            txtRating.setVisibility(View.VISIBLE);
        } else {
            txtRating.setVisibility(View.GONE);
        }
        return convertView;
    }
}
