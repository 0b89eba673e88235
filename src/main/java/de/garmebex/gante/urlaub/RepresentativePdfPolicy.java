/*
 * Allows the representative PDF section only for a non-null, non-blank name.
 */
package de.garmebex.gante.urlaub;

final class RepresentativePdfPolicy {
    private RepresentativePdfPolicy() { }

    static boolean includesSection(String representative) {
        return representative != null && !representative.trim().isEmpty();
    }
}
