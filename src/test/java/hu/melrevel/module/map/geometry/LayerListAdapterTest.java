package hu.melrevel.module.map.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.module.map.service.MapLayerRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Recorded geometries: a closed polygon and a point stored through the repository, listed as rows. */
@RunWith(RobolectricTestRunner.class)
public class LayerListAdapterTest {

    @Test
    public void listsFinishedGeometries() {
        Context ctx = RuntimeEnvironment.getApplication();
        MapLayerRepository repo = MapLayerRepository.getInstance(ctx);
        long area = repo.countGeometries();
        repo.addPoint(area, new GeoPoint(47.5, 19.5));
        repo.addPoint(area, new GeoPoint(47.6, 19.5));
        repo.addPoint(area, new GeoPoint(47.6, 19.6));
        repo.updateGeometrySequence(area, 1);
        repo.updateGeometryName(area, "Tisztás");
        repo.compactGeometries();
        long tree = repo.countGeometries();
        repo.addPoint(tree, new GeoPoint(47.55, 19.55));
        repo.updateGeometryName(tree, "Fa");
        repo.compactGeometries();

        LayerListAdapter adapter = new LayerListAdapter(ctx);
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, new FrameLayout(ctx));
        assertEquals("Tisztás", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.date)).getText().toString().matches("\\d{4}\\.\\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d"));
        ImageView type = row.findViewById(R.id.typeImg);
        assertEquals(R.drawable.poligon, shadowOf(type.getDrawable()).getCreatedFromResId());
        assertEquals(area, row.findViewById(R.id.remove).getTag());
        View point = adapter.getView(1, null, new FrameLayout(ctx));
        assertEquals(R.drawable.pont, shadowOf(((ImageView) point.findViewById(R.id.typeImg)).getDrawable()).getCreatedFromResId());
    }
}
