package com.evtania.app.office.wps.params;

/**
 * The same parameters, for a workbook.
 */
public class WPSExcelParameters extends WPSWordParameters {
}
