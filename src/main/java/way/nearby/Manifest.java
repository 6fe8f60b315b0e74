/*
 * Holds the app's custom maps-receive permission name as a constant.
 */
package way.nearby;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "way.nearby.permission.MAPS_RECEIVE";
    }
}
