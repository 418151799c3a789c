package com.evtania.app.office.wps.params;

/**
 * The same parameters, for a presentation.
 */
public class WPSPresentationParameters extends WPSWordParameters {
}
