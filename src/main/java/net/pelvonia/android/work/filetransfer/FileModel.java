/*
 * Mutable holder of file metadata fields, with no behavior of its own.
 */
package net.pelvonia.android.work.filetransfer;

public class FileModel {
    String id;
    String fileSizeStr;
    long fileSize;
    String fileType;
    /**
     * Only this field and downloadState are reachable from outside this package.
     */
    public String fileUrl;
    String fileName;
    String localFileUrl;
    public String downloadState;
}
