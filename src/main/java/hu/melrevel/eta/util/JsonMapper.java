/*
 * Converts org.json objects into the app's model objects and saves rounding settings into the
 * app's shared preferences. Each parse method fills a new model from fixed keys through the
 * getXOrNull helpers. Those helpers give null for an absent key and throw JSONException when a
 * value cannot be read as the requested type. The parse methods catch that and return null for the
 * whole object rather than a partly filled one. parseWoodRecord also queries the local database to
 * link a storno record to the movement it cancels. saveRoundingSettings stores format patterns
 * built by VolumeCalculator.decimalFormat.
 */
package hu.melrevel.eta.util;

import hu.melrevel.eta.Eta;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapper {

    /**
     * Every key but "value" is ignored; the code is the constant's name, e.g. VALASZTEK_SARANG.
     */
    public static NamedText parseSetting(JSONObject json, ChoiceType type) {
        try {
            NamedText result = new NamedText();
            result.code = type.toString();
            result.text = getStringOrNull(json, "value");
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Only presence is checked, so a missing key gives null, while a number or boolean stored
     * under the key is turned into its text form by getString.
     */
    public static String getStringOrNull(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getString(key) : null;
    }

    public static void saveRoundingSettings(JSONObject json) {
        try {
            // All values are read before any preference is written, so a JSONException or a
            // missing key leaves every stored setting unchanged.
            int sarang = getIntegerOrNull(json, "kerekitesSarang");
            // Like sarang above, each Integer result is unboxed into an int, so a missing key
            // throws NullPointerException inside the try; the empty catch then returns without
            // saving or signalling anything.
            int apritek = getIntegerOrNull(json, "kerekitesApritek");
            int csoportos = getIntegerOrNull(json, "kerekitesCsoportos");
            int egyedi = getIntegerOrNull(json, "kerekitesEgyedi");
            // The tolerance stays a String, so unlike the four integers a missing
            // atdolgozasPontossag does not stop the save and null is passed to putString.
            String tolerancia = getStringOrNull(json, "atdolgozasPontossag");
            // Each rounding value is saved as a pair: the _P key holds the digit count and the _F
            // key the matching format pattern, e.g. 2 with "%.2f". Every put uses its own edit()
            // and apply(), so the nine writes are not one atomic change.
            Eta.getInstance().preferences.edit().putInt("SARANG_P", sarang).apply();
            Eta.getInstance().preferences.edit().putString("SARANG_F", VolumeCalculator.decimalFormat(sarang)).apply();
            Eta.getInstance().preferences.edit().putInt("APRITEK_P", apritek).apply();
            Eta.getInstance().preferences.edit().putString("APRITEK_F", VolumeCalculator.decimalFormat(apritek)).apply();
            Eta.getInstance().preferences.edit().putInt("CSOPORTOS_P", csoportos).apply();
            Eta.getInstance().preferences.edit().putString("CSOPORTOS_F", VolumeCalculator.decimalFormat(csoportos)).apply();
            Eta.getInstance().preferences.edit().putInt("EGYEDI_P", egyedi).apply();
            Eta.getInstance().preferences.edit().putString("EGYEDI_F", VolumeCalculator.decimalFormat(egyedi)).apply();
            Eta.getInstance().preferences.edit().putString("ATDOLGOZAS_ELTERES", tolerancia).apply();
        } catch (JSONException | NullPointerException e) {
        }
    }

    /**
     * Absent keys leave their fields null, but a value of the wrong type, such as non-numeric
     * xkoord, makes the whole unit null.
     */
    public static EnclosingUnit parseEnclosingUnit(JSONObject json) {
        try {
            EnclosingUnit result = new EnclosingUnit();
            result.storageLocationId = getLongOrNull(json, "keszlethelyid");
            result.type = getStringOrNull(json, "tipus");
            result.identifier = getStringOrNull(json, "azonosito");
            result.xCoord = getDoubleOrNull(json, "xkoord");
            result.yCoord = getDoubleOrNull(json, "ykoord");
            result.uniqueCode = getStringOrNull(json, "egyediAzonosito");
            result.state = getIntegerOrNull(json, "allapot");
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * getDouble also accepts a numeric string and throws JSONException for anything else that is
     * not a number.
     */
    public static Double getDoubleOrNull(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getDouble(key) : null;
    }

    /**
     * The StockMovement fields do not share the JSON key names, so this list is where the pairing
     * is defined. For example, fafajKod goes to customerName, tipus to customerCode and mennyiseg
     * to unitPrice, and hosszusag, szelesseg and magassag go to quantityFrom, quantityTo and
     * quantityUnit. VolumeCalculator passes customerName and orderCode to findMultiplier and
     * multiplies those three quantities, so changes here must keep them aligned.
     */
    public static StockMovement parseWoodRecord(JSONObject json) {
        try {
            StockMovement result = new StockMovement();
            result.customerName = getStringOrNull(json, "fafajKod");
            result.partNumber = getStringOrNull(json, "felvetelDatum");
            result.documentNumber = getStringOrNull(json, "nyomtatasDatum");
            result.storageCode = getStringOrNull(json, "szarmazas");
            result.customerCode = getStringOrNull(json, "tipus");
            result.status = getIntegerOrNull(json, "db");
            result.orderCode = getStringOrNull(json, "keszlvalasztek");
            result.itemDescription = getStringOrNull(json, "bizonylatszam");
            result.quantityFrom = getIntegerOrNull(json, "hosszusag");
            result.quantityTo = getIntegerOrNull(json, "szelesseg");
            result.quantityUnit = getIntegerOrNull(json, "magassag");
            result.phase = getIntegerOrNull(json, "atmero");
            result.project = getStringOrNull(json, "hmod");
            result.unitPrice = getDoubleOrNull(json, "mennyiseg");
            result.extraOne = getStringOrNull(json, "egyebPartner");
            result.extraTwo = getStringOrNull(json, "egyebFafajKod");
            result.extraThree = getStringOrNull(json, "termelesModja");
            result.extraFour = getStringOrNull(json, "szallito");
            result.extraFive = getStringOrNull(json, "vevo");
            result.extraSix = getStringOrNull(json, "szallitojegySzama");
            result.projectCode = getStringOrNull(json, "atmeroTipus");
            result.batchId = getLongOrNull(json, "szarmazasazid");
            result.comment = getStringOrNull(json, "partner1");
            result.remark = getStringOrNull(json, "partner2");
            result.batchNote = getStringOrNull(json, "felvetelezo");
            result.batchExtra = getStringOrNull(json, "jogcim");
            
            // tipus must be a ProductionOperation constant name. valueOf throws
            // IllegalArgumentException for any other value, or NullPointerException when it is
            // absent; the record then gives null like one that fails to read. For a storno record,
            // createdAt receives the id of the movement whose number is sztornBizszam, and stays
            // unset when none is found.
            if (ProductionOperation.TERMELESSZTORNO.equals(ProductionOperation.valueOf(result.customerCode))) {
                String stornoBizonylatszam = getStringOrNull(json, "sztornBizszam");
                // The lookup runs while parsing, so the cancelled movement must already be in the
                // local database; if a storno is parsed before its original, it keeps createdAt
                // unset.
                StockMovement original = EtaDatabaseHelper.getInstance(Eta.getInstance()).loadMovementByVoucherNumber(stornoBizonylatszam);
                if (original != null) {
                    result.createdAt = original.id;
                }
            }
            
            return result;
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /**
     * getInt drops any fraction instead of failing, so 2.7 is stored as 2.
     */
    public static Integer getIntegerOrNull(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getInt(key) : null;
    }

    /**
     * quantity is taken as sent, but VolumeCalculator overwrites it with a computed volume
     * whenever the owning movement is recalculated.
     */
    public static StockItem parseLogPiece(JSONObject json) {
        try {
            StockItem result = new StockItem();
            result.diameter = getIntegerOrNull(json, "atmero");
            result.length = getIntegerOrNull(json, "hosszusag");
            result.count = getIntegerOrNull(json, "db");
            result.quantity = getDoubleOrNull(json, "mennyiseg");
            result.speciesCode = getStringOrNull(json,"fafajKod");
            result.internalId = getStringOrNull(json, "belsoAzonosito");
            result.externalId = getStringOrNull(json, "kulsoAzonosito");
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    public static Long getLongOrNull(JSONObject json, String key) throws JSONException {
        return json.has(key) ? json.getLong(key) : null;
    }

    /**
     * leadDevice is kept as an Integer, so an absent key leaves isLeadDevice null rather than 0.
     */
    public static ForestArea parseForestArea(JSONObject json) {
        try {
            ForestArea result = new ForestArea();
            result.id = getLongOrNull(json, "id");
            result.identifier = getStringOrNull(json, "azonosito");
            result.area = getDoubleOrNull(json, "terulet");
            result.type = getStringOrNull(json, "tipus");
            result.geomText = getStringOrNull(json, "geomtext");
            result.xmin = getDoubleOrNull(json, "xmin");
            result.xmax = getDoubleOrNull(json, "xmax");
            result.ymin = getDoubleOrNull(json, "ymin");
            result.ymax = getDoubleOrNull(json, "ymax");
            result.xcenter = getDoubleOrNull(json, "xcenter");
            result.ycenter = getDoubleOrNull(json, "ycenter");
            result.name = getStringOrNull(json, "fnev");
            result.orgUnits = getStringOrNull(json, "szervegys");
            result.forestPart = getStringOrNull(json, "szarmfnev");
            result.isLeadDevice = getIntegerOrNull(json, "leadDevice");
            result.container = getStringOrNull(json, "kontenernev");
            return result;
        } catch (JSONException e) {
            return null;
        }
    }
    
    /**
     * The muvlapok array is required: without it, getJSONArray throws and the method returns null
     * rather than an empty list. One unreadable entry also throws away every entry collected
     * before it.
     */
    public static List<Receipt> parseWorkSheetItems(JSONObject json) {
        try {
            JSONArray picks = json.getJSONArray("muvlapok");
            List<Receipt> result = new ArrayList<>();
            for (int i = 0; i < picks.length(); i++) {
                JSONObject pick = picks.getJSONObject(i);
                Receipt std = new Receipt();
                // Keys land in Receipt fields with unrelated names, e.g. muvlapszam in status and
                // mennyiseg in price.
                std.unit = getStringOrNull(pick, "fafajrovidnev");
                std.comment = getStringOrNull(pick, "keszlfafajrovidnev");
                std.parentId = getLongOrNull(pick, "szarmazasazid");
                std.description = getStringOrNull(pick, "keszlvalasztekrovidnev");
                std.code = getStringOrNull(pick, "szarmazasnev");
                std.price = getDoubleOrNull(pick, "mennyiseg");
                std.status = getStringOrNull(pick, "muvlapszam");
                std.name = getStringOrNull(pick, "hmodrovidnev");
                std.extra = getStringOrNull(pick, "egysegrakattipuskod");
                result.add(std);
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Fills an Organisation from kod, nev and szint; szint stays null when absent.
     */
    public static Organisation parseNamedCode(JSONObject json) {
        try {
            Organisation result = new Organisation();
            result.code = getStringOrNull(json, "kod");
            result.name = getStringOrNull(json, "nev");
            result.level = getIntegerOrNull(json, "szint");
            return result;
        } catch (JSONException e) {
            return null;
        }
    }
    
    /**
     * Only kod and nev are copied into the LoginCredentials; any other key is ignored.
     */
    public static LoginCredentials parsePartner(JSONObject json) {
        try {
            LoginCredentials result = new LoginCredentials();
            result.code = getStringOrNull(json, "kod");
            result.name = getStringOrNull(json, "nev");
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The tipus value becomes key and the rovidnev value becomes value of the StringPair.
     */
    public static StringPair parseTypeAbbrev(JSONObject json) {
        try {
            StringPair result = new StringPair();
            result.key = getStringOrNull(json, "tipus");
            result.value = getStringOrNull(json, "rovidnev");
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The sd1230, sd3050 and sd50 values go to minValue, maxValue and step in that order, and
     * value goes to label.
     */
    public static Size parseSdRange(JSONObject json) {
        try {
            Size result = new Size();
            result.label = getStringOrNull(json, "value");
            result.minValue = getDoubleOrNull(json, "sd1230");
            result.maxValue = getDoubleOrNull(json, "sd3050");
            result.step = getDoubleOrNull(json, "sd50");
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * spszorzotenyezo is read as a double into amount; kfnev and kvnev become code and name.
     */
    public static Measurement parseSpeciesFactor(JSONObject json) {
        try {
            Measurement result = new Measurement();
            result.code = getStringOrNull(json, "kfnev");
            result.name = getStringOrNull(json, "kvnev");
            result.amount = getDoubleOrNull(json, "spszorzotenyezo");
            return result;
        } catch (JSONException e) {
            return null;
        }
    }
}
