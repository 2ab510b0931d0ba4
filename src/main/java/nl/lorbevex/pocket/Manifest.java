/*
 * Holds one permission name string as a constant in a nested permission class.
 */
package nl.lorbevex.pocket;

public final class Manifest {

    public static final class permission {

        public static final String MAPS_RECEIVE = "com.afas.pocket.permission.MAPS_RECEIVE";
    }
}
