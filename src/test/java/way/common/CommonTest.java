/*
 * Checks the plain helpers in way.common without any screen. It covers URL building against a
 * property-set server, haversine distances with known values, and the serializer's round trip and
 * failures.
 */
package way.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working android.net.Uri and android.util.Base64, which GPlaceApi and
 * ObjectSerializer call.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void placesUrlsEncodeTheirParametersAndLeaveEmptyOnesOut() {
        // Set before construction, because GPlaceApi reads the property only then. Only URL text
        // is compared, and no request is made.
        System.setProperty("places.url", "http://127.0.0.1:9/");
        GPlaceApi api = new GPlaceApi();
        // The empty type, name and rankby are dropped. The comma is encoded as %2C, the spaces as
        // %20 and the ampersand as %26.
        assertEquals("http://127.0.0.1:9/nearbysearch/json?location=22.5%2C70.25&radius=5000&keyword=tea%20%26%20snacks&language=en",
                api.getNearbyApi(22.5, 70.25, "", "tea & snacks", "", 5000, "en", ""));
        assertEquals("http://127.0.0.1:9/nearbysearch/json?pagetoken=a%2Bb", api.getNextPageToken("a+b"));
        assertEquals("http://127.0.0.1:9/details/json?placeid=P01", api.getDetailsApi("P01", ""));
        // maxheight 0 is dropped, so only maxwidth and photoreference remain.
        assertEquals("http://127.0.0.1:9/photo?maxwidth=320&photoreference=r1", api.getPhotoUrl(320, 0, "r1"));
        System.clearProperty("places.url");
        // After the property is cleared, a newly built instance falls back to the default base.
        assertTrue(new GPlaceApi().getDetailsApi("P01", "").startsWith("https://maps.googleapis.com/maps/api/place/details/json?"));
    }

    @Test
    public void distanceIsInKilometresOnTheSphere() {
        GPlaceApi api = new GPlaceApi();
        // One degree of latitude is 6371 × π/180 ≈ 111.19 km.
        assertEquals(111.19, api.getDistance(22.0, 70.0, 23.0, 70.0), 0.01);
        // Swapping the two points must give the same distance.
        assertEquals(api.getDistance(22.81, 70.87, 22.84, 70.89), api.getDistance(22.84, 70.89, 22.81, 70.87), 1e-9);
        // One degree of longitude at 22° latitude is about 111.19 × cos 22° ≈ 111.19 × 0.927 ≈
        // 103.10 km.
        assertEquals(103.10, api.getDistance(22.0, 70.0, 22.0, 71.0), 0.01);
    }

    @Test
    public void serializerRoundTripsAListAndFailsOnlyWithIOException() throws IOException {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("name", "Chai Point Corner");
        list.add(map);
        assertEquals(list, ObjectSerializer.deserialize(ObjectSerializer.serialize(list)));
        // Covers no bytes, text that is not a serialized stream, and null. Each must end as an
        // IOException, not as an unchecked exception.
        for (String broken : new String[] {"", "not serialized", null}) {
            try {
                ObjectSerializer.deserialize(broken);
                fail(broken);
            } catch (IOException expected) {
            }
        }
    }
}
