/*
 * A subclass of ExpandableListView whose three constructors only pass their arguments on, so it
 * adds no behaviour and can replace ExpandableListView anywhere, layouts included.
 */
package hu.melrevel.eta.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class ExpandableExpandHackListView extends ExpandableListView {

    public ExpandableExpandHackListView(Context context) {
        super(context);
    }

    public ExpandableExpandHackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableExpandHackListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
