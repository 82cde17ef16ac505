/*
 * Shows one stock movement as an HTML document in a WebView, with header, print, fast issue and
 * reversal actions. onCreate reads the ids from the intent and loads the movement and its
 * enclosing unit into fields. It then loads the HTML that ReceiptFormatter builds from the
 * movement's itemDescription and calls refresh to set the title, header line and button
 * visibility. createIssue and the reversal handler write negated copies of the movement and, for
 * CSOPORTOS and EGYEDI units, of its items. Back and up both return the search text and the
 * location and unit ids to the caller with result code 1.
 */
package hu.melrevel.eta.raktarkonyv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import hu.melrevel.eta.R;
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

public class RaktarkonyvWebViewActivity extends Activity {

    /**
     * Enclosing unit loaded once in onCreate; createIssue switches on its type, and the reversal
     * passes it to the stock check.
     */
    private EnclosingUnit unit;
    private StockMovement movement;
    /**
     * Id of the shown movement from the intent, 0L if the extra is missing. Printing and item
     * copying use it because the reversal resets movement.id to 0.
     */
    private Long keszletmozgasId;
    private Long keszlethelyId;
    /**
     * Only handed back to the caller in finishWithResult; the reversal passes movement.orderId to
     * updateStockItems instead of this field.
     */
    private Long befoglaloEgysegId;
    private String search;

    /**
     * Sets the title from the unit found by movement.orderId, then the header line and the two
     * action buttons. It does not touch the WebView, so the page keeps what onCreate loaded.
     */
    private void refresh() {
        EnclosingUnit unit = EtaDatabaseHelper.getInstance(this).findEnclosingUnitById(movement.orderId);

        if (getActionBar() != null) {
            getActionBar().setTitle(unit.identifier);
        }

        // Header is the operation label when customerCode is set, then " - " and the formatted
        // documentNumber stamp.
        StringBuffer sb = new StringBuffer();
        if (movement.customerCode != null) {
            ProductionOperation operation = ProductionOperation.valueOf(movement.customerCode);
            sb.append(operation.getLabel());
        }

        sb.append(" - ").append(AppUtils.formatStamp(movement.documentNumber));

        TextView bizonylat = (TextView) findViewById(R.id.bizonylat);

        bizonylat.setText(sb.toString());

        // Reversal is offered only for a not yet synced production receipt or issue in state 1.
        // Reversing sets the original to 2, so the button hides afterwards.
        if (movement.priority == 0 && movement.orderLine == 1
                && (ProductionOperation.TERMELESBEVETELEZES.equals(ProductionOperation.valueOf(movement.customerCode))
                || ProductionOperation.TERMELESKIADAS.equals(ProductionOperation.valueOf(movement.customerCode)))
                ) {
            findViewById(R.id.sztorno).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sztorno).setVisibility(View.GONE);
        }

        // Fast issue is offered only from a state 1 production receipt. The created issue has
        // state 0, so it never offers one itself.
        if (movement.orderLine == 1
                && ProductionOperation.TERMELESBEVETELEZES.equals(ProductionOperation.valueOf(movement.customerCode))
                ) {
            findViewById(R.id.onFastKiadasClick).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.onFastKiadasClick).setVisibility(View.GONE);
        }
    }

    /**
     * Writes a new TERMELESKIADAS row copied from the shown movement. The copy has orderLine and
     * priority 0, a null itemDescription and a fresh partNumber stamp. Nothing is refreshed
     * afterwards.
     */
    private void createIssue() {
        StockMovement newMovement = new StockMovement(movement);
        newMovement.id = 0L;
        newMovement.customerCode = ProductionOperation.TERMELESKIADAS.toString();
        newMovement.orderLine = 0;
        newMovement.itemDescription = null;
        newMovement.partNumber = AppUtils.currentStamp();
        newMovement.priority = 0;

        // SARANG and APRITEK negate quantityFrom and unitPrice, so 8 and 150 become -8 and -150.
        // CSOPORTOS and EGYEDI negate status and unitPrice, then copy each item of keszletmozgasId
        // under the id returned by insertMovement, with quantity and count negated.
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
     * Returns search, keszlethelyId and befoglaloEgysegId with result code 1, the value of
     * Activity.RESULT_FIRST_USER, and finishes. Both exits use it.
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
        // The result is set here before super performs the default back handling.
        finishWithResult();
        super.onBackPressed();
    }

    /**
     * After confirmation, prints the document for keszletmozgasId over Bluetooth. Any exception
     * from formatting or printing becomes a short toast.
     */
    public void onBizonylatNyomtatasClick(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.bizonylatNyomtatasa)
                .setPositiveButton(R.string.bizonylatNyomtatasa, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String bizonylat = ReceiptFormatter.formatDocumentById(RaktarkonyvWebViewActivity.this, keszletmozgasId);
                            BluetoothPrinter.print(RaktarkonyvWebViewActivity.this, bizonylat);
                        } catch (Exception ex) {
                            Toast.makeText(
                                    RaktarkonyvWebViewActivity.this,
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

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raktarkonyv_webview);

        search = getIntent().getStringExtra("search");
        keszlethelyId = getIntent().getLongExtra("keszlethelyId", 0L);
        keszletmozgasId = getIntent().getLongExtra("keszletmozgasId", 0L);
        befoglaloEgysegId = getIntent().getLongExtra("befoglaloEgysegId", 0L);
        // movement and unit are loaded once here, and createIssue and the reversal read these
        // fields.
        movement = EtaDatabaseHelper.getInstance(this).loadMovementById(keszletmozgasId);

        unit = EtaDatabaseHelper.getInstance(this).findEnclosingUnitById(movement.orderId);

        // Pinch zoom is enabled while the on-screen zoom buttons are hidden, and the scrollbars
        // overlay the content and fade out.
        WebView view = (WebView) findViewById(R.id.webview);
        final WebSettings settings = view.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        view.setScrollbarFadingEnabled(true);
        // The page is built from itemDescription. It is loaded as text/html in UTF-8 with a null
        // encoding argument, so loadData treats the string as plain rather than base64 data.
        String html = ReceiptFormatter.formatHtmlDocument(this, movement.itemDescription);
        view.loadData(html, "text/html; charset=UTF-8", null);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // refresh runs after the views exist and movement is loaded.
        refresh();
    }

    public void onFastAtszallitasClick(View view) {

    }

    /**
     * Confirmation dialog for createIssue; the negative button only closes the dialog.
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

        // The up arrow returns through finishWithResult like back; other items fall to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Reverses the shown movement once checkStockAvailability returns -1. The original is saved
     * with orderLine 2 first. The same object then becomes the TERMELESSZTORNO row, with orderLine
     * 3, createdAt set to the original's id, id 0, the current stamp, a new voucher number and
     * priority 0.
     */
    public void onSztornoClick(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.sztornozas)
                .setPositiveButton(R.string.sztornozas, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int error = KeszletHelper.checkStockAvailability(RaktarkonyvWebViewActivity.this, unit, movement, true);
                        if (error == -1) {
                            movement.orderLine = 2;
                            EtaDatabaseHelper.getInstance(RaktarkonyvWebViewActivity.this).updateMovement(movement);
                            movement.createdAt = movement.id;
                            movement.id = 0L;
                            movement.customerCode = ProductionOperation.TERMELESSZTORNO.toString();
                            movement.orderLine = 3;
                            movement.documentNumber = AppUtils.currentStamp();
                            movement.itemDescription = EtaDatabaseHelper.getInstance(RaktarkonyvWebViewActivity.this).nextVoucherNumber();
                            movement.priority = 0;
                            EnclosingUnit enclosingUnit = EtaDatabaseHelper.getInstance(RaktarkonyvWebViewActivity.this).findEnclosingUnitById(movement.orderId);
                            // CSOPORTOS and EGYEDI share one branch that negates status and
                            // unitPrice and copies the items of keszletmozgasId under the new id.
                            // APRITEK and SARANG share one that negates quantityFrom and
                            // unitPrice, so 5 becomes -5.
                            switch (ProcessingMode.valueOf(enclosingUnit.type)) {
                                case CSOPORTOS:
                                case EGYEDI:
                                    movement.status = -1 * movement.status;
                                    movement.unitPrice = -1 * movement.unitPrice;
                                    Long mozgasId = EtaDatabaseHelper.getInstance(RaktarkonyvWebViewActivity.this).insertMovement(movement);
                                    List<StockItem> items = EtaDatabaseHelper.getInstance(RaktarkonyvWebViewActivity.this).listItemsByMovement(keszletmozgasId);
                                    for (StockItem item : items) {
                                        item.stockMovementId = mozgasId;
                                        item.id = 0l;
                                        item.quantity = -1 * item.quantity;
                                        item.count = -1 * item.count;
                                        EtaDatabaseHelper.getInstance(RaktarkonyvWebViewActivity.this).insertMovementItem(item);
                                    }
                                    break;
                                case APRITEK:
                                case SARANG:
                                    movement.quantityFrom = -1 * movement.quantityFrom;
                                    movement.unitPrice = -1 * movement.unitPrice;
                                    EtaDatabaseHelper.getInstance(RaktarkonyvWebViewActivity.this).insertMovement(movement);
                                    break;
                            }
                            // Stock is recomputed for the location's orgUnits using
                            // movement.orderId, which the reversal row kept from the original. The
                            // original is then reloaded so that refresh sees orderLine 2 and hides
                            // both buttons.
                            KeszletHelper.updateStockItems(EtaDatabaseHelper.getInstance(RaktarkonyvWebViewActivity.this).findLocationById(keszlethelyId).orgUnits, keszlethelyId, movement.orderId, RaktarkonyvWebViewActivity.this);
                            movement = EtaDatabaseHelper.getInstance(RaktarkonyvWebViewActivity.this).loadMovementById(keszletmozgasId);
                            refresh();
                        } else {
                            // error is the non -1 result of the stock check, used as a string
                            // resource id; nothing has been written at this point.
                            Toast.makeText(RaktarkonyvWebViewActivity.this, error, Toast.LENGTH_SHORT).show();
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
