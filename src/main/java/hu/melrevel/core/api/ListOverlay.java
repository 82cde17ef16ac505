package hu.melrevel.core.api;

import java.util.List;

/** Overlay holding a list of items */
public interface ListOverlay extends MapOverlay {

    public List getItems();

    public void setItems(List aItems);

    public void setIndex(int aIndex);

    /**
     * Redeclared from MapOverlay without changing its signature.
     */
    @Override
    public boolean isTapEnabled();
}
