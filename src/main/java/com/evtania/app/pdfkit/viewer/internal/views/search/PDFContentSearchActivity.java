package com.evtania.app.pdfkit.viewer.internal.views.search;

import android.support.v7.app.AppCompatActivity;

/**
 * Full-text search of the PDF named by the "FilePath" extra. Searching needs the PDF engine,
 * which opens documents under a licence only; without one the screen stays empty.
 */
public class PDFContentSearchActivity extends AppCompatActivity {
}
