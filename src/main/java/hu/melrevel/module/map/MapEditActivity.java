package hu.melrevel.module.map;

/**
 * Base of the map screens that can edit what they show. While editMode is set, taps on the map do
 * not change the selection.
 */
public abstract class MapEditActivity<T> extends BaseMapActivity<T> {

	protected boolean editMode = false;
}
