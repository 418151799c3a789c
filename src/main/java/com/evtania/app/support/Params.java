/*
 * Every instance field has a getter and setter and starts as null, so callers fill in only what a
 * request needs. The object travels whole through SerializableParcelable's Java serialization, so
 * each field type must stay Serializable, as strings and enums are.
 */
package com.evtania.app.support;

import com.evtania.app.support.appcompat.SerializableParcelable;

/**
 * Describes one document session: where the document comes from, where it goes and how it is
 * shown.
 */
public class Params extends SerializableParcelable {

    /**
     * DocumentsCompatAgent.open reads the remote address for REMOTE and the local address
     * otherwise.
     */
    public enum SourceType {
        LOCAL, REMOTE
    }

    public enum DataType {
        FILE, ENCRYPTED_FILE, ENCRYPTED_STREAM
    }

    /**
     * COMPATIBLE selects the old binary formats (.doc, .xls, .ppt) and LATEST the x-formats.
     */
    public enum OfficeVersion {
        COMPATIBLE, LATEST
    }

    /**
     * Each suffix includes its leading dot; for example, WORD_X.getSuffix() returns ".docx".
     */
    public enum RawFileType {
        WORD(".doc"), WORD_X(".docx"), EXCEL(".xls"), EXCEL_X(".xlsx"), POWER_POINT(".ppt"), POWER_POINT_X(".pptx"),
        PDF(".pdf"), JPEG(".jpg"), PNG(".png");

        private final String suffix;

        RawFileType(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }
    }

    /**
     * Each image type maps onto the RawFileType of the same name, so PNG.getType() returns ".png",
     * dot included.
     */
    public enum ImageFileType {
        JPEG(RawFileType.JPEG), PNG(RawFileType.PNG);

        private final RawFileType rawFileType;

        ImageFileType(RawFileType rawFileType) {
            this.rawFileType = rawFileType;
        }

        public String getType() {
            return rawFileType.getSuffix();
        }

        public RawFileType toRawFileType() {
            return rawFileType;
        }
    }

    /**
     * Because it is static, it is shared by all instances, and Java serialization does not write
     * it when a Params is parcelled.
     */
    private static String[] confidentialFileWarnings;

    private SourceType sourceType;
    private RawFileType rawFileType;
    private String documentLocalAddress;
    private String documentRemoteAddress;
    private String documentUploadAddress;
    private String documentTitle;
    private String sessionUser;
    private String viewMode;

    /**
     * Leaves sourceType null; DocumentsCompatAgent.open then treats the document as local, since
     * it only tests for REMOTE.
     */
    public Params() {
    }

    public Params(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Warnings shown when a confidential document opens; they hold for every session.
     */
    public static void setConfidentialFileWarnings(String[] warnings) {
        // The array is stored as given, not copied, so later changes to its elements show through.
        confidentialFileWarnings = warnings;
    }

    public static String[] getConfidentialFileWarnings() {
        return confidentialFileWarnings;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public RawFileType getRawFileType() {
        return rawFileType;
    }

    public void setRawFileType(RawFileType rawFileType) {
        this.rawFileType = rawFileType;
    }

    public String getDocumentLocalAddress() {
        return documentLocalAddress;
    }

    public void setDocumentLocalAddress(String documentLocalAddress) {
        this.documentLocalAddress = documentLocalAddress;
    }

    public String getDocumentRemoteAddress() {
        return documentRemoteAddress;
    }

    public void setDocumentRemoteAddress(String documentRemoteAddress) {
        this.documentRemoteAddress = documentRemoteAddress;
    }

    public String getDocumentUploadAddress() {
        return documentUploadAddress;
    }

    public void setDocumentUploadAddress(String documentUploadAddress) {
        this.documentUploadAddress = documentUploadAddress;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }

    public String getSessionUser() {
        return sessionUser;
    }

    public void setSessionUser(String sessionUser) {
        this.sessionUser = sessionUser;
    }

    public String getViewMode() {
        return viewMode;
    }

    public void setViewMode(String viewMode) {
        this.viewMode = viewMode;
    }
}
