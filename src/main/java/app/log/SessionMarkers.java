package app.log;

import g.a.f_2;
import g.a.g_2;

public class SessionMarkers {

    /**
     * This is built once from the name "FINALIZE_SESSION" when the class loads.
     */
    public static final f_2 finalizeSession = g_2.a("FINALIZE_SESSION");
}
