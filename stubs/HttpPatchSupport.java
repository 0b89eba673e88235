// Stand-in for Android's HTTP stack, which takes PATCH: Robolectric runs VacationApi on the JDK's
// HttpURLConnection, which refuses it. This swaps TRACE, which the app never sends, for PATCH in the
// JDK's list of methods (needs --add-opens java.base/java.net=ALL-UNNAMED).
package de.garmebex.gante.urlaub.stubs;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

public final class HttpPatchSupport {
    private HttpPatchSupport() { }

    public static void enable() throws Exception {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        int trace = Arrays.asList(methods).indexOf("TRACE");
        // This holds for the whole JVM, and the JDK then refuses TRACE.
        if (trace >= 0) methods[trace] = "PATCH";
    }
}
