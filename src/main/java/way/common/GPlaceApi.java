/*
 * Turns search terms, page tokens, place ids and photo references into request URLs. All of them
 * pass through buildUrl, which drops empty values, encodes the rest and adds the API key when one
 * is set. getDistance is separate plain math; PostListAdapter uses it to label each row in km.
 */
package way.common;

import android.net.Uri;

/**
 * Builds the Places web service's URLs. The Java system property "places.url" (ending in "/")
 * points the app at another server with the same paths.
 */
public class GPlaceApi {

    private static final double EARTH_RADIUS_KM = 6371.0;

    /**
     * Read once, when the instance is constructed. Changing the property later affects only
     * GPlaceApi objects built after the change.
     */
    private final String baseUrl = System.getProperty("places.url", "https://maps.googleapis.com/maps/api/place/");

    /** radius is in metres; an empty type, keyword, name, language or rankby is left out. */
    public String getNearbyApi(Double latitude, Double longitude, String type, String keyword, String name,
                               int radius, String language, String rankby) {
        // Double concatenation gives text such as "22.5,70.25", and the comma is then encoded as
        // %2C. The radius is always sent, because String.valueOf never yields an empty string,
        // even for 0.
        return buildUrl("nearbysearch/json", "location", latitude + "," + longitude, "radius", String.valueOf(radius),
                "type", type, "keyword", keyword, "name", name, "language", language, "rankby", rankby);
    }

    public String getNextPageToken(String pagetoken) {
        return buildUrl("nearbysearch/json", "pagetoken", pagetoken);
    }

    public String getDetailsApi(String placeId, String language) {
        return buildUrl("details/json", "placeid", placeId, "language", language);
    }

    /** A 0 size is left out. */
    public String getPhotoUrl(int maxwidth, int maxheight, String photoReference) {
        // A 0 width or height is turned into "" so that buildUrl drops it. For example (320, 0,
        // "r1") sends maxwidth only.
        return buildUrl("photo", "maxwidth", maxwidth == 0 ? "" : String.valueOf(maxwidth),
                "maxheight", maxheight == 0 ? "" : String.valueOf(maxheight), "photoreference", photoReference);
    }

    /**
     * The great-circle distance in km between two points given in degrees.
     */
    public double getDistance(double lat1, double lng1, double lat2, double lng2) {
        // Haversine formula: a is the squared half-chord between the points, and atan2 turns it
        // into the central angle. One degree of latitude gives 6371 × π/180 ≈ 111.19 km.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * params alternate name, value, name, value. An odd count makes params[i + 1] run past the end
     * of the array.
     */
    private String buildUrl(String path, String... params) {
        Uri.Builder url = Uri.parse(baseUrl + path).buildUpon();
        for (int i = 0; i < params.length; i += 2) {
            // A null or empty value drops its name as well, so the service never sees an empty
            // parameter.
            if (params[i + 1] != null && !params[i + 1].isEmpty()) {
                // Uri.Builder percent-encodes the value: "tea & snacks" becomes
                // tea%20%26%20snacks, and "a+b" becomes a%2Bb.
                url.appendQueryParameter(params[i], params[i + 1]);
            }
        }
        // The key always comes last, after every other parameter.
        if (!CommonSettings.PLACES_API_KEY.isEmpty()) {
            url.appendQueryParameter("key", CommonSettings.PLACES_API_KEY);
        }
        return url.build().toString();
    }
}
