package hu.melrevel.eta.atdolgoz;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.eta.util.VolumeCalculator;

/**
 * Source of a reprocessing for SARANG units: the quantity taken from the stacked wood is stored
 * negated as the reprocessing movement's quantity.
 */
public class SarangAtdolgozasActivity extends AtdolgozBaseActivity {

    private double stock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sarang_atdolgozas);
        movement = EtaDatabaseHelper.getInstance(this).loadMovementById(reprocessMovementId);
        for (ItemRecord item : EtaDatabaseHelper.getInstance(this).findStockByParent(unitId)) {
            stock += item.weight;
        }
        if (movement.unitPrice != null && movement.unitPrice != 0) {
            ViewValueUtils.setDoubleText(this, R.id.mennyiseg, -movement.unitPrice);
        }
        ViewValueUtils.showStockInfo(unitId, this);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void onAllClick(View view) {
        ViewValueUtils.setDoubleText(this, R.id.mennyiseg, ViewValueUtils.roundForCategory(stock, ProcessingMode.SARANG));
    }

    private void saveQuantity() {
        Double value = ViewValueUtils.readRounded(this, R.id.mennyiseg, ProcessingMode.SARANG);
        if (value == null || value <= 0 || value > ViewValueUtils.roundForCategory(stock, ProcessingMode.SARANG)) {
            Toast.makeText(this, R.string.atdolgozas_mennyiseg_hiba, Toast.LENGTH_LONG).show();
            return;
        }
        movement.unitPrice = -value;
        // The length follows the quantity taken, negative, as the issue and transfer forms derive it.
        Integer length = VolumeCalculator.calcPieceCountForRecord(this, movement);
        if (!length.equals(0)) {
            movement.quantityFrom = length;
        }
        EtaDatabaseHelper.getInstance(this).updateMovement(movement);
        finishWithResult(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_keszletmozgas_felvetele, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveQuantity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
