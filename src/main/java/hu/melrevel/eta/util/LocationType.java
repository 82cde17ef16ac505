/*
 * Location type codes, each carrying a display label; TR and STR share "Tranzit".
 */
package hu.melrevel.eta.util;

public enum LocationType {
    T("Tő melletti"),
    K("Közbenső"),
    TR("Tranzit"),
    STR("Tranzit"),
    TC("Technikai"),
    FA("Feladó");

    String label;

    LocationType(String label) {
        this.label = label;
    }
}
