/*
 * Calculation modes with display labels, a lookup by label and fixed sublists. VolumeCalculator
 * picks rounding rules and calculation paths by these constants. isMatchingStock converts an
 * enclosing unit's type string to one with valueOf.
 */
package hu.melrevel.eta.util;

import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum ProcessingMode {

    SARANG("Sarang"),
    CSOPORTOS("Csoportos"),
    EGYEDI("Egyedi"),
    APRITEK("Apríték");

    @Getter
    private String label;

    /**
     * Only an exact label match counts, case and accents included, and no match gives null; a null
     * label throws NullPointerException.
     */
    public static ProcessingMode fromLabel(String label) {
        for (ProcessingMode mode : ProcessingMode.values()) {
            if (label.equals(mode.getLabel())) {
                return mode;
            }
        }
        return null;
    }

    public static List<ProcessingMode> getGroupedModes() {
        List<ProcessingMode> modes = new LinkedList<>();
        modes.add(CSOPORTOS);
        return modes;
    }

    /**
     * APRITEK is left out of this list; each call here and in getGroupedModes builds a new mutable
     * list.
     */
    public static List<ProcessingMode> getCalcModes() {
        List<ProcessingMode> modes = new LinkedList<>();
        modes.add(SARANG);
        modes.add(CSOPORTOS);
        modes.add(EGYEDI);
        return modes;
    }

}
