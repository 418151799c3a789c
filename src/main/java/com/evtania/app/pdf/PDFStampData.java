package com.evtania.app.pdf;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * What one stamp (annotation) on a PDF page carries. The user-defined queries and labels are
 * "key=value&..." texts with URL-encoded values, as CustomFields writes them.
 */
public class PDFStampData extends SerializableParcelable {
    private final String userName;
    private final long time;
    private String password;
    private final int extrasType;
    private final byte[] extras;
    private final PDFStampCorrectionInfo[] corrections;
    private final String userDefinedQueries;
    private final String userDefinedLabels;

    public PDFStampData(String userName, long time, String password, int extrasType, byte[] extras,
                        PDFStampCorrectionInfo[] corrections, String userDefinedQueries, String userDefinedLabels) {
        this.userName = userName;
        this.time = time;
        this.password = password;
        this.extrasType = extrasType;
        this.extras = extras;
        this.corrections = corrections;
        this.userDefinedQueries = userDefinedQueries;
        this.userDefinedLabels = userDefinedLabels;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Milliseconds since the epoch, or -1 when unknown.
     */
    public long getTime() {
        return time;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * 1 or 2 for handwriting data, anything else for image data.
     */
    public int getExtrasType() {
        return extrasType;
    }

    public byte[] getExtras() {
        return extras;
    }

    public PDFStampCorrectionInfo[] getCorrections() {
        return corrections;
    }

    public String getUserDefinedQueries() {
        return userDefinedQueries;
    }

    public String getUserDefinedLabels() {
        return userDefinedLabels;
    }
}
