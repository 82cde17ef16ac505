/*
 * Static helpers that build display text for a StockMovement and set labels and visibility on its
 * detail views. Mode strings passed in must match a ProcessingMode constant name, because
 * ProcessingMode.valueOf throws on any other value.
 */
package hu.melrevel.eta.bevetelezes;

import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.ViewValueUtils;

public class ItemTextFormatter {

    /**
     * For example, project "P1", customer "Kft", order "123", mode CSOPORTOS and quantityFrom -45
     * give "P1 - Kft - 123 - 45 cm". An empty customer name is skipped, but an empty project is
     * still added.
     */
    public static String describeMovement(String mode, StockMovement km)
    {
        StringBuffer result = new StringBuffer();
        if(km.project != null)
            result.append(km.project).append(" - ");
        if(km.customerName != null && !"".equals(km.customerName))
            result.append(km.customerName).append(" - ");
        result.append(km.orderCode);
        return appendSize(mode, km, result);
    }

    /**
     * Ignores mode and km; it hides the view and returns null.
     */
    public static String hideView(String mode, StockMovement km, android.view.View view)
    {
        view.setVisibility(android.view.View.GONE);
        return null;
    }

    public static String appendSize(String mode, StockMovement km, StringBuffer result) {
        switch(ProcessingMode.valueOf(mode)) {
            case CSOPORTOS:
                // The absolute value is used, so -45 and 45 both show as 45 cm.
                result.append(" - ").append(Math.abs(km.quantityFrom)).append(" cm");
                break;
            default:
                break;
        }
        return result.toString();
    }

    public static void bindDetails(android.content.Context context, StockMovement km, TextView tv, TextView label,
                                    android.view.View comment, TextView tv2, TextView label2,
                                    android.view.View comment2)
    {
        // customerCode must be a ProductionOperation constant name, or valueOf throws.
        switch(ProductionOperation.valueOf(km.customerCode)) {
            case TERMELESBEVETELEZES:
                label.setText(context.getString(R.string.partner));
                comment2.setVisibility(android.view.View.GONE);
                tv.setText(km.comment);
                break;
            case TERMELESKIADAS:
                label.setText(context.getString(R.string.vevo));
                label2.setText(context.getString(R.string.szallito));
                tv.setText(km.extraFive);
                tv2.setText(km.extraFour);
                break;
            default:
                comment.setVisibility(android.view.View.GONE);
                comment2.setVisibility(android.view.View.GONE);
                break;
        }
        // These run after every branch, so both comment views end up hidden whichever case
        // matched.
        comment.setVisibility(android.view.View.GONE);
        comment2.setVisibility(android.view.View.GONE);
    }

    public static String describeCount(String mode, StockMovement currentMovement)
    {
        StringBuffer result = new StringBuffer();
        result.append(ViewValueUtils.formatWithUnit(currentMovement.unitPrice, mode));
        // Only grouped modes add a piece count, for example status -3 gives " - 3 db".
        if(ProcessingMode.getGroupedModes().contains(ProcessingMode.valueOf(mode)))
            result.append(" - ").append(Integer.toString(Math.abs(currentMovement.status)) + " db");
        return result.toString();
    }

}
