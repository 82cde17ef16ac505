/*
 * Shows the stock table of one keszlethely as HTML in a WebView, built by ReportHtml for the
 * keszlethelyId extra, which falls back to 0 when absent.
 */
package hu.melrevel.eta.raktarkonyv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import hu.melrevel.eta.R;
import hu.melrevel.eta.util.ReportHtml;

public class OldRaktarkonyvActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_old_raktarkonyv);

        WebView webview = (WebView) findViewById(R.id.raktarkonyvWebview);
        webview.loadData(ReportHtml.buildTableHtml(this, getIntent().getLongExtra("keszlethelyId", 0)), "text/html; charset=UTF-8", null);
    }
}
