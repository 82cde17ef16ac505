/*
 * Shows one stock movement loaded from the local database by the id passed in the intent, with a
 * header line, detail rows and a list of its items, and offers printing, a fast issue and a
 * reversal. onCreate reads the intent extras, loads the movement and its enclosing unit into
 * fields, hides the item section for processing modes that are not grouped, and then calls
 * refresh, which fills the views and decides which action buttons are visible. createIssue and the
 * reversal handler both write a copy of the current movement with negated amounts and, for
 * CSOPORTOS and EGYEDI units, copies of its items with negated quantity and count under the new
 * movement id. Leaving by back or by the up arrow hands the search text and the location and unit
 * ids back to the caller.
 */
package hu.melrevel.eta.raktarkonyv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import hu.melrevel.eta.R;
import hu.melrevel.eta.bevetelezes.ItemTextFormatter;
import hu.melrevel.eta.keszlet.KeszletHelper;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.print.BluetoothPrinter;
import hu.melrevel.eta.print.ReceiptFormatter;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.module.common.AppUtils;

public class RaktarkonyvDetailsActivity extends Activity {

    private StockMovementAdapter adapter;
    /**
     * Enclosing unit of the movement; createIssue picks its branch from this field's type, and the
     * reversal passes it to the stock check.
     */
    private EnclosingUnit unit;
    private StockMovement movement;
    /**
     * Id of the shown movement, taken from the intent. Item lookups and printing use this field,
     * not movement.id, because the reversal resets movement.id to 0 on the shared object before
     * inserting it.
     */
    private Long keszletmozgasId;
    /**
     * Handed back to the caller in finishWithResult; the reversal also uses it to find the
     * location whose stock totals are recomputed.
     */
    private Long keszlethelyId;
    /**
     * Handed back to the caller on exit and passed to KeszletHelper.updateStockItems after a
     * reversal.
     */
    private Long befoglaloEgysegId;
    /**
     * Only carried through: read from the intent and returned unchanged in finishWithResult.
     */
    private String search;

    /**
     * Rebuilds the visible state from the current movement field, so it must run again whenever
     * movement is reloaded. It looks up the enclosing unit anew by movement.orderId into a local
     * variable, which hides the field of the same name inside this method.
     */
    private void refresh() {
        EnclosingUnit unit = EtaDatabaseHelper.getInstance(this).findEnclosingUnitById(movement.orderId);

        if (getActionBar() != null) {
            getActionBar().setTitle(unit.identifier);
        }

        // Header text is the operation label, left out when customerCode is null, then " - " and
        // the formatted documentNumber stamp, giving "<label> - <stamp>" or " - <stamp>".
        StringBuffer sb = new StringBuffer();
        if (movement.customerCode != null) {
            ProductionOperation operation = ProductionOperation.valueOf(movement.customerCode);
            sb.append(operation.getLabel());
        }

        sb.append(" - ").append(AppUtils.formatStamp(movement.documentNumber));

        TextView bizonylat = (TextView) findViewById(R.id.bizonylat);

        bizonylat.setText(sb.toString());

        final TextView line0 = (TextView) findViewById(R.id.line0);
        final TextView line1 = (TextView) findViewById(R.id.line1);
        final TextView line2 = (TextView) findViewById(R.id.line2);
        final TextView line3 = (TextView) findViewById(R.id.line3);
        final TextView line4 = (TextView) findViewById(R.id.line4);

        final TextView line5 = (TextView) findViewById(R.id.line5);
        final TextView line6 = (TextView) findViewById(R.id.line6);

        final TextView line0Title = (TextView) findViewById(R.id.line0Title);
        final TextView line1Title = (TextView) findViewById(R.id.line1Title);
        final TextView line2Title = (TextView) findViewById(R.id.line2Title);
        final TextView line3Title = (TextView) findViewById(R.id.line3Title);
        final TextView line4Title = (TextView) findViewById(R.id.line4Title);

        final TextView line5Title = (TextView) findViewById(R.id.line5Title);
        final TextView line6Title = (TextView) findViewById(R.id.line6Title);

        // Rows 0 to 4 get fixed titles here; rows 5 and 6 get both their titles and their values
        // from ItemTextFormatter.bindDetails below.
        line0Title.setText(getString(R.string.biz_szam));
        line1Title.setText(getString(R.string.sz_jegy_szam));
        line2Title.setText(getString(R.string.naturalia));
        line3Title.setText(getString(R.string.meret));
        line4Title.setText(getString(R.string.menny));

        // Row 0 shows itemDescription, the field the reversal fills from nextVoucherNumber.
        line0.setText(movement.itemDescription);
        line1.setText(movement.extraSix);
        line2.setText(ItemTextFormatter.describeMovement(unit.type, movement));
        // hideView receives the whole row 3 container view as well as returning the text for the
        // row.
        line3.setText(ItemTextFormatter.hideView(unit.type, movement, findViewById(R.id.line3Full)));
        line4.setText(ItemTextFormatter.describeCount(unit.type, movement));
        ItemTextFormatter.bindDetails(this, movement, line5, line5Title, findViewById(R.id.line5Part), line6, line6Title, findViewById(R.id.line6Part));

        // The szjegy section is shown only when extraSix, which row 1 displays, is non-null.
        if (movement.extraSix != null) {
            findViewById(R.id.szjegyPart).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.szjegyPart).setVisibility(View.GONE);
        }


        // Reversal is offered only for a not yet synced (priority 0) production receipt or issue that
        // is still in state 1. A reversed original becomes state 2 and its reversal row
        // state 3, so neither shows the button again.
        if (movement.priority == 0 && movement.orderLine == 1
                && (ProductionOperation.TERMELESBEVETELEZES.equals(ProductionOperation.valueOf(movement.customerCode))
                || ProductionOperation.TERMELESKIADAS.equals(ProductionOperation.valueOf(movement.customerCode)))
                ) {
            findViewById(R.id.sztorno).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sztorno).setVisibility(View.GONE);
        }

        // Fast issue is offered only from a state 1 production receipt. The issue it creates
        // gets state 0, so that issue never offers a fast issue of its own.
        if (movement.orderLine == 1
                && ProductionOperation.TERMELESBEVETELEZES.equals(ProductionOperation.valueOf(movement.customerCode))
                ) {
            findViewById(R.id.onFastKiadasClick).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.onFastKiadasClick).setVisibility(View.GONE);
        }
    }

    /**
     * Writes a new TERMELESKIADAS movement copied from the shown one. It clears itemDescription
     * and batchExtra, stamps partNumber with the current time, and sets priority and orderLine to
     * 0. unitPrice is negated in all four branches. SARANG and APRITEK negate quantityFrom, so 12
     * becomes -12, while CSOPORTOS and EGYEDI negate status and also copy the items. The method
     * recomputes no stock totals and does not call refresh.
     */
    private void createIssue() {
        StockMovement newMovement = new StockMovement(movement);
        // The copy starts from id 0L. In the item branches, the id that insertMovement returns
        // becomes the stockMovementId of each copied item.
        newMovement.id = 0L;
        newMovement.customerCode = ProductionOperation.TERMELESKIADAS.toString();
        newMovement.priority = 0;
        newMovement.itemDescription = null;
        newMovement.partNumber = AppUtils.currentStamp();
        newMovement.orderLine = 0;
        newMovement.batchExtra = null;

        switch (ProcessingMode.valueOf(unit.type)) {
            case SARANG: {
                newMovement.quantityFrom = -1 * movement.quantityFrom;
                newMovement.unitPrice = -1 * movement.unitPrice;
                EtaDatabaseHelper.getInstance(this).insertMovement(newMovement);
                break;
            }
            case APRITEK: {
                newMovement.quantityFrom = -1 * movement.quantityFrom;
                newMovement.unitPrice = -1 * movement.unitPrice;
                EtaDatabaseHelper.getInstance(this).insertMovement(newMovement);
                break;
            }
            case CSOPORTOS: {
                newMovement.status = -1 * movement.status;
                newMovement.unitPrice = -1 * movement.unitPrice;
                Long mozgasId = EtaDatabaseHelper.getInstance(this).insertMovement(newMovement);
                // Items are read by keszletmozgasId, the shown movement's id. Each one is
                // rewritten into a new row: its id is reset to 0, its parent is set to mozgasId,
                // and quantity and count are negated, so 3 and 2 become -3 and -2.
                List<StockItem> items = EtaDatabaseHelper.getInstance(this).listItemsByMovement(keszletmozgasId);
                for (StockItem item : items) {
                    item.stockMovementId = mozgasId;
                    item.id = 0l;
                    item.quantity = -1 * item.quantity;
                    item.count = -1 * item.count;
                    EtaDatabaseHelper.getInstance(this).insertMovementItem(item);
                }
                break;
            }
            case EGYEDI: {
                newMovement.status = -1 * movement.status;
                newMovement.unitPrice = -1 * movement.unitPrice;
                Long mozgasId = EtaDatabaseHelper.getInstance(this).insertMovement(newMovement);
                List<StockItem> items = EtaDatabaseHelper.getInstance(this).listItemsByMovement(keszletmozgasId);
                for (StockItem item : items) {
                    item.stockMovementId = mozgasId;
                    item.id = 0l;
                    item.quantity = -1 * item.quantity;
                    item.count = -1 * item.count;
                    EtaDatabaseHelper.getInstance(this).insertMovementItem(item);
                }
                break;
            }
        }

        Toast.makeText(this, R.string.fastKiadas, Toast.LENGTH_SHORT).show();
    }

    /**
     * Packs search, keszlethelyId and befoglaloEgysegId into the result with code 1, the value of
     * Activity.RESULT_FIRST_USER, then finishes. The back button and the up arrow both go through
     * here.
     */
    protected void finishWithResult() {
        // Prepare data intent
        Intent data = new Intent();
        data.putExtra("search", search);
        data.putExtra("keszlethelyId", keszlethelyId);
        data.putExtra("befoglaloEgysegId", befoglaloEgysegId);

        // Return the data to the caller
        setResult(1, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before the activity finishes, so this runs ahead of the default
        // back handling in super.
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * After confirmation, formats the document for keszletmozgasId and sends it to the Bluetooth
     * printer. An exception from either step is caught and shown as a short toast, and the screen
     * is left as it was.
     */
    public void onBizonylatNyomtatasClick(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.bizonylatNyomtatasa)
                .setPositiveButton(R.string.bizonylatNyomtatasa, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String bizonylat = ReceiptFormatter.formatDocumentById(RaktarkonyvDetailsActivity.this, keszletmozgasId);
                            BluetoothPrinter.print(RaktarkonyvDetailsActivity.this, bizonylat);
                        } catch (Exception ex) {
                            Toast.makeText(
                                    RaktarkonyvDetailsActivity.this,
                                    R.string.printErrorMsg,
                                    Toast.LENGTH_SHORT
                            ).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                })
                .show();
    }

    /**
     * Missing long extras become 0L. movement and unit are loaded once here, and createIssue
     * and the reversal work on these fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raktarkonyv_details);

        search = getIntent().getStringExtra("search");
        keszlethelyId = getIntent().getLongExtra("keszlethelyId", 0L);
        keszletmozgasId = getIntent().getLongExtra("keszletmozgasId", 0L);
        befoglaloEgysegId = getIntent().getLongExtra("befoglaloEgysegId", 0L);
        movement = EtaDatabaseHelper.getInstance(this).loadMovementById(keszletmozgasId);

        ListView list = (ListView) findViewById(R.id.list);

        unit = EtaDatabaseHelper.getInstance(this).findEnclosingUnitById(movement.orderId);

        // The item header and section stay visible only for modes in getGroupedModes. For other
        // modes they are hidden, but the adapter below is still attached to the list.
        List<ProcessingMode> groupedModes = ProcessingMode.getGroupedModes();

        if (!groupedModes.contains(ProcessingMode.valueOf(unit.type))) {
            findViewById(R.id.keszletmozgasPart).setVisibility(View.GONE);
            findViewById(R.id.tableHeader).setVisibility(View.GONE);
        }

        adapter = new StockMovementAdapter(this, keszletmozgasId);
        list.setAdapter(adapter);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // refresh runs last because it needs both the loaded movement and the inflated layout.
        refresh();
    }

    public void onFastAtszallitasClick(View view) {

    }

    /**
     * Confirmation dialog that runs createIssue on the positive button; cancel only closes the
     * dialog.
     */
    public void onFastKiadasClick(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.gyorsKiadas)
                .setPositiveButton(R.string.kiadas, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createIssue();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's up arrow, android.R.id.home, returns through finishWithResult just as
        // back does; other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Reverses the shown movement after confirmation and a stock check. checkStockAvailability
     * returns -1 when the reversal may proceed; any other value is passed to Toast.makeText as a
     * string resource id. On success the same movement object is first saved as the original and
     * then rewritten and inserted as a TERMELESSZTORNO row.
     */
    public void onSztornoClick(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.sztornozas)
                .setPositiveButton(R.string.sztornozas, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int error = KeszletHelper.checkStockAvailability(RaktarkonyvDetailsActivity.this, unit, movement, true);
                        if (error == -1) {
                            // The original is marked reversed (state 2) and saved before the
                            // same object is rewritten into the reversal row. Swapping these steps
                            // would save reversal data over the original.
                            movement.orderLine = 2;
                            EtaDatabaseHelper.getInstance(RaktarkonyvDetailsActivity.this).updateMovement(movement);
                            // The reversal row keeps the original's id in createdAt, so an
                            // original with id 42 gives createdAt 42, and its own id starts at 0.
                            movement.createdAt = movement.id;
                            movement.id = 0L;
                            movement.customerCode = ProductionOperation.TERMELESSZTORNO.toString();
                            movement.orderLine = 3;
                            // The reversal gets the current stamp as documentNumber, a fresh
                            // voucher number as itemDescription, and priority 0.
                            movement.documentNumber = AppUtils.currentStamp();
                            movement.itemDescription = EtaDatabaseHelper.getInstance(RaktarkonyvDetailsActivity.this).nextVoucherNumber();
                            movement.priority = 0;
                            // The mode comes from a fresh unit lookup by orderId, which the
                            // rewritten object keeps from the original.
                            EnclosingUnit enclosingUnit = EtaDatabaseHelper.getInstance(RaktarkonyvDetailsActivity.this).findEnclosingUnitById(movement.orderId);
                            switch (ProcessingMode.valueOf(enclosingUnit.type)) {
                                case CSOPORTOS:
                                    movement.status = -1 * movement.status;
                                    movement.unitPrice = -1 * movement.unitPrice;
                                    Long mozgasId = EtaDatabaseHelper.getInstance(RaktarkonyvDetailsActivity.this).insertMovement(movement);
                                    // Items are still listed by keszletmozgasId, the original's
                                    // id, because movement.id was set to 0 above.
                                    List<StockItem> items = EtaDatabaseHelper.getInstance(RaktarkonyvDetailsActivity.this).listItemsByMovement(keszletmozgasId);
                                    for (StockItem item : items) {
                                        item.stockMovementId = mozgasId;
                                        item.id = 0l;
                                        item.quantity = -1 * item.quantity;
                                        item.count = -1 * item.count;
                                        EtaDatabaseHelper.getInstance(RaktarkonyvDetailsActivity.this).insertMovementItem(item);
                                    }
                                    break;
                                case EGYEDI:
                                    movement.status = -1 * movement.status;
                                    movement.unitPrice = -1 * movement.unitPrice;
                                    Long mozgasId2 = EtaDatabaseHelper.getInstance(RaktarkonyvDetailsActivity.this).insertMovement(movement);
                                    List<StockItem> items2 = EtaDatabaseHelper.getInstance(RaktarkonyvDetailsActivity.this).listItemsByMovement(keszletmozgasId);
                                    for (StockItem item : items2) {
                                        item.stockMovementId = mozgasId2;
                                        item.id = 0l;
                                        item.quantity = -1 * item.quantity;
                                        item.count = -1 * item.count;
                                        EtaDatabaseHelper.getInstance(RaktarkonyvDetailsActivity.this).insertMovementItem(item);
                                    }
                                    break;
                                case APRITEK:
                                    // APRITEK and SARANG store the amount in quantityFrom and have
                                    // no item rows, so one negated insert is enough; 5 becomes -5.
                                    movement.quantityFrom = -1 * movement.quantityFrom;
                                    movement.unitPrice = -1 * movement.unitPrice;
                                    EtaDatabaseHelper.getInstance(RaktarkonyvDetailsActivity.this).insertMovement(movement);
                                    break;
                                case SARANG:
                                    movement.quantityFrom = -1 * movement.quantityFrom;
                                    movement.unitPrice = -1 * movement.unitPrice;
                                    EtaDatabaseHelper.getInstance(RaktarkonyvDetailsActivity.this).insertMovement(movement);
                                    break;
                            }
                            // Stock totals are recomputed after all rows are written. The original
                            // is then reloaded, because the in-memory object now holds the
                            // reversal's fields. refresh then sees state 2 and hides the
                            // buttons.
                            KeszletHelper.updateStockItems(EtaDatabaseHelper.getInstance(RaktarkonyvDetailsActivity.this).findLocationById(keszlethelyId).orgUnits, keszlethelyId, befoglaloEgysegId, RaktarkonyvDetailsActivity.this);
                            movement = EtaDatabaseHelper.getInstance(RaktarkonyvDetailsActivity.this).loadMovementById(keszletmozgasId);
                            refresh();
                        }else{
                            // error here is the resource id returned by the stock check, and
                            // nothing has been written to the database.
                            Toast.makeText(RaktarkonyvDetailsActivity.this, error, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                })
                .show();
    }
}
