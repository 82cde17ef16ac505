/*
 * Records two geometries through the repository, a closed three-point area and a single point, and
 * finishes both drafts. The list adapter must show them as two rows with name, formatted date,
 * type icon and the geometry id on the remove button. The same data is then sent to a local test
 * server as a polygon list upload, and the server's recorded state is read back to check names,
 * the closed flag and point order.
 */
package hu.melrevel.module.map.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.network.ResultCode;
import hu.melrevel.eta.network.ServerClient;
import hu.melrevel.module.map.service.MapLayerRepository;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.EtaServer;

/** Recorded geometries: a closed polygon and a point stored through the repository, listed as rows and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class LayerListAdapterTest {

    @Test
    public void listsFinishedGeometriesAndUploadsThem() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        MapLayerRepository repo = MapLayerRepository.getInstance(ctx);
        // A draft holds points until finishDraftGeometries turns it into a finished geometry the
        // list shows.
        long area = repo.createDraftGeometry();
        repo.addPoint(area, new GeoPoint(47.5, 19.5));
        repo.addPoint(area, new GeoPoint(47.6, 19.5));
        repo.addPoint(area, new GeoPoint(47.6, 19.6));
        // Closing marks the area as a polygon, which selects the polygon icon and the closed flag
        // later on.
        repo.updateGeometryClosed(area, 1);
        repo.updateGeometryName(area, "Tisztás");
        repo.finishDraftGeometries();
        // A one-point draft left open, listed with the point icon.
        long tree = repo.createDraftGeometry();
        repo.addPoint(tree, new GeoPoint(47.55, 19.55));
        repo.updateGeometryName(tree, "Fa");
        repo.finishDraftGeometries();

        LayerListAdapter adapter = new LayerListAdapter(ctx);
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, new FrameLayout(ctx));
        assertEquals("Tisztás", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The date reads year.month.day. followed by hour:minute.
        assertTrue(((TextView) row.findViewById(R.id.date)).getText().toString().matches("\\d{4}\\.\\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d"));
        ImageView type = row.findViewById(R.id.typeImg);
        assertEquals(R.drawable.poligon, shadowOf(type.getDrawable()).getCreatedFromResId());
        // The remove button carries the geometry id as its tag, so a click can tell which row to
        // delete.
        assertEquals(area, row.findViewById(R.id.remove).getTag());
        View point = adapter.getView(1, null, new FrameLayout(ctx));
        assertEquals(R.drawable.pont, shadowOf(((ImageView) point.findViewById(R.id.typeImg)).getDrawable()).getCreatedFromResId());

        // the sync's upload (ServerSync sends the same request) reaches the stand-in server
        EtaServer server = EtaServer.start(0, new File("stubs/data"));
        // The client reads host, port and credentials from the default preferences, so they are
        // set before the request is built.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("serverHost", "127.0.0.1").putString("serverPort", "" + server.getPort())
                .putString("userName", "erdesz1").putString("password", "8caf49b7f92f92ab5c02eab40a7eafe7").commit();
        JSONObject answer = ServerClient.sendRequest(ctx, ServerClient.createSetPolygonListRequest(ctx));
        server.stop();
        assertEquals(ResultCode.SUCCESS, ServerClient.parseResultCode(answer));
        // The server records the received polygon list as a JSON string, which is parsed again
        // into an array here.
        JSONArray sent = new JSONArray(new JSONObject(server.stateJson()).getJSONArray("polygons").getString(0));
        assertEquals("Tisztás", sent.getJSONObject(0).getString("name"));
        assertTrue(sent.getJSONObject(0).getBoolean("closed"));
        // Points also travel as a JSON string; index 2 is the third added point, lat 47.6 and lon
        // 19.6.
        assertEquals(19.6, new JSONArray(sent.getJSONObject(0).getString("points")).getJSONObject(2).getDouble("lon"), 1e-5);
        assertEquals("Fa", sent.getJSONObject(1).getString("name"));
    }
}
