/*
 * Stand-in for the zxing Android scanner (com.google.zxing.client.android.CaptureActivity), a
 * camera screen that is not a served library. It scans nothing: the scanned text comes from the
 * system property "oa.scan.text". The screen shows that text and returns it as RESULT_OK with the
 * extra "SCAN_RESULT"; with no text set it returns RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = System.getProperty("oa.scan.text", "");
        TextView view = new TextView(this);
        view.setText(text.isEmpty() ? "未扫描到二维码" : text);
        setContentView(view);
        if (text.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        }
    }
}
