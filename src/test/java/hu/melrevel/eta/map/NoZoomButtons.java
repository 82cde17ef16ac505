package hu.melrevel.eta.map;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** MapView's zoom buttons hit a null inside Robolectric's ZoomButtonsController; registered in robolectric.properties. */
@Implements(ZoomButtonsController.class)
public class NoZoomButtons {
    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }
}
