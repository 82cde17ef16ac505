/*
 * Reads numbers and text out of an activity's TextViews, rounds and formats quantities per
 * ProcessingMode, tints NumberPicker dividers, and fills the activity's stock line and filter bar.
 * Digit counts and format patterns come from the app preferences under keys built from the mode
 * name, such as "SARANG_P" and "SARANG_F", so roundForCategory and formatByCategory change output
 * without code changes. The item helpers look up a unit's type string through EtaDatabaseHelper,
 * turn it into a mode with ProcessingMode.valueOf and then delegate to formatByCategory. The
 * numeric readers return null for empty text and throw on text that does not parse.
 */
package hu.melrevel.eta.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import hu.melrevel.eta.Eta;
import hu.melrevel.eta.R;
import hu.melrevel.eta.model.ItemRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ViewValueUtils {

    /**
     * Rounds half up at the given decimal place by scaling, rounding to a whole number and scaling
     * back. For value 2.345 and places 2, Math.round(234.5) gives 235, which becomes 2.35.
     */
    private static double round(double value, int places) {
        double p = Math.pow(10, places);
        double rounded = Math.round(value * p);
        return rounded / p;
    }

    /**
     * Returns null when the view's text is empty. Otherwise it parses the text with
     * Double.parseDouble, which throws NumberFormatException on text such as "1,5", and then
     * rounds to the mode's digit count. The element id must name a TextView in the activity's
     * current layout, or the cast or the call fails.
     */
    public static Double readRounded(Activity context, int elementId, ProcessingMode mode)
    {
        TextView v = (TextView)context.findViewById(elementId);
        Double result = null;
        CharSequence text;
        if((text = v.getText()) != null && !"".equals(text.toString())) {
            double o = Double.parseDouble(text.toString());
            o = ViewValueUtils.roundForCategory(o, mode);
            result = o;
        }
        return result;
    }

    /**
     * Looks up the digit count for the mode in preferences. The defaults are 2 for SARANG and
     * APRITEK and 3 for CSOPORTOS and EGYEDI. So with no stored value, 1.23456 in CSOPORTOS
     * becomes 1234.56, rounds to 1235 and returns 1.235.
     */
    public static double roundForCategory(double o, ProcessingMode mode)
    {
        // If the switch below matches none of its cases, digits stays 0 and the value rounds to a
        // whole number.
        int digits = 0;
        switch (mode) {
            case SARANG:
                digits = Eta.getInstance().preferences.getInt("SARANG_P", 2);
                break;
            case APRITEK:
                digits = Eta.getInstance().preferences.getInt("APRITEK_P", 2);
                break;
            case CSOPORTOS:
                digits = Eta.getInstance().preferences.getInt("CSOPORTOS_P", 3);
                break;
            case EGYEDI:
                digits = Eta.getInstance().preferences.getInt("EGYEDI_P", 3);
                break;
        }
        return round(o, digits);
    }

    /**
     * Locale.CANADA fixes the decimal separator to a dot whatever the device locale, so 2.5 prints
     * as "2.500".
     */
    public static String formatDecimal(double o)
    {
        return String.format(Locale.CANADA, "%.3f", o);
    }

    /**
     * Unlike the numeric readers, empty text comes back as "" rather than null.
     */
    public static String readText(Activity context, int elementId)
    {
        String result = null;
        TextView v = (TextView)context.findViewById(elementId);
        CharSequence text;
        if((text=v.getText()) != null) {
            result = text.toString();
        }
        return result;
    }

    /**
     * Looks up the unit's type string by id and formats the value in that mode without a unit
     * suffix; formatUnitForItem does the same and then appends the unit. The type must exactly
     * match a ProcessingMode constant name.
     */
    public static String formatForItem(Double o, Context cont, Long unitId)
    {
        String mode = EtaDatabaseHelper.getInstance(cont).findEnclosingUnitById(unitId).type;
        return formatByCategoryName(o, mode);
    }

    /**
     * Returns "" for a null value. The stored pattern is applied to the absolute value, so -1.5 in
     * SARANG with the default "%.2f" prints "1.50". A stored pattern that does not fit a double
     * makes String.format throw.
     */
    public static String formatByCategory(Double o, ProcessingMode mode)
    {
        String result = "";
        if(o != null) {
            switch (mode) {
                case SARANG:
                    result = String.format(Locale.CANADA, Eta.getInstance().preferences.getString("SARANG_F", "%.2f"), Math.abs(o));
                    break;
                case APRITEK:
                    result = String.format(Locale.CANADA, Eta.getInstance().preferences.getString("APRITEK_F", "%.2f"), Math.abs(o));
                    break;
                case CSOPORTOS:
                    result = String.format(Locale.CANADA, Eta.getInstance().preferences.getString("CSOPORTOS_F", "%.3f"), Math.abs(o));
                    break;
                case EGYEDI:
                    result = String.format(Locale.CANADA, Eta.getInstance().preferences.getString("EGYEDI_F", "%.3f"), Math.abs(o));
                    break;
            }
        }

        return result;
    }

    /**
     * ProcessingMode.valueOf is case sensitive. It throws IllegalArgumentException for an unknown
     * name and NullPointerException for null.
     */
    public static String formatByCategoryName(Double o, String modeName)
    {
        ProcessingMode mode = ProcessingMode.valueOf(modeName);
        return formatByCategory(o, mode);
    }

    /**
     * A null value leaves the view's current text as it is instead of clearing it, and the same
     * holds for setIntText and setStringText. Double.toString writes 2.0 as "2.0" and very small
     * values in scientific form such as "1.0E-4", which readDouble parses back.
     */
    public static void setDoubleText(Activity context, int elementId, Double value)
    {
        if(value != null) {
            TextView v = (TextView) context.findViewById(elementId);
            v.setText(Double.toString(value));
        }
    }

    public static void setIntText(Activity context, int elementId, Integer value)
    {
        if(value != null) {
            TextView v = (TextView) context.findViewById(elementId);
            v.setText(Integer.toString(value));
        }
    }

    public static void setStringText(Activity context, int elementId, String value)
    {
        if(value != null) {
            TextView v = (TextView) context.findViewById(elementId);
            v.setText(value);
        }
    }

    // Replaces the picker's private selection divider drawable via reflection.
    public static void tintPickerDivider(NumberPicker picker) {
        // Scans only the fields that NumberPicker itself declares. If no field has this name, the
        // loop ends and the picker is left unchanged.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields)
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try
                {
                    // The new drawable applies to this picker instance only. Exceptions are
                    // printed and swallowed, which leaves the default divider, and the break ends
                    // the scan after the first matching field whether or not the set succeeded.
                    pf.set(picker, new ColorDrawable(0xffa6b599));
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (Resources.NotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                break;
            }
    }

    /**
     * Finds the first item record of the enclosing unit. If there is one, it shows the keszletInfo
     * panel with the line "code - label - weight unit", dropping the code part when the code is
     * null or empty; if there is none, it sets the panel to GONE so it takes no space. For
     * example, code "A1", label "Oak" and weight 1.5 in APRITEK with default settings give "A1 -
     * Oak - 1.50 üm". The context is cast to Activity, so it must be one.
     */
    public static void showStockInfo(Long id, Context cont)
    {
        EtaDatabaseHelper helper = EtaDatabaseHelper.getInstance(cont);
        ItemRecord ir = helper.findFirstByEnclosingUnit(id);
        if(ir != null) {
            ((Activity)cont).findViewById(R.id.keszletInfo).setVisibility(View.VISIBLE);
            String result = "";
            if(ir.code != null && !"".equals(ir.code)) {
                result = ir.code + " - ";
            }
            TextView v = (TextView)((Activity)cont).findViewById(R.id.keszletLine);
            v.setText(result + ir.label + " - " + formatUnitForItem(ir.weight, cont, id));
        }
        else {
            ((Activity)cont).findViewById(R.id.keszletInfo).setVisibility(View.GONE);
        }
    }

    /**
     * Same contract as readDouble: null for empty text, and NumberFormatException for text such as
     * "2.5" or for values outside the int range.
     */
    public static Integer readInt(Activity context, int elementId)
    {
        TextView v = (TextView)context.findViewById(elementId);
        Integer o = null;
        CharSequence text;
        if((text = v.getText()) != null && !"".equals(text.toString())) {
            o = Integer.parseInt(text.toString());
        }
        return o;
    }

    public static String formatUnitForItem(Double o, Context cont, Long unitId)
    {
        String mode = EtaDatabaseHelper.getInstance(cont).findEnclosingUnitById(unitId).type;
        return formatWithUnit(o, mode);
    }

    /**
     * Formats by mode and then appends " üm" for APRITEK and " m3" for any other mode, so 3.0 in
     * CSOPORTOS gives "3.000 m3". A null value still gets the suffix, which leaves " m3" on its
     * own.
     */
    public static String formatWithUnit(Double o, String modeName)
    {
        ProcessingMode mode = ProcessingMode.valueOf(modeName);
        String result = ViewValueUtils.formatByCategory(o, mode);
        result += ProcessingMode.APRITEK.equals(mode)
            ? " üm"
            : " m3";
        return result;
    }

    /**
     * Returns the parsed value without rounding; readRounded adds the per-mode rounding on top of
     * this.
     */
    public static Double readDouble(Activity context, int elementId)
    {
        TextView v = (TextView)context.findViewById(elementId);
        Double o = null;
        CharSequence text;
        if((text = v.getText()) != null && !"".equals(text.toString())) {
            o = Double.parseDouble(text.toString());
        }
        return o;
    }

    /**
     * Rebuilds the activity's filter bar: a leading Σ button, then one button per species. Each
     * button's tag holds its filter, which onButtonClick reads back. The button matching selected
     * is highlighted.
     */
    public static void fillSwitchMenu(Activity context, List<String> species, String selected) {
        // Works on a copy so that inserting the summary entry leaves the caller's list unchanged.
        List<String> data = new ArrayList<>(species);
        // the null entry is the summary button that shows every item
        data.add(0, null);
        LinearLayout switchMenu = (LinearLayout) context.findViewById(R.id.switchMenu);
        // Clearing first means a repeated call rebuilds the bar instead of appending duplicate
        // buttons.
        switchMenu.removeAllViews();
        for (String item : data) {
            // Inflating with a null parent drops the layout params of button_item's root, so
            // addView gives the button LinearLayout's default params.
            final View button = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.button_item, null);
            button.setTag(item);
            ((TextView) button.findViewById(R.id.textItem)).setText(item == null ? "\u03A3" : item);
            // A null selection highlights the Σ button, and a selection not found in species
            // highlights no button. If species holds duplicate names, each gets its own button and
            // every matching one is highlighted.
            if ((item == null && selected == null) || (item != null && item.equals(selected))) {
                button.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.middle, null));
            }
            switchMenu.addView(button);
        }
    }
}
