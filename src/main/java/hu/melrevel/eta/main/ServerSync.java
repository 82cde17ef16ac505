package hu.melrevel.eta.main;

import android.content.Context;

import hu.melrevel.eta.R;
import hu.melrevel.eta.keszlet.KeszletHelper;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.LoginCredentials;
import hu.melrevel.eta.model.Measurement;
import hu.melrevel.eta.model.NamedText;
import hu.melrevel.eta.model.Organisation;
import hu.melrevel.eta.model.Receipt;
import hu.melrevel.eta.model.Size;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.model.StringPair;
import hu.melrevel.eta.network.ResultCode;
import hu.melrevel.eta.network.ServerClient;
import hu.melrevel.eta.util.ChoiceType;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.JsonMapper;
import hu.melrevel.eta.util.ProductionOperation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronises the local database with the server. First it uploads the modified enclosing units,
 * the closed unsynced stock movements and the drawn polygons, then it downloads the parameters,
 * organisations, partners, stock places (with their work sheets) and enclosing units (with their
 * movements and items) into recreated tables, and rebuilds the stock of every unit. The downloads
 * are all fetched before any table is replaced. It runs on the calling thread, so callers start it
 * off the UI thread.
 */
public class ServerSync {

	private final Context context;
	private final EtaDatabaseHelper db;

	/**
	 * A failed step; the message is shown to the user.
	 */
	private static class SyncException extends Exception {
		SyncException(String message) {
			super(message);
		}
	}

	public ServerSync(Context context) {
		this.context = context;
		this.db = EtaDatabaseHelper.getInstance(context);
	}

	/**
	 * @return null when every step succeeded, otherwise the message to show
	 */
	public String run() {
		try {
			send(ServerClient.createSetBefoglaloEgysListRequest(context));
			db.clearEnclosingUnitModifiedFlags();
			send(ServerClient.createSetKeszletmozgasListRequest(context));
			db.markAllMovementsSynced();
			send(ServerClient.createSetPolygonListRequest(context));

			JSONObject params = ServerClient.getResultObject(send(ServerClient.createParamListRequest()));
			JSONArray organisations = ServerClient.getResultArray(send(ServerClient.createOrganisationStructureRequest()));
			JSONArray partners = ServerClient.getResultArray(send(ServerClient.createPartnersRequest()));
			JSONArray places = ServerClient.getResultArray(send(ServerClient.createWarehouseListRequest()));
			JSONArray units = ServerClient.getResultArray(send(ServerClient.createBefoglaloEgysListRequest()));

			saveParameters(params);
			saveOrganisations(organisations);
			savePartners(partners);
			savePlaces(places);
			saveUnits(units);
			return null;
		} catch (SyncException e) {
			return e.getMessage();
		} catch (JSONException e) {
			return context.getString(R.string.syncFailure);
		}
	}

	/**
	 * Sends the request and returns the answer when the server reports success.
	 */
	private JSONObject send(JSONObject request) throws JSONException, SyncException {
		JSONObject result = ServerClient.sendRequest(context, request);
		if (result == null) {
			throw new SyncException(context.getString(R.string.connectionError));
		}
		if (!ResultCode.SUCCESS.equals(ServerClient.parseResultCode(result))) {
			throw new SyncException(ServerClient.getResultString(result));
		}
		return result;
	}

	/**
	 * The server leaves out absent values, so a missing array counts as empty.
	 */
	private static JSONArray list(JSONObject json, String key) throws JSONException {
		return json.has(key) ? json.getJSONArray(key) : new JSONArray();
	}

	private void saveParameters(JSONObject params) throws JSONException {
		JsonMapper.saveRoundingSettings(params);
		db.createParameterTable();
		for (ChoiceType type : ChoiceType.values()) {
			JSONArray values = list(params, type.toString());
			for (int i = 0; i < values.length(); i++) {
				NamedText parameter = JsonMapper.parseSetting(values.getJSONObject(i), type);
				if (parameter != null) {
					db.insertParameter(parameter);
				}
			}
		}
		db.createTitleTable();
		JSONArray titles = list(params, "jogcimek");
		for (int i = 0; i < titles.length(); i++) {
			StringPair title = JsonMapper.parseTypeAbbrev(titles.getJSONObject(i));
			if (title != null) {
				db.insertTitle(title);
			}
		}
		db.recreateDamageTable();
		JSONArray tapers = list(params, "sudar");
		for (int i = 0; i < tapers.length(); i++) {
			Size taper = JsonMapper.parseSdRange(tapers.getJSONObject(i));
			if (taper != null) {
				db.insertDamageRow(taper);
			}
		}
		db.recreateMultiplierTable();
		JSONArray factors = list(params, "sarangSzorzok");
		for (int i = 0; i < factors.length(); i++) {
			Measurement factor = JsonMapper.parseSpeciesFactor(factors.getJSONObject(i));
			if (factor != null) {
				db.insertMultiplier(factor);
			}
		}
	}

	private void saveOrganisations(JSONArray organisations) throws JSONException {
		db.createOrganisationTable();
		for (int i = 0; i < organisations.length(); i++) {
			Organisation organisation = JsonMapper.parseNamedCode(organisations.getJSONObject(i));
			if (organisation != null) {
				db.insertOrganisation(organisation);
			}
		}
	}

	private void savePartners(JSONArray partners) throws JSONException {
		db.recreatePartnerTable();
		for (int i = 0; i < partners.length(); i++) {
			LoginCredentials partner = JsonMapper.parsePartner(partners.getJSONObject(i));
			if (partner != null) {
				db.insertPartner(partner);
			}
		}
	}

	/**
	 * The work sheets come nested in their place and carry no place id: it is set here.
	 */
	private void savePlaces(JSONArray places) throws JSONException {
		db.recreateLocationTable();
		db.recreateWorkSheetTable();
		for (int i = 0; i < places.length(); i++) {
			JSONObject json = places.getJSONObject(i);
			ForestArea place = JsonMapper.parseForestArea(json);
			if (place == null) {
				continue;
			}
			db.insertLocation(place);
			List<Receipt> workSheets = JsonMapper.parseWorkSheetItems(json);
			if (workSheets != null) {
				for (Receipt workSheet : workSheets) {
					workSheet.createdAt = place.id;
					db.insertWorkSheet(workSheet);
				}
			}
		}
	}

	/**
	 * Movements come nested in their unit and items in their movement, without ids: each row is
	 * linked here to the local id of its parent. Downloaded rows are closed (state 1) and synced; a
	 * reversal gets state 3 and marks its original, inserted before it, reversed (state 2).
	 */
	private void saveUnits(JSONArray units) throws JSONException {
		db.createEnclosingUnitTable();
		db.recreateMovementTable();
		db.createMovementItemTable();
		db.recreateStockTable();
		for (int i = 0; i < units.length(); i++) {
			JSONObject json = units.getJSONObject(i);
			EnclosingUnit unit = JsonMapper.parseEnclosingUnit(json);
			if (unit == null) {
				continue;
			}
			unit.modified = 0;
			unit.id = db.insertEnclosingUnit(unit);
			JSONArray movements = list(json, "keszletmozgasok");
			for (int j = 0; j < movements.length(); j++) {
				JSONObject movementJson = movements.getJSONObject(j);
				StockMovement movement = JsonMapper.parseWoodRecord(movementJson);
				if (movement == null) {
					continue;
				}
				movement.orderId = unit.id;
				movement.priority = 1;
				movement.orderLine = 1;
				if (ProductionOperation.TERMELESSZTORNO.toString().equals(movement.customerCode)) {
					movement.orderLine = 3;
					if (movement.createdAt != null) {
						StockMovement original = db.loadMovementById(movement.createdAt);
						original.orderLine = 2;
						db.updateMovement(original);
					}
				}
				Long movementId = db.insertMovement(movement);
				JSONArray items = list(movementJson, "keszletmozgasTetelek");
				for (int k = 0; k < items.length(); k++) {
					StockItem item = JsonMapper.parseLogPiece(items.getJSONObject(k));
					if (item != null) {
						item.stockMovementId = movementId;
						db.insertMovementItem(item);
					}
				}
			}
			ForestArea place = db.findLocationById(unit.storageLocationId);
			KeszletHelper.updateStockItems(place != null ? place.orgUnits : null, unit.storageLocationId, unit.id, context);
		}
	}
}
