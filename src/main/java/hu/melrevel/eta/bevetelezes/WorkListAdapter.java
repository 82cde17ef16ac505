/*
 * List adapter for the work sheet rows (Receipt) shown for one storage location and enclosing
 * unit. The constructor runs the query once: it takes the unit's type and its first stock record
 * and uses their code, label and type as filters. The rows are then fixed for the adapter's
 * lifetime. getView fills a row layout and shows only the name for rows with id 0.
 */
package hu.melrevel.eta.bevetelezes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.Receipt;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ViewValueUtils;

import java.util.LinkedList;
import java.util.List;

public class WorkListAdapter extends BaseAdapter {

    Context context;
    private List<Receipt> rows;
    private String unit;

    /**
     * The enclosing unit must exist, because its type is read straight away. The type is both a
     * query filter and the unit used to format prices. With no stock record, null code and label
     * are passed on.
     */
    public WorkListAdapter(Context context, Long storageLocation, Long enclosingUnit) {
        rows = new LinkedList<Receipt>();
        final EnclosingUnit enc = EtaDatabaseHelper.getInstance(context).findEnclosingUnitById(enclosingUnit);
        unit = enc.type;
        ItemRecord rec = EtaDatabaseHelper.getInstance(context).findFirstByEnclosingUnit(enclosingUnit);
        rows.addAll(EtaDatabaseHelper.getInstance(context)
                .findWorkSheets(storageLocation,rec != null ? rec.code : null,rec != null ? rec.label : null, unit));
        this.context = context;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers use the position or the Receipt from getItem.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Receipt gy = (Receipt)getItem(position);
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.muvlap_item,
                    null);
        }
        TextView hmod = (TextView)convertView.findViewById(R.id.hmod);
        TextView fafaj = (TextView)convertView.findViewById(R.id.fafaj);
        TextView mennyiseg = (TextView)convertView.findViewById(R.id.mennyiseg);
        TextView valasztek = (TextView)convertView.findViewById(R.id.valasztek);
        TextView muvlapszam = (TextView)convertView.findViewById(R.id.muvlapszam);
        TextView szarmazas = (TextView)convertView.findViewById(R.id.szarmazas);
        hmod.setText(gy.name);
        // Every field is cleared first because row views are recycled; otherwise an id 0 row would
        // keep text from an earlier row.
        fafaj.setText(null);
        mennyiseg.setText(null);
        valasztek.setText(null);
        muvlapszam.setText(null);
        szarmazas.setText(null);
        // Rows with id 0 only show their name
        if(gy.id != 0) {
            fafaj.setText(gy.comment + " (" + gy.unit + ")");
            // A missing price shows as an empty string rather than a formatted value.
            mennyiseg.setText(gy.price != null ? ViewValueUtils.formatWithUnit(gy.price, unit) : "");
            valasztek.setText(gy.description);
            muvlapszam.setText(gy.status);
            szarmazas.setText(gy.code);
        }
        return convertView;
    }

}
