/*
 * A PDF may be created only for non-sick requests whose status is "In Prüfung".
 */
package de.garmebex.gante.urlaub;

final class RequestDocumentPolicy {
    private RequestDocumentPolicy() { }

    static boolean canCreatePdf(String type, String status) {
        return !"sick".equals(type) && "In Prüfung".equals(status);
    }
}
