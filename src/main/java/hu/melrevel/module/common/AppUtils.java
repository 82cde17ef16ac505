/*
 * Formats coordinates, lengths, areas, timestamps and MD5 hex digests as text, requests runtime
 * permissions, and reads the device id, the app version and the online-map preference. The
 * timestamp helpers pair up: currentStamp writes minutes as yyyyMMddHHmm, and formatStamp turns
 * that into display form, falling back to formatDate for day-only stamps. Each permission helper
 * asks only for the permissions not yet granted and tags the request with its own request code.
 * The methods keep no state between calls.
 */
package hu.melrevel.module.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import hu.melrevel.eta.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.osmdroid.util.GeoPoint;

import hu.melrevel.module.map.service.GeoMeasure;

/**
 * Eta applikáció.
 *
 * AppUtils osztály.
 * Segédeszközök, segéd-szolgáltatások gyűjteménye.
 *
 */
public class AppUtils {

    public static String locationPermissionTag = "PERM_LOCATION";

    public static String getAndroidId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public static String formatCoordinate(double c) {
        // Uses the default locale, so on some devices the decimal separator is a comma; six
        // decimals of a degree of latitude is about a tenth of a metre.
        return String.format("%.6f", c);
    }

    public static String formatMeters(double length) {
        return String.format("%.3f", length);
    }

    /**
     * Switches to kilometres only above 1000, so exactly 1000 prints "1000.00 m" and 1500 prints
     * "1.50 km". Both forms use the default locale's separator.
     */
    public static String formatDistance(double length) {
        return length > 1000
                ? String.format("%.2f", length * 0.001) + " km"
                : String.format("%.2f", length) + " m";
    }

    /**
     * The literal "0" maps to 0, which as an ARGB int is fully transparent. Any other string goes
     * to Color.parseColor, which accepts forms like #RRGGBB, #AARRGGBB or a colour name and throws
     * IllegalArgumentException otherwise.
     */
    public static Integer parseColorOrZero(String color) {
        return "0".equals(color) ? 0 : Color.parseColor(color);
    }

    public static String currentStamp() {
        Date date = new Date();
        // The stamp has twelve digits (year, month, day, 24-hour hour, minute) in the default time
        // zone. A new formatter is made on each call because SimpleDateFormat instances are not
        // thread safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
        return formatter.format(date);
    }

    /**
     * Returns "" for null. A twelve-digit stamp is rewritten with dots and a colon; an eight-digit
     * day stamp fails this parse and is passed on to formatDate, which returns "" when that
     * pattern does not fit either.
     */
    public static String formatStamp(String s) {
        String result = "";
        if(s != null) {
            SimpleDateFormat p = new SimpleDateFormat("yyyyMMddHHmm");
            SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd. HH:mm");
            try {
                result = f.format(p.parse(s));
            } catch (ParseException e) {
                result = formatDate(s);
            }
        }
        return result;
    }

    /**
     * Collects whichever of fine location, external storage write and camera are still missing and
     * asks for them in one request with code 123. When all are granted, no request is made. The
     * answer arrives later in the activity's onRequestPermissionsResult with that code.
     */
    public static void requestAllPermissions(Activity activity) {
        java.util.List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.CAMERA);
        }

        if(!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 123);
        }
    }

    /**
     * Same pattern for location and storage only, using code 12. The two helpers below cover one
     * permission each with codes 1 and 2, so each call reaches the result callback under its own
     * code.
     */
    public static void requestLocationAndStorage(Activity activity) {
        java.util.List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if(!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 12);
        }
    }

    public static void requestLocationPermission(Activity activity) {
        java.util.List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if(!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 1);
        }
    }

    public static void requestStoragePermission(Activity activity) {
        java.util.List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if(!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 2);
        }
    }

    /**
     * Reads the default shared preferences; while the key has never been written, the online map
     * counts as enabled.
     */
    public static boolean isOnlineMapEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("onlineMapKey", true);
    }

    public static String formatAreaHectares(List<GeoPoint> points) {
        // The measured area (m²) is multiplied by 0.0001 (ha), so 25000 prints as "2.50". The separator
        // follows the device locale.
        return String.format("%.2f", GeoMeasure.area(points) * 0.0001);
    }

    /**
     * Returns the numeric versionCode as text. If the package lookup fails, it returns the
     * versionNumber string resource instead, whereas getVersionLabel puts that resource in front
     * of versionName.
     */
    public static String versionCodeText(Context context) {
        String result;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = Integer.toString(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            result = context.getString(R.string.versionNumber);
        }
        return result;
    }

    /**
     * Expects eight digits for year, month and day. The default lenient parsing rolls out-of-range
     * parts over, so month 13 becomes January of the next year. When parsing fails, the stack
     * trace is printed and "" is returned.
     */
    public static String formatDate(String s) {
        String result = "";
        if(s != null) {
            SimpleDateFormat p = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd.");
            try {
                result = f.format(p.parse(s));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String getVersionLabel(Context cont) {
        String versionNumber = "";
        try {
            PackageInfo pInfo = cont.getPackageManager().getPackageInfo(cont.getPackageName(), 0);
            versionNumber = cont.getString(R.string.versionNumber) + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionNumber = cont.getString(R.string.versionNumber);
        }
        return versionNumber;
    }

    /**
     * Hashes the string's bytes in the platform default charset, so non-ASCII text can hash
     * differently under another charset. Each byte becomes two lowercase hex digits, giving 32
     * characters. The result is "" only when MD5 is unavailable, and a null row throws
     * NullPointerException.
     */
    public static String md5Hex(String row) {
        String result = "";
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(row.getBytes());
            byte bytesAsArray[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aBytesAsArray : bytesAsArray) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, which prints as
                // "ff" instead of the sign-extended "ffffffff"; the loop below pads single digits
                // like "a" to "0a".
                String h = Integer.toHexString(0xFF & aBytesAsArray);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }

            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }
}
