package de.garmebex.gante.urlaub;

final class PersonName {
    private PersonName() { }

    /**
     * Splits at the last space into first names and surname; a one-word name is the surname, and
     * a null or blank name gives two empty parts.
     */
    static String[] splitForForm(String name) {
        String trimmed = name == null ? "" : name.trim();
        int space = trimmed.lastIndexOf(' ');
        if (space < 0) return new String[] {"", trimmed};
        // The first names are trimmed again so that extra spaces before the surname are dropped:
        // "Anna  Schmidt" gives "Anna" and "Schmidt".
        return new String[] {trimmed.substring(0, space).trim(), trimmed.substring(space + 1)};
    }
}
