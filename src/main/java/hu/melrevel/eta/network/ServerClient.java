package hu.melrevel.eta.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import hu.melrevel.eta.Eta;
import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.module.common.AppUtils;
import hu.melrevel.module.map.service.MapLayerRepository;
import hu.melrevel.module.map.model.Polygon;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

public class ServerClient {

    /**
     * Megnézi, hogy az adott választ a szerver sikeresként, vagy hibaként küldte vissza.
     *
     * @param jsonObject a szerver válasza
     * @return ResultCode.SUCCESS, ha sikert jelentett, ResultCode.ERROR, ha nem
     * @throws JSONException Ha a válasz összeállítása nem megfelelően sikerült
     */
    public static ResultCode parseResultCode(JSONObject jsonObject) throws JSONException {
        // valueOf throws IllegalArgumentException for any text other than SUCCESS or ERROR, and
        // getString throws JSONException when the field is absent.
        return ResultCode.valueOf(jsonObject.getString("resultCode"));
    }

    /**
     * Letrehoz egy JSON kerest, amellyel a keszlethelyek listajat kerjuk le a szervertol
     *
     * @return A JSON keres
     */
    public static JSONObject createWarehouseListRequest() {
        HashMap<String, String> params = buildRequestParams("getKeszlhelyList");
        return new JSONObject(params);
    }

    /**
     * Adds to the common parameters the device's Android id, the given command under parancs and
     * the stored etaBizSorsz, which is null in the map when that preference is unset.
     */
    public static JSONObject createLoginRequest(Context context, String command) {
        HashMap<String, String> params = buildRequestParams("checkLogin");
        params.put("deviceId", AppUtils.getAndroidId(context));
        params.put("parancs", command);
        params.put("etaBizSorsz", Eta.getInstance().preferences.getString("etaBizSorsz", null));

        return new JSONObject(params);
    }


    /**
     * Elkuldi a JSON kerest POST-tal a beallitott szerver cimre
     *
     * @param context context
     * @param mapObject a kuldendo keres
     * @return a szerver valasza, vagy null, ha a keres nem sikerult
     */
    public static JSONObject sendRequest(Context context, JSONObject mapObject) {
        HttpURLConnection urlConnection;
        OutputStream os;

        try {
            // The address is rebuilt from preferences on each call, so a change in the server
            // settings applies to the next request.
            URL url = new URL(getServerUrl(context));

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // setDoOutput(true) is what allows getOutputStream, and opening the stream connects to
            // the server.
            os = urlConnection.getOutputStream();

            // Send the request as an UTF-8 byte
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // The whole JSON text is written as the body, and it is flushed and closed before
            // getResponseCode, which waits for the server's reply.
            writer.write(mapObject.toString());
            writer.flush();
            writer.close();

            os.close();

            int responseCode = urlConnection.getResponseCode();

            // Any status other than 200 falls through to return null, as does a network error, a
            // malformed URL or a reply that is not a JSON object, because every exception is
            // caught and only printed.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                // The reply is read with the platform default charset, and its lines are joined
                // without their line breaks, which JSON parsing does not need.
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String response = "";
                String line;
                while ((line = in.readLine()) != null) {
                    response += line;
                }
                in.close();
                urlConnection.disconnect();

                return new JSONObject(response);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Megnezi, hogy van-e halozati kapcsolat
     *
     * @param context context
     * @return igaz, ha van kapcsolat, hamis, ha nincs
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null active network gives false; a network that is still connecting counts as
        // available, so a later send can still fail.
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Letrehoz egy JSON kerest, amellyel a befoglalo egysegek listajat kerjuk le a szervertol
     *
     * @return A JSON keres
     */
    public static JSONObject createBefoglaloEgysListRequest() {
        // Fetches the list of enclosing units; it sends nothing beyond the common parameters.
        HashMap<String, String> params = buildRequestParams("getBefoglaloEgysList");
        return new JSONObject(params);
    }

    /**
     * @param jsonObject A szerver valasza amihez az eredmeny objektumokat kersuk
     * @return Az valaszhoz tartozo JSONObject objektum
     * @throws JSONException Ha a valasz nem kozvetiti a kert adatokat
     */
    public static JSONObject getResultObject(JSONObject jsonObject) throws JSONException {
        return jsonObject.getJSONObject("result");
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Megnezi, hogy WiFi-re csatlakozott-e az eszkoz
     *
     * @param context context
     * @return igaz, ha WiFi-vel csatlakozik, hamis, ha nem
     */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // Makes the same check as isNetworkAvailable and adds a WiFi type test, so a mobile data
        // connection gives false.
        return networkInfo != null && networkInfo.isConnectedOrConnecting()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String getServerUrl(Context context) {
        String ip = Eta.getInstance().preferences.getString("serverHost", "");
        String port = Eta.getInstance().preferences.getString("serverPort", "");
        Boolean https = Eta.getInstance().preferences.getBoolean("httpsKey", false);

        String service_uri = context.getString(R.string.default_service);

        return (https ? "https" : "http") + "://" + ip + ":" + port + "/" + service_uri;
    }

    /**
     * @param jsonObject A szerver valasza amihez a JSONArray objektumokat kersuk
     * @return Az valaszhoz tartozo JSONArray objektum
     * @throws JSONException Ha a valasz nem kozvetiti a kert adatokat
     */
    public static JSONArray getResultArray(JSONObject jsonObject) throws JSONException {
        // getJSONArray throws JSONException when result is absent or is not an array, so this
        // method and getResultObject suit replies of different shapes.
        return jsonObject.getJSONArray("result");
    }

    /**
     * Every request map starts here. The credentials are read on each call, so changed settings
     * are picked up, and unset ones are sent as empty strings. The map stays mutable so the create
     * methods can add their own keys.
     */
    private static HashMap<String, String> buildRequestParams(String todo) {
        String userName = Eta.getInstance().preferences.getString("userName", "");
        String password = Eta.getInstance().preferences.getString("password", "");
        HashMap<String, String> params = new HashMap<>();

        params.put("todo", todo);
        params.put("loginName", userName);
        params.put("password", password);
        params.put("versionCode", AppUtils.versionCodeText(Eta.getInstance().getApplicationContext()));
        params.put("versionName", AppUtils.getVersionLabel(Eta.getInstance().getApplicationContext()));

        return params;
    }

    /**
     * @param jsonObject A szerver valasza amihez a szoveges eredmenyt kersuk
     * @return Az valaszhoz tartozo String ertek
     * @throws JSONException Ha a valasz nem kozvetiti a kert adatokat
     */
    public static String getResultString(JSONObject jsonObject) throws JSONException {
        return jsonObject.getString("result");
    }

    public static JSONObject createParamListRequest() {
        HashMap<String, String> params = buildRequestParams("getParamList");
        return new JSONObject(params);
    }

    public static JSONObject createOrganisationStructureRequest() {
        HashMap<String, String> params = buildRequestParams("getOrganisationStructure");
        return new JSONObject(params);
    }

    public static JSONObject createSetBefoglaloEgysListRequest(Context context) {
        HashMap<String, String> params = buildRequestParams("setBefoglaloEgysList");
        // The array is put as a string value, so the server receives the units as JSON text nested
        // in the request rather than as a nested array.
        params.put("befoglaloEgysegek", buildEnclosingUnitsJson(context).toString());

        return new JSONObject(params);
    }

    public static JSONObject createPartnersRequest() {
        HashMap<String, String> params = buildRequestParams("getPartners");
        return new JSONObject(params);
    }

    public static JSONObject createSetKeszletmozgasListRequest(Context context) {
        HashMap<String, String> params = buildRequestParams("setKeszletmozgasList");
        params.put("keszletmozgasok", buildStockMovementsJson(context).toString());

        return new JSONObject(params);
    }

    /**
     * Bundles both upload arrays into one JSON string under the json key; it queries the database
     * for both lists just as the two set requests do.
     */
    public static JSONObject createLogJsonRequest(Context context) {
        HashMap<String, String> params = buildRequestParams("logJson");

        HashMap<String, String> jsonParams = new HashMap<>();
        jsonParams.put("befoglaloEgysegek", buildEnclosingUnitsJson(context).toString());
        jsonParams.put("keszletmozgasok", buildStockMovementsJson(context).toString());

        params.put("json", new JSONObject(jsonParams).toString());

        return new JSONObject(params);
    }

    public static JSONObject createSetPolygonListRequest(Context context) {
        HashMap<String, String> params = buildRequestParams("setPolygonList");

        // Sends every polygon the repository returns, closed or not, with its name and date as the
        // Polygon gives them.
        List<Polygon> polygons = MapLayerRepository.getInstance(context).getGeometries();
        JSONArray array = new JSONArray();
        for (Polygon polygon : polygons) {

            HashMap<String, Object> polygonMap = new HashMap<>();
            polygonMap.put("name", polygon.getName());
            polygonMap.put("date", polygon.getDate());
            polygonMap.put("closed", polygon.isClosed());

            JSONArray points = new JSONArray();
            for (GeoPoint point : polygon.getPoints()) {
                HashMap<String, Double> pointMap = new HashMap<>();
                pointMap.put("lat", point.getLatitude());
                pointMap.put("lon", point.getLongitude());
                points.put(new JSONObject(pointMap));
            }

            // The points are nested as a string, like the other embedded arrays, and each point is
            // an object with lat and lon.
            polygonMap.put("points", points.toString());

            array.put(new JSONObject(polygonMap));
        }

        params.put("polygons", array.toString());

        return new JSONObject(params);
    }

    private static JSONArray buildEnclosingUnitsJson(Context context) {
        JSONArray befoglaloEgysegekJsonArray = new JSONArray();
        // Only units that the database helper reports as modified are included; an empty result
        // gives an empty array.
        for (EnclosingUnit ble : EtaDatabaseHelper.getInstance(context).findModifiedEnclosingUnits()) {
            HashMap<String, Object> ble_obj = new HashMap<>();
            ble_obj.put("azonosito", ble.identifier);
            ble_obj.put("keszlethelyid", ble.storageLocationId);
            ble_obj.put("tipus", ble.type);
            ble_obj.put("xkoord", ble.xCoord);
            ble_obj.put("ykoord", ble.yCoord);
            ble_obj.put("egyediAzonosito", ble.uniqueCode);

            befoglaloEgysegekJsonArray.put(new JSONObject(ble_obj));
        }
        return befoglaloEgysegekJsonArray;
    }

    private static JSONArray buildStockMovementsJson(Context context) {
        JSONArray keszletmozgasokJsonArray = new JSONArray();
        // Each unsynced movement becomes one object, and its enclosing unit is looked up by the
        // movement's orderId to supply the unit's identifier and storage location id.
        for (StockMovement keszletmozgas : EtaDatabaseHelper.getInstance(context).listUnsyncedMovements()) {

            EnclosingUnit ble = EtaDatabaseHelper.getInstance(context).findEnclosingUnitById(keszletmozgas.orderId);

            HashMap<String, Object> keszletmozgas_obj = new HashMap<>();
            keszletmozgas_obj.put("befoglaloEgysegAzonosito", ble.identifier);
            keszletmozgas_obj.put("keszlethelyid", ble.storageLocationId);
            keszletmozgas_obj.put("fafajKod", keszletmozgas.customerName);
            keszletmozgas_obj.put("felvetelDatum", keszletmozgas.partNumber);
            keszletmozgas_obj.put("nyomtatasDatum", keszletmozgas.documentNumber);
            keszletmozgas_obj.put("szarmazas", keszletmozgas.storageCode);
            keszletmozgas_obj.put("tipus", keszletmozgas.customerCode);
            keszletmozgas_obj.put("keszlvalasztek", keszletmozgas.orderCode);
            keszletmozgas_obj.put("bizonylatszam", keszletmozgas.itemDescription);
            // createdAt is used as the id of the reversed movement; when no movement has that id,
            // sztornozottBizonylatszam is null.
            StockMovement sztornozottKeszletMozgas = EtaDatabaseHelper.getInstance(context).loadMovementById(keszletmozgas.createdAt);
            keszletmozgas_obj.put("sztornozottBizonylatszam", sztornozottKeszletMozgas != null ? sztornozottKeszletMozgas.itemDescription : null);
            keszletmozgas_obj.put("hosszusag", keszletmozgas.quantityFrom);
            keszletmozgas_obj.put("szelesseg", keszletmozgas.quantityTo);
            keszletmozgas_obj.put("magassag", keszletmozgas.quantityUnit);
            keszletmozgas_obj.put("atmero", keszletmozgas.phase);
            keszletmozgas_obj.put("hmod", keszletmozgas.project);
            keszletmozgas_obj.put("mennyiseg", keszletmozgas.unitPrice);
            keszletmozgas_obj.put("elsodlegesPartner", keszletmozgas.comment);
            keszletmozgas_obj.put("masodlagosPartner", keszletmozgas.remark);
            keszletmozgas_obj.put("egyebPartner", keszletmozgas.extraOne);
            keszletmozgas_obj.put("egyebFafajKod", keszletmozgas.extraTwo);
            keszletmozgas_obj.put("termelesModja", keszletmozgas.extraThree);
            keszletmozgas_obj.put("szallito", keszletmozgas.extraFour);
            keszletmozgas_obj.put("vevo", keszletmozgas.extraFive);
            keszletmozgas_obj.put("szallitojegySzama", keszletmozgas.extraSix);
            keszletmozgas_obj.put("atmeroTipus", keszletmozgas.projectCode);
            keszletmozgas_obj.put("szarmazasazid", keszletmozgas.batchId);
            keszletmozgas_obj.put("db", keszletmozgas.status);
            keszletmozgas_obj.put("felvetelezo", keszletmozgas.batchNote);
            // comment, remark and extraOne are each sent twice, under the elsodlegesPartner,
            // masodlagosPartner and egyebPartner keys above and again here as partner1, partner2
            // and partner3.
            keszletmozgas_obj.put("partner1", keszletmozgas.comment);
            keszletmozgas_obj.put("partner2", keszletmozgas.remark);
            keszletmozgas_obj.put("partner3", keszletmozgas.extraOne);
            keszletmozgas_obj.put("jogcim", keszletmozgas.batchExtra);

            JSONArray keszletmozgasTetelekJsonArray = new JSONArray();
            // Item rows are loaded by the movement's id and sent nested as a JSON string under
            // keszletmozgasTetelek; a movement without items gets an empty array.
            List<StockItem> keszletmozgasTetelList = EtaDatabaseHelper.getInstance(context).listItemsByMovement(keszletmozgas.id);
            for (StockItem keszletmozgasTetel : keszletmozgasTetelList) {
                HashMap<String, Object> keszletmozgasTetel_obj = new HashMap<>();
                keszletmozgasTetel_obj.put("atmero", keszletmozgasTetel.diameter);
                keszletmozgasTetel_obj.put("hosszusag", keszletmozgasTetel.length);
                keszletmozgasTetel_obj.put("db", keszletmozgasTetel.count);
                keszletmozgasTetel_obj.put("mennyiseg", keszletmozgasTetel.quantity);
                keszletmozgasTetel_obj.put("id", keszletmozgasTetel.id);
                keszletmozgasTetel_obj.put("keszlmozgastetelId", keszletmozgasTetel.movementItemId);
                keszletmozgasTetel_obj.put("fafajKod", keszletmozgasTetel.speciesCode);
                keszletmozgasTetel_obj.put("belsoAzonosito", keszletmozgasTetel.internalId);
                keszletmozgasTetel_obj.put("kulsoAzonosito", keszletmozgasTetel.externalId);

                keszletmozgasTetelekJsonArray.put(new JSONObject(keszletmozgasTetel_obj));
            }

            keszletmozgas_obj.put("keszletmozgasTetelek", keszletmozgasTetelekJsonArray.toString());

            keszletmozgasokJsonArray.put(new JSONObject(keszletmozgas_obj));
        }
        return keszletmozgasokJsonArray;
    }
}
