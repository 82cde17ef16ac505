/*
 * Single entry point for layer and geometry storage. Each method gets the app database through
 * EtaDatabaseHelper and hands the work to the matching static call on LayerDao, PolygonDao or
 * PointDao. Queries use the readable database and changes use the writable one. The class keeps no
 * data beyond the context it needs to reach the helper.
 */
package hu.melrevel.module.map.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.module.map.db.LayerDao;
import hu.melrevel.module.map.db.PointDao;
import hu.melrevel.module.map.db.PolygonDao;
import hu.melrevel.module.map.model.Layer;
import hu.melrevel.module.map.model.Polygon;

import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Map layer persistence class.
 */
public class MapLayerRepository {

    private Context context;
    /**
     * Shared instance, created on the first getInstance call; the public constructor still allows
     * separate instances.
     */
    private static MapLayerRepository instance = null;

    public MapLayerRepository(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The context from that
     * first call is kept, and later context arguments are ignored.
     */
    public static synchronized MapLayerRepository getInstance(Context context) {
        if (instance == null) {
            instance = new MapLayerRepository(context);
        }
        return instance;
    }

    public List<Layer> getAllLayers() {
        return LayerDao.loadAll(getReadableDb());
    }

    /**
     * getLayer looks up through findById, while findLayer goes through findVisibleById.
     */
    public Layer getLayer(String id) {
        return LayerDao.findById(getReadableDb(), id);
    }

    public Layer findLayer(String key) {
        return LayerDao.findVisibleById(getReadableDb(), key);
    }

    public List<Layer> getBaseLayers() {
        return LayerDao.loadBaseLayers(getReadableDb());
    }

    public List<Layer> getShapeLayers(boolean editable) {
        return LayerDao.loadShapeLayers(getReadableDb(), editable);
    }

    /**
     * Draft geometry creation, lookup, finishing and deletion all go through PolygonDao's draft
     * methods.
     */
    public void deleteDraftGeometry() {
        PolygonDao.deleteDraft(getWritableDb());
    }

    public void deleteLastPoint(long id) {
        PointDao.deleteLastPoint(getWritableDb(), id);
    }

    public void addPoint(long id, GeoPoint point) {
        PointDao.insertPoint(getWritableDb(), id, point);
    }

    /**
     * The config screen calls this ahead of updateLayer, passing the same edited layer.
     */
    public void moveLayer(Layer layer) {
        LayerDao.moveLayer(getWritableDb(), layer);
    }

    public void deleteGeometry(Long id) {
        PolygonDao.delete(getWritableDb(), id);
    }

    public void updateGeometryClosed(Long id, int closed) {
        PolygonDao.setClosed(getWritableDb(), id, closed);
    }

    public void updateLayerEnabled(Long id, Integer enabled) {
        LayerDao.setEnabled(getWritableDb(), id, enabled);
    }

    public void updateGeometryName(Long id, String name) {
        PolygonDao.rename(getWritableDb(), id, name);
    }

    public Polygon getDraftGeometry() {
        return PolygonDao.findDraft(getReadableDb());
    }

    public Polygon getGeometry(long id) {
        return PolygonDao.findById(getReadableDb(), id);
    }

    public void updateLayer(Layer layer) {
        LayerDao.update(getWritableDb(), layer);
    }

    public List<Layer> getOverlayLayers(boolean editable) {
        return LayerDao.loadOverlayLayers(getReadableDb(), editable);
    }

    public void deleteLayer(Long id) {
        LayerDao.delete(getWritableDb(), id);
    }

    public long createDraftGeometry() {
        return PolygonDao.createDraft(getWritableDb());
    }

    public int countLayersByType(String type) {
        return LayerDao.countByType(getReadableDb(), type);
    }

    public void addLayer(Layer layer) {
        LayerDao.insert(getWritableDb(), layer);
    }

    public void finishDraftGeometries() {
        PolygonDao.finishDraft(getWritableDb());
    }

    public List<Polygon> getGeometries() {
        return PolygonDao.loadCompleted(getReadableDb());
    }

    /**
     * Both database getters ask the helper on every call; nothing is cached here.
     */
    public SQLiteDatabase getWritableDb() {
        return EtaDatabaseHelper.getInstance(this.context).getWritableDatabase();
    }

    public SQLiteDatabase getReadableDb() {
        return EtaDatabaseHelper.getInstance(this.context).getReadableDatabase();
    }
}
