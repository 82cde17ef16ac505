/*
 * Builds the text of a production stock-movement receipt, either as plain text for the printer or
 * as HTML for display. Both public entry points reach formatEntries, which loads all movements
 * sharing a voucher number, prints a document header from the first one and then one block per
 * movement. The line ending and separator are passed through every helper: "\n" with spaces for
 * print, "<br>" with "&nbsp;" for HTML. padCentered counts each separator as one printed column,
 * so both outputs line up on the same 32-column layout.
 */
package hu.melrevel.eta.print;

import android.content.Context;
import android.support.annotation.Nullable;

import hu.melrevel.eta.Eta;
import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.Organisation;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.module.common.AppUtils;

import java.util.List;

/**
 * Nyomtató bizonylat leképzés termelésre
 */
public class ReceiptFormatter {

    private static Integer lineWidth = 33;

    /**
     * Walks the semicolon-separated organisation codes from the last entry down to the second,
     * skipping the first; for "A;B;C" it prints the names for C then B, then the unit's
     * identifier. Codes with no matching organisation are left out.
     */
    private static String formatOrigin(Context context, ForestArea area, EnclosingUnit unit, String le) {
        StringBuffer ret = new StringBuffer();

        String [] subpartIds = area.orgUnits.split(";");
        for (int i = subpartIds.length-1; i > 0; i--) {

            Organisation subPart = EtaDatabaseHelper.getInstance(context).findOrganisationByCode(subpartIds[i]);
            if (subPart != null) {
                ret.append(toStringOrEmpty(subPart.name) + le);
            }
        }
        ret.append(toStringOrEmpty(unit.identifier) + le);

        return ret.toString();
    }


    /**
     * Writes the title, date, number, issuer, the operation-specific partner lines and the origin
     * of the enclosing unit. The operation comes from ProductionOperation.valueOf on customerCode,
     * so a code that names no constant throws IllegalArgumentException. Operations without partner
     * fields get only their own title word.
     */
    private static String formatDocument(Context context, StockMovement okmany, String le, String sep) {

        StringBuffer sb = new StringBuffer();
        // Partner lines are collected during the switch but appended only after the issuer lines.
        StringBuffer partnerSb = new StringBuffer();
        String wType = "";
        switch (ProductionOperation.valueOf(okmany.customerCode)) {
            case TERMELESBEVETELEZES:
                wType = context.getString(R.string.bevetelezesi);
                partnerSb.append(context.getString(R.string.hmod_biz) + sep +
                        toStringOrEmpty(okmany.project) + le);
                partnerSb.append(context.getString(R.string.partner_biz1) + sep +
                        toStringOrEmpty(okmany.comment) + le);
                partnerSb.append(context.getString(R.string.partner_biz2) + sep +
                        toStringOrEmpty(okmany.remark) + le);
                partnerSb.append(context.getString(R.string.partner_biz3) + sep +
                        toStringOrEmpty(okmany.extraOne) +  le);
                break;
            case TERMELESKIADAS:
                wType = context.getString(R.string.kiadasi);
                partnerSb.append(context.getString(R.string.vevo_biz) + sep +
                        toStringOrEmpty(okmany.extraFive) + le);
                partnerSb.append(context.getString(R.string.szallito_biz) + sep +
                        toStringOrEmpty(okmany.extraFour) + le);
                partnerSb.append(context.getString(R.string.szallj) + sep +
                        context.getString(R.string.szama) + sep +
                        toStringOrEmpty(okmany.extraSix) + le);
                break;
            case TERMELESSZTORNO:
                wType = context.getString(R.string.sztorno);
                break;
            case TERMELESATMINOSITES:
                wType = context.getString(R.string.atminositesi);
                break;
            case TERMELESATDOLGOZAS:
                wType = context.getString(R.string.atdolgozasi);
                break;
            case TERMELESATSZALLITAS:
                wType = context.getString(R.string.atszallitasi);
                partnerSb.append(context.getString(R.string.szallitojegySzama) + sep +
                        toStringOrEmpty(okmany.extraSix) + le);
                partnerSb.append(context.getString(R.string.szallito) + sep +
                    toStringOrEmpty(okmany.extraFour) + le);
                break;
            default:
                break;
        }
        String wTitle = wType + sep +
                context.getString(R.string.bizonylat);
        // Upper-casing also changes the separator (for "&nbsp;" it becomes "&NBSP;"), so the
        // original separator is put back after the title is upper-cased.
        wTitle = wTitle.toUpperCase().replace(sep.toUpperCase(), sep);
        // Centred on 32 columns, the same total width as the table rows.
        wTitle = padCentered(wTitle, 32, sep) + le;
        sb.append(horizontalLine(context, le) + le);
        sb.append(wTitle);
        sb.append(horizontalLine(context, le) + le);
        sb.append(context.getString(R.string.datum_biz) + sep +
                toStringOrEmpty(AppUtils.formatStamp(okmany.partNumber)) +
                le);
        sb.append(context.getString(R.string.bizonylatszam_biz) + sep +
                toStringOrEmpty(okmany.itemDescription) +
                le);

        // A stored issuer wins; otherwise the logged-in user's full name from preferences is used,
        // followed by an extra blank line.
        if (okmany.batchNote != null) {
            sb.append(context.getString(R.string.kiallito) + sep +
                    toStringOrEmpty(okmany.batchNote) + le);

        } else {
            sb.append(context.getString(R.string.kiallito) + sep +
                    toStringOrEmpty(Eta.getInstance().preferences.getString("fullname", "")) + le);
            sb.append(le);
        }

        sb.append(partnerSb);
        sb.append(le);

        // The enclosing unit and its storage location are looked up so the origin block can list
        // the organisations above the unit.
        EnclosingUnit unit = EtaDatabaseHelper.getInstance(context).findEnclosingUnitById(okmany.orderId);
        ForestArea area = EtaDatabaseHelper.getInstance(context).findLocationById(unit.storageLocationId);

        sb.append(formatOrigin(context, area, unit, le));

        sb.append(horizontalLine(context, le) + le);
        return sb.toString();
    }



	/**
	 * Four 8-column cells give 32 columns: the total label, an empty cell, the absolute piece
	 * count and the formatted quantity; a count of -5 prints as 5.
	 */
	private static String formatTotalRow(Context context, ProcessingMode cat, Integer db, Double me, String le, String sep){

		return padRight(context.getString(R.string.ossz_biz) ,8,  sep) +
					 padRight("",8,  sep) +
					 padRight(toStringOrEmpty(Math.abs(db)),8,sep)+
					 padRight(toStringOrEmpty(ViewValueUtils.formatByCategory(me, cat)),8,sep)+
					 le;


	}

	/**
	 * Three cells of 11, 10 and 11 columns also add up to 32; only the first value is made
	 * absolute.
	 */
	private static String formatRow(Context context, ProcessingMode cat, Integer b, Integer db, Double me, String le, String sep){

		return padRight(toStringOrEmpty(Math.abs(b)),11,  sep) +
					 padRight(toStringOrEmpty(db),10,  sep) +
					 padRight(toStringOrEmpty(ViewValueUtils.formatByCategory(me, cat)),11,sep)+
					 le;

	}

	/**
	 * Lines up with the four 8-column cells of formatColumnHeader; the first and third values are
	 * printed without sign.
	 */
	private static String formatSummaryRow(Context context, ProcessingMode cat, Integer hossz, Integer szel, Integer mag, Double menny, String le, String sep){

		return padRight(toStringOrEmpty(Math.abs(hossz)),8,  sep) +
					padRight(toStringOrEmpty(szel),8,  sep) +
					padRight(toStringOrEmpty(Math.abs(mag)),8,sep)+
					padRight(toStringOrEmpty(ViewValueUtils.formatByCategory(menny, cat)),8,sep)+
					le;

	}

	/**
	 * Species code, diameter, absolute count and quantity, aligned with the four 8-column cells of
	 * formatTreeHeader.
	 */
	private static String formatNamedRow(Context context, ProcessingMode cat, String fafaj, Integer atmero, Integer db, Double menny, String le, String sep) {

		return padRight(toStringOrEmpty(fafaj), 8, sep) +
				padRight(toStringOrEmpty(atmero), 8, sep) +
				padRight(toStringOrEmpty(Math.abs((db))), 8, sep) +
					padRight(toStringOrEmpty(ViewValueUtils.formatByCategory(menny, cat)),8,sep)+
					le;
	}

	/**
	 * Uses the stored movement's itemDescription as the voucher number and renders plain text for
	 * printing, so every movement sharing that number is included.
	 */
	public static String formatDocumentById(Context context, Long documentId) {

		String documentNumber = EtaDatabaseHelper.getInstance(context).loadMovementById(documentId).itemDescription;

		StringBuffer sb = new StringBuffer();

		sb.append(ReceiptFormatter.formatEntries(context, documentNumber, "\n", " "));

		return sb.toString();
	}


	/**
	 * Returns an empty string when the document has no movements, so no empty div is emitted.
	 * "&nbsp;" separators keep the padding from being collapsed as HTML whitespace.
	 */
	public static String formatHtmlDocument(Context context, String documentnumber) {

		StringBuffer sb = new StringBuffer();

		// The movement list is loaded here only to decide whether to emit the div; formatEntries
		// loads it again.
		List<StockMovement> okmanyList =
			EtaDatabaseHelper.getInstance(context).listMovementsByVoucherNumber(documentnumber);

		if (okmanyList != null && okmanyList.size() > 0) {
			sb.append(context.getString(R.string.html_div_beg));
			sb.append(ReceiptFormatter.formatEntries(context, documentnumber, "<br>", "&nbsp;"));
			sb.append(context.getString(R.string.html_div_end));
		}
		return sb.toString();
	}

	/**
	 * A centred separator line printed after each individual item in the EGYEDI block.
	 */
	private static String formatHeader(Context context, String le, String sep) {

		return padCentered(context.getString(R.string.headsep),32, sep) + le;
	}


	/**
	 * The first movement supplies the header fields, and the whole list then feeds
	 * formatMovements. The closing text is appended even when no movement matches, so an unknown
	 * number yields just that text.
	 */
	private static String formatEntries(Context context, String documentnumber, String le, String sep) {

		StringBuffer sb = new StringBuffer();

		List<StockMovement> okmanyList =
			EtaDatabaseHelper.getInstance(context).listMovementsByVoucherNumber(documentnumber);

		if (okmanyList != null && okmanyList.size() > 0) {

			StockMovement okmany = okmanyList.get(0);

			sb.append(formatSampleHeader(context, le));
			sb.append(formatDocument(context, okmany, le, sep));
			sb.append(formatMovements(context, okmany, okmanyList, le, sep));
		}
		sb.append(context.getString(R.string.vege_biz));

		// Only plain-text output gets four trailing line breaks after the closing text; HTML
		// output gets none.
		if ("\n".equals(le)) {
			sb.append("\n").append("\n").append("\n").append("\n");
		}

		return sb.toString();

	}

	/**
	 * Emits one block per movement: direction, unit identifier, then a layout chosen by the unit's
	 * processing mode. ProcessingMode.valueOf on unit.type throws IllegalArgumentException when
	 * the type names no constant.
	 */
	private static String formatMovements(Context context, StockMovement okmany,
			List<StockMovement> okmanyList, String le, String sep) {


		StringBuffer sb = new StringBuffer();

		for (StockMovement sor : okmanyList) {

			EnclosingUnit unit = EtaDatabaseHelper.getInstance(context).findEnclosingUnitById(sor.orderId);
			// A non-negative unitPrice counts as inbound and a negative one as outbound, so zero
			// prints as inbound.
			String dir = sor.unitPrice >= 0 ? "Bev\u00e9tel" : "Kiad\u00e1s";

			sb.append(context.getString(R.string.mozgasnem) + sep + dir + le);
			sb.append(toStringOrEmpty(unit.identifier) + le);

			switch (ProcessingMode.valueOf(unit.type)) {

				// SARANG has no body and falls through, so it shares the APRITEK layout.
				case SARANG:

				case APRITEK:
					sb.append(sor.customerName + sep + "-" + sep + sor.orderCode + le);

					if (sor.storageCode != null) {
						sb.append(context.getString(R.string.szarmazas_biz) + sep +
								toStringOrEmpty(sor.storageCode) + le);
					}
					sb.append(le);
					// Inbound production uses the four-column summary row; every other operation
					// uses the three-column dimension row.
					switch (ProductionOperation.valueOf(sor.customerCode)) {
						case TERMELESBEVETELEZES:
							sb.append(formatColumnHeader(context, le, sep));
							sb.append(thinLine(context, le));
							sb.append(formatSummaryRow(context, ProcessingMode.SARANG, sor.quantityFrom, sor.quantityTo,
									sor.quantityUnit, sor.unitPrice, le, sep));
							sb.append(horizontalLine(context, le));
							break;
						default:
							sb.append(formatDimensionHeader(context, le, sep));
							sb.append(thinLine(context, le));
							sb.append(formatRow(context, ProcessingMode.SARANG, sor.quantityTo, sor.quantityUnit, sor.unitPrice, le, sep));
							sb.append(horizontalLine(context, le));
							break;
					}
					break;
				case EGYEDI:

					// Count and quantity are summed over the movement's items; each row shows
					// length, diameter and quantity, while the total row shows the summed count.
					Integer sumDb = 0;
					Double sumMe = 0.0;

					List<StockItem> stockItem = EtaDatabaseHelper.getInstance(context).listItemsByMovement(sor.id);
					sb.append(sor.customerName + sep + "-" + sep + sor.orderCode + le);

					if (sor.storageCode != null) {
						sb.append(context.getString(R.string.szarmazas_biz) + sep +
								toStringOrEmpty(sor.storageCode) + le);
					}
					sb.append(le);
					sb.append(formatSmallColumnHeader(context, le, sep));
					sb.append(thinLine(context, le));

					for (StockItem step : stockItem) {

						sb.append(formatRow(context, ProcessingMode.EGYEDI, step.length, step.diameter, step.quantity, le,
								sep));
						// Identifiers go on their own lines, each led by one separator, beneath
						// the item row.
						sb.append(sep + step.internalId + le);
						if (step.externalId != null) {
							sb.append(sep + step.externalId + le);
						}
						sb.append(formatHeader(context, le, sep));

						sumDb += step.count;
						sumMe += step.quantity;

					}
					sb.append(horizontalLine(context, le));
					sb.append(formatTotalRow(context, ProcessingMode.CSOPORTOS, sumDb, sumMe, le, sep));
					sb.append(le);

					break;
				case CSOPORTOS:
					sb.append(sor.orderCode + le);

					if (sor.storageCode != null) {
						sb.append(context.getString(R.string.szarmazas_biz) + sep +
								toStringOrEmpty(sor.storageCode) + le);
					}
					sb.append(le);
					sb.append(formatTreeHeader(context, le, sep));
					sb.append(thinLine(context, le));

					// Group totals are built from per-species subtotals: each species gets its
					// rows, a rule and its own total, and the group total follows all species. For
					// two species with counts 3 and 4, the group total shows 7.
					Integer groupSumDb = 0;
					Double groupSumMe = 0.0;

					List<String> speciesCodes = EtaDatabaseHelper.getInstance(context).
							listItemSpecies(sor.id);

					for (String speciesCode : speciesCodes) {

						Integer speciesSumDb = 0;
						Double speciesSumMe = 0.0;

						List<StockItem> summaries = EtaDatabaseHelper.getInstance(context).
								listItemSummaries(sor.id, speciesCode);

						for (StockItem step : summaries) {


							sb.append(formatNamedRow(context, ProcessingMode.CSOPORTOS, step.speciesCode, step.diameter, step.count, step.quantity,
									le,
									sep));

							speciesSumDb += step.count;
							speciesSumMe += step.quantity;
						}
						sb.append(horizontalLine(context, le));
						sb.append(formatTotalRow(context, ProcessingMode.CSOPORTOS, speciesSumDb, speciesSumMe, le, sep));
						sb.append(le);
						groupSumDb += speciesSumDb;
						groupSumMe += speciesSumMe;

					}
					sb.append(horizontalLine(context, le));
					sb.append(formatTotalRow(context, ProcessingMode.CSOPORTOS, groupSumDb, groupSumMe, le, sep));
					sb.append(le);
					break;
			}
		}
		return sb.toString();
	}

    /**
     * Null prints as an empty cell instead of the text "null".
     */
    private static String toStringOrEmpty(@Nullable Object s) {
        return s != null ? s.toString() : "";
    }

    /**
	 * Középre igazítás fejléceknek
	 */
	private static String padCentered(String s, Integer len, String sep) {
		int sl  = s.length();
		// A szeparátorok egy karakternek számítanak
		if (s.contains(sep)) {
			// Each separator occurrence counts as one printed character. For "A&nbsp;B": length 8,
			// two split parts, so 8 - 1*5 = 3.
			sl = sl - (s.split(sep).length - 1) * (sep.length() - 1);
		}
		// c is half the free width rounded down, and the same number of separators is added on
		// each side: "AB" in 8 columns gets 3 per side (8 wide), "ABC" gets 2 per side (7 wide).
		// Text as wide as len or wider comes back unchanged.
		Integer c = (len - sl) / 2;
		String res = s;
		Integer b = 0;
		while (b < c) {
			res = sep + res;
			b++;
		}
		while (b > 0 ) {
			res = res + sep;
			b--;
		}
		return res;
	}

	/**
	 * Jobbra igazítás
	 */
	private static String padRight(String res, Integer len, String sep) {
		// Right-aligns in len - 1 columns and appends one separator as a gap, so "12" in 8 gives
		// five separators, 12 and one separator. Longer text only gets the trailing separator. The
		// count uses the raw length of res, so alignment holds only when res contains no
		// multi-character separator.
		Integer c = len - 1 - res.length();
		Integer b = 0;
		while (b < c) {
			res = sep + res;
			b++;
		}
		return res + sep;
	}

	/**
	 * formatDocument adds another line ending after it, leaving a blank line; formatMovements uses
	 * it alone.
	 */
	private static String horizontalLine(Context context, String le) {
		return context.getString(R.string.hl) + le;
	}

	private static String formatColumnHeader(Context context, String le, String sep) {

		// Two header lines of four 8-column cells: names, then units (cm three times, then m3),
		// matching formatSummaryRow.
		String hd = padCentered(context.getString(R.string.bubbleHossz), 8, sep)
					+ padCentered(context.getString(R.string.szel), 8, sep)
					+ padCentered(context.getString(R.string.mag), 8, sep)
					+ padCentered(context.getString(R.string.menny), 8, sep)
					+ le;
		hd = hd +   padCentered(context.getString(R.string.cm), 8, sep)
					+ padCentered(context.getString(R.string.cm), 8, sep)
					+ padCentered(context.getString(R.string.cm), 8, sep)
					+ padCentered(context.getString(R.string.m3), 8, sep)
					+ le;
		return hd;
	}

    /**
     * Minta szállítólevél fejléc
     */
    @Deprecated
    private static String formatSampleHeader(Context context, String le) {
        // Printed at the very top of every receipt, followed by a blank line.
        return context.getString(R.string.minta_biz) + le + le;
    }

    private static String thinLine(Context context, String le) {
        return context.getString(R.string.thl) + le;
    }

    private static String formatSmallColumnHeader(Context context, String le, String sep) {
        // Uses the 11/10/11 column split of formatRow for individual items.
        String hd = padCentered(context.getString(R.string.bubbleHossz), 11, sep)
                + padCentered(context.getString(R.string.atmero_biz), 10, sep)
                + padCentered(context.getString(R.string.menny), 11, sep)
                + le;
        hd = hd +   padCentered(context.getString(R.string.cm), 11, sep)
                + padCentered(context.getString(R.string.cm), 10, sep)
                + padCentered(context.getString(R.string.m3), 11, sep)
                + le;
        return hd;
    }

    private static String formatTreeHeader(Context context, String le, String sep) {

        String hd = padCentered(context.getString(R.string.keszlfafaj_biz), 8, sep)
                + padCentered(context.getString(R.string.atmero_biz), 8, sep)
                + padCentered(context.getString(R.string.db), 8, sep)
                + padCentered(context.getString(R.string.menny), 8, sep)
                + le;
        // The units row leaves the species and count columns blank.
        hd = hd +   padCentered("", 8, sep)
                + padCentered(context.getString(R.string.cm), 8, sep)
                + padCentered("", 8, sep)
                + padCentered(context.getString(R.string.m3), 8, sep)
                + le;
        return hd;
    }

    private static String formatDimensionHeader(Context context, String le, String sep) {

        // Same 11/10/11 split as formatRow, used for SARANG and APRITEK movements that are not
        // inbound production.
        String hd =     padCentered(context.getString(R.string.szel), 11, sep)
                + padCentered(context.getString(R.string.mag), 10, sep)
                + padCentered(context.getString(R.string.menny), 11, sep)
                + le;
        hd = hd +   padCentered(context.getString(R.string.cm), 11, sep)
                + padCentered(context.getString(R.string.cm), 10, sep)
                + padCentered(context.getString(R.string.m3), 11, sep)
                + le;
        return hd;
    }

}
