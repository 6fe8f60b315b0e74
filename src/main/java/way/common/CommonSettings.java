/*
 * Holds only string constants. Some are preference keys that HomeActivity and the fragments share
 * through the "PARSEDATA" file. Others are prefixes that are joined to an id to make one key per
 * category or per place. The last is the key that GPlaceApi.buildUrl appends to every request when
 * it is not empty.
 */
package way.common;

/**
 * Keys of the values kept in the "PARSEDATA" preferences, and the Places web service's API key.
 */
public class CommonSettings {

    /** The category list that HomeActivity stores and the fragments read. */
    public static final String MENU_PREF = "menu_list";
    /** Joined to a category id: the last list of places fetched for that category. */
    public static final String LIST_BY_PREF = "list_by_";
    /** Joined to a place_id: the cached details, photos and reviews of that place. */
    public static final String PLACE_DETAILS_PREF = "place_details_";
    public static final String PLACE_PHOTO_PREF = "place_photo_";
    public static final String PLACE_REVIEWS_PREF = "place_reviews_";

    /** The owner's key for the Places web service; left empty, it is not sent. */
    public static final String PLACES_API_KEY = "";
}
