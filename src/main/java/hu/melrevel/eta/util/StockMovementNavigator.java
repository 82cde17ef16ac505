/*
 * Looks up a stock movement by id and opens the screen that matches its operation code, passing
 * along the caller's search text and its location, packaging unit and movement ids. The screen is
 * started for a result with request code 1, so the calling activity gets the outcome in its result
 * callback.
 */
package hu.melrevel.eta.util;

import android.app.Activity;
import android.content.Intent;

import hu.melrevel.eta.atdolgoz.KeszletmozgasAtdolgozActivity;
import hu.melrevel.eta.bevetelezes.KeszletmozgasDetailsActivity;
import hu.melrevel.eta.model.StockMovement;

public class StockMovementNavigator {
    // Opens the details screen that belongs to the stock movement's operation type.
    public static void openStockMovementDetails(Activity activity, String search, Long locationId, Long packagingUnitId, Long movementId) {
        StockMovement stockMovement = EtaDatabaseHelper.getInstance(activity).loadMovementById(movementId);
        Intent intent = null;
        // Enum valueOf needs customerCode to match a constant name exactly; an unknown code throws
        // IllegalArgumentException and a null code throws NullPointerException.
        switch (ProductionOperation.valueOf(stockMovement.customerCode)) {
            case TERMELESBEVETELEZES:
                intent = new Intent(activity, KeszletmozgasDetailsActivity.class);
                break;
            case TERMELESKIADAS:
                intent = new Intent(activity, hu.melrevel.eta.kiadas.KeszletmozgasDetailsActivity.class);
                break;
            case TERMELESATDOLGOZAS:
                intent = new Intent(activity, KeszletmozgasAtdolgozActivity.class);
                break;
            case TERMELESATMINOSITES:
                intent = new Intent(activity, hu.melrevel.eta.atminosit.KeszletmozgasDetailsActivity.class);
                break;
            case TERMELESATSZALLITAS:
                intent = new Intent(activity, hu.melrevel.eta.atszallit.KeszletmozgasDetailsActivity.class);
                break;
            // Any other operation leaves intent null, so nothing is launched.
            default:
                break;
        }
        if (intent != null) {
            intent.putExtra("search", search);
            // The boxed Long ids go through the Serializable overload of putExtra, so a null id is
            // stored as null instead of failing on unboxing.
            intent.putExtra("keszlethelyId", locationId);
            intent.putExtra("befoglaloEgysegId", packagingUnitId);
            intent.putExtra("keszletmozgasId", movementId);
            activity.startActivityForResult(intent, 1);
        }
    }
}
