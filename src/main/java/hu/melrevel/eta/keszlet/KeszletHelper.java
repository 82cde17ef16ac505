/*
 * Static helpers for the stock of an enclosing unit. checkStockAvailability checks a stock
 * movement against the unit's first stock row and then a database availability query, returning -1
 * or a string resource id. updateStockItems rebuilds the unit's stock rows from summaries picked
 * by its processing mode, and hasReservation reports whether any rows exist. The getters take a
 * dimension from the stock row when one is given, otherwise from the movement, and return null
 * when both are null.
 */
package hu.melrevel.eta.keszlet;

import android.content.Context;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.EtaDatabaseHelper;

public class KeszletHelper {
    // returns -1 when the movement fits the stock, otherwise the string resource of the error
    public static int checkStockAvailability(Context context, EnclosingUnit b, StockMovement item, boolean isUpdate) {
        // The unit's first stock row, if any, is the reference the movement must match; with no
        // row only the database checks below apply.
        ItemRecord parent = EtaDatabaseHelper
                .getInstance(context).findFirstStockByParent(b.id);
        // customerCode must name a ProductionOperation constant, or valueOf throws before any
        // check runs.
        ProductionOperation operation = ProductionOperation.valueOf(item.customerCode);
        // An orderCode differing from parent.label fails for every mode; a customerName differing
        // from parent.code fails only for units that are not CSOPORTOS. The orderCode test runs
        // first, so a movement wrong in both gets that error.
        if (parent != null &&
                (!item.orderCode.equals(parent.label)
                        || (!ProcessingMode.CSOPORTOS.equals(ProcessingMode.valueOf(b.type))
                        && !item.customerName.equals(parent.code)))) {
                if (!item.orderCode.equals(parent.label)) {
                    return R.string.nincsElegValasztek;
                }
                if (!item.customerName.equals(parent.code)) {
                    return R.string.nincsElegFafaj;
                }
            }
            else {
                // Except for TERMELESATDOLGOZAS operations, the movement's dimensions must equal
                // the parent row's; a TERMELESATDOLGOZAS movement goes straight to the database
                // check.
                switch (ProcessingMode.valueOf(b.type)) {
                    case EGYEDI:
                        if (!ProductionOperation.TERMELESATDOLGOZAS.equals(operation) && parent != null && !parent.note.equals(item.projectCode)) {
                            return R.string.msg_atmerotipus_hiba;
                        }
                        // The movement id goes in the first slot for a new movement and the second
                        // for an update, with -1 in the other; e.g. id 7 gives (b.id, 7, -1) when
                        // isUpdate is false and (b.id, -1, 7) when true. A true answer yields -1,
                        // otherwise nincsElegKeszlet.
                        return EtaDatabaseHelper.getInstance(context)
                                .hasNoItemsBelowDetailed(b.id, !isUpdate ? item.id : -1, !isUpdate ? -1 : item.id) ? -1 : R.string.nincsElegKeszlet;
                    case CSOPORTOS:
                        if (!ProductionOperation.TERMELESATDOLGOZAS.equals(operation) && parent != null && !parent.note.equals(item.projectCode)) {
                            return R.string.msg_atmerotipus_hiba;
                        }
                        if (!ProductionOperation.TERMELESATDOLGOZAS.equals(operation) && parent != null && !parent.quantity.equals(item.quantityFrom)) {
                            return R.string.msg_hosszusag_hiba;
                        }
                        return EtaDatabaseHelper.getInstance(context)
                                .hasNoItemsBelow(b.id, !isUpdate ? item.id : -1, !isUpdate ? -1 : item.id) ? -1 : R.string.nincsElegKeszlet;
                    // APRITEK and SARANG compare width and height instead of wood type and length,
                    // and check stock with isSummaryAbsent using the same id convention.
                    case APRITEK:
                    case SARANG:
                        if (!ProductionOperation.TERMELESATDOLGOZAS.equals(operation) && parent != null && !parent.minCount.equals(item.quantityTo)) {
                            return R.string.msg_parameter_szelesseg_hiba;
                        }
                        if (!ProductionOperation.TERMELESATDOLGOZAS.equals(operation) && parent != null && !parent.maxCount.equals(item.quantityUnit)) {
                            return R.string.msg_parameter_magassag_hiba;
                        }
                        return EtaDatabaseHelper.getInstance(context)
                                .isSummaryAbsent(b.id, !isUpdate ? item.id : -1, !isUpdate ? -1 : item.id) ? -1 : R.string.nincsElegKeszlet;
                    default: break;
                }
            }
            return -1;
    }

    /**
     * These mappings match the comparisons in checkStockAvailability: width is minCount or
     * quantityTo, height maxCount or quantityUnit, length quantity or quantityFrom, wood type note
     * or projectCode.
     */
    public static Integer getWidth(ItemRecord parent, StockMovement item) {
        return parent != null ? parent.minCount : item != null ? item.quantityTo : null;
    }

    /**
     * Clears the unit's rows with deleteStockByParent, then writes new rows that carry the given
     * organisation and forest area. The mode decides their shape.
     */
    public static void updateStockItems(String organisation, Long forestAreaId, Long enclosingUnitId, Context context) {
        EnclosingUnit b = EtaDatabaseHelper.getInstance(context).findEnclosingUnitById(enclosingUnitId);
        // Deleting first makes the call repeatable: running it twice leaves one set of rows, not
        // two.
        EtaDatabaseHelper.getInstance(context).deleteStockByParent(enclosingUnitId);
        switch (ProcessingMode.valueOf(b.type)) {
            case EGYEDI:
                for (ItemRecord itemRecord : EtaDatabaseHelper.getInstance(context).listDetailedSummaries(enclosingUnitId)) {
                    itemRecord.unit = organisation;
                    itemRecord.subId = forestAreaId;
                    // single pieces are stored as one row each
                    int tot = itemRecord.total;
                    // tot is read before the loop because itemRecord.total is overwritten with 1;
                    // e.g. a summary with total 3 is inserted three times with total 1, and a
                    // total of 0 or less inserts nothing.
                    for (int i = 0; i < tot; i++) {
                        itemRecord.total = 1;
                        EtaDatabaseHelper.getInstance(context).insertStockRecord(itemRecord);
                    }
                }
                break;
            case CSOPORTOS:
                // Each summary becomes one stock row as returned, with its total kept.
                for (ItemRecord itemRecord : EtaDatabaseHelper.getInstance(context).listRecordSummaries(enclosingUnitId)) {
                    itemRecord.unit = organisation;
                    itemRecord.subId = forestAreaId;
                    EtaDatabaseHelper.getInstance(context).insertStockRecord(itemRecord);
                }
                break;
            case APRITEK:
            case SARANG:
                // APRITEK and SARANG keep a single balance row; if findUnitBalance returns null
                // the unit is left with no stock rows, since they were already deleted.
                ItemRecord itemRecord = EtaDatabaseHelper.getInstance(context).findUnitBalance(enclosingUnitId);
                if (itemRecord != null) {
                    itemRecord.unit = organisation;
                    itemRecord.subId = forestAreaId;
                    EtaDatabaseHelper.getInstance(context).insertStockRecord(itemRecord);
                }
                break;
            default:
                break;
        }

    }

    /**
     * True when existsStockByParent finds a row for the unit.
     */
    public static boolean hasReservation(Context context, Long enclosingUnitId) {
        return EtaDatabaseHelper.getInstance(context).existsStockByParent(enclosingUnitId);

    }

    public static Integer getHeight(ItemRecord parent, StockMovement item) {
        return parent != null ? parent.maxCount : item != null ? item.quantityUnit : null;
    }

    public static Integer getDiameter(ItemRecord parent, StockMovement item) {
        return parent != null ? parent.count : item != null ? item.phase : null;
    }

    public static Integer getLength(ItemRecord parent, StockMovement item) {
        return parent != null ? parent.quantity : item != null ? item.quantityFrom : null;
    }

    public static String getWoodType(ItemRecord parent, StockMovement item) {
        return parent != null ? parent.note : item != null ? item.projectCode : null;
    }
}
