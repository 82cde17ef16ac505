/*
 * An AutoCompleteTextView that lets filtering run whatever the typed length, so suggestions can
 * show while the field is still empty. Only the two-argument constructor, which layout inflation
 * uses, also opens the dropdown on each touch.
 */
package hu.melrevel.eta.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

public class AutoCompleteZeroHackTextView extends AutoCompleteTextView {

    public AutoCompleteZeroHackTextView(Context context) {
        super(context);
    }

    public AutoCompleteZeroHackTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onTouch returns false, so the touch is not consumed and normal focus and cursor handling
        // still run after the dropdown opens.
        super.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AutoCompleteZeroHackTextView.this.showDropDown();
                return false;
            }
        });
    }

    public AutoCompleteZeroHackTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

}
