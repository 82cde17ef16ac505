/*
 * Supplies a list of items and whether producing them failed.
 */
package hu.melrevel.core.api;

import java.util.List;

/** ItemSet data provider */
public interface ItemSet {

    public List getItems();

    public boolean hasFailed();
}
