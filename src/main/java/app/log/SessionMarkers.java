/*
 * Holds one shared SLF4J marker, FINALIZE_SESSION, for tagging log calls.
 */
package app.log;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class SessionMarkers {

    public static final Marker finalizeSession = MarkerFactory.getMarker("FINALIZE_SESSION");
}
