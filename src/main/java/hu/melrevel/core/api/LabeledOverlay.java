package hu.melrevel.core.api;

import java.util.List;

/** Labeled path overlay interface */
public interface LabeledOverlay extends PathOverlay {

    /** Returns stored point list */
    public List getPoints();

    /** Set overlay label */
    public void setLabel(String label);
}
