/*
 * Produces an HTML page as a plain string, with all styling in an inline style block so no
 * external stylesheet is needed. The header is fixed, and the body rows are read from
 * EtaDatabaseHelper on every call, so the page always reflects the current database.
 */
package hu.melrevel.eta.util;

import android.content.Context;

import java.util.List;

public class ReportHtml {

    /**
     * Builds a full HTML page with a five-column table of the rows that loadStockMovements returns for
     * key. Cells are written in list order, and row length is not checked against the header.
     */
    public static final String buildTableHtml(Context context, Long key) {
        String[] header = {"Srsz.", "Jogcím", "Bizonylat", "Bevétel", "Kiadás"};

        StringBuilder sb = new StringBuilder();
        // The nth-child rules alternate row backgrounds, and the last-child rules remove the right
        // border of the final column so it does not double the table border.
        sb.append("<html><head><style type=\"text/css\">");
        sb.append("html,body {width: 100%;background-color:#EFF7E3;color: #373c35;margin: 0px; padding: 0px;}");
        sb.append(".contentTable {width: 98%;border-spacing: 0px;margin: 0 1% 2% 1%;font-size: 80%; ");
        sb.append("border:1px solid #373c35;  border-bottom:0px solid #373c35;}");
        sb.append(".contentTable th {background-color: #A6B599;border-right:1px solid #373c35; }");
        sb.append(".contentTable th:last-child {border-right: 0px;}");
        sb.append(".contentTable td {border-bottom: 2px solid #373c35;text-align: center;border-right:1px solid #373c35; padding: 3px;}");
        sb.append(".contentTable td:last-child {border-right: 0px;}");
        sb.append(".contentTable tr:nth-child(even) {background-color: #e6f2d2;}");
        sb.append(".contentTable tr:nth-child(odd) {background-color: #eff7e3;}");
        sb.append(".jobbra {text-align: right !important;}");
        sb.append(".balra {text-align: left !important;}");

        sb.append("</style>");
        // Declaring UTF-8 lets accented header texts such as Jogcím and Bevétel display correctly.
        sb.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");

        sb.append("</head><body>");
        sb.append("<table class=\"contentTable\">");
        sb.append("<thead>");
        sb.append("<tr>");

        for (String newheader : header) {
            sb.append("<th class=\"aluhuz\">");
            sb.append(newheader);
            sb.append("</th>");
        }
        sb.append("</tr></thead>");

        sb.append("<tbody>");

        // Each inner list becomes one table row, with one cell per string; an empty result leaves
        // an empty tbody under the header.
        List<List<String>> list = EtaDatabaseHelper.getInstance(context).loadStockMovements(key);

        for (List<String> line : list) {
            sb.append("<tr>");
            for (String value : line) {
                sb.append("<td>");
                // A null value is appended as the text null, which is how StringBuilder handles a
                // null String.
                sb.append(value);
                sb.append("</td>");
            }

            sb.append("</tr>");
        }

        sb.append("</tbody></table></body></html>");

        return sb.toString();
    }

}
