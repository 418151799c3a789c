/*
 * Shares one Url and Credential pair app-wide as writable public static strings.
 */
package net.pelvonia.android.domain;

public class IceServerParam {
    public static String Credential = "";
    public static String Url = "";
}
