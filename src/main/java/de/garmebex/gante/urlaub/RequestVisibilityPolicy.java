package de.garmebex.gante.urlaub;

final class RequestVisibilityPolicy {
    private RequestVisibilityPolicy() { }

    /**
     * Hides only revoked vacation requests; every other type or status is shown.
     */
    static boolean shouldShowInApp(String type, String status) {
        return !"vacation".equals(type) || !"Widerrufen".equals(status);
    }
}
