package hu.melrevel.eta.atdolgoz;

import android.os.Bundle;

/**
 * AtdolgozBaseActivity under the names the output details screen uses; the ids are only read
 * there, so copies of the base fields serve.
 */
public class AtdolgozasKeszletmozgasBaseActivity extends AtdolgozBaseActivity {

    protected Long processingMovementId;
    protected Long containerUnitId;
    protected Long storageId;
    protected String searchText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processingMovementId = reprocessMovementId;
        containerUnitId = unitId;
        storageId = stockPlaceId;
        searchText = search;
    }

    protected void finishWithSearch() {
        finishWithResult(1);
    }
}
