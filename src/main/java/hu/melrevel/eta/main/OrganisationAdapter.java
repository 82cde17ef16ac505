/*
 * Lists every organisation read from the database at construction, and draws each row with an icon
 * whose left margin and image follow the organisation's hierarchy level. The list is never
 * reloaded, so later database changes appear only in a new adapter.
 */
package hu.melrevel.eta.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.Organisation;
import hu.melrevel.eta.util.EtaDatabaseHelper;

import java.util.List;

public class OrganisationAdapter extends BaseAdapter {
	
	private Context context;
	private List<Organisation> organisations;

	public OrganisationAdapter(Context context) {
		this.organisations = EtaDatabaseHelper.getInstance(context).listOrganisations();
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return organisations.size();
	}

	@Override
	public Object getItem(int position) {
		return organisations.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so callers must use the position, not the id, to find an item.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Organisation record = (Organisation) this.getItem(position);
		// Rows are recycled, so a reused view keeps its old image and margins are reset to zero
		// when the level falls into the default branch.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.organisation_filter_item, null);
		}
		ImageView szintImg = (ImageView) convertView.findViewById(R.id.szintImg);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// indent the icon according to the organisation's hierarchy level
		switch (record.level) {
		// Margins are in pixels, 20 per level up to 80. For example, level 2 gives a left margin
		// of 40 with erdeszet_c, and levels 4 to 8 all stop at 80. Any other level gets zero
		// margins.
		case 0:
			params.setMargins(0, 0, 0, 0);
			szintImg.setImageResource(R.drawable.erdeszet_a);
			break;
		case 1:
			params.setMargins(20, 0, 0, 0);
			szintImg.setImageResource(R.drawable.erdeszet_b);
			break;
		case 2:
			params.setMargins(40, 0, 0, 0);
			szintImg.setImageResource(R.drawable.erdeszet_c);
			break;
		case 3:
			params.setMargins(60, 0, 0, 0);
			szintImg.setImageResource(R.drawable.erdeszet_c);
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			params.setMargins(80, 0, 0, 0);
			szintImg.setImageResource(R.drawable.erdeszet_c);
			break;
		default:
			break;
		}
		szintImg.setLayoutParams(params);
		((TextView) convertView.findViewById(R.id.line1)).setText(record.name);
		return convertView;
	}
}
