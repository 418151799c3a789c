/*
 * Holds the workid and wkf strings that HttpTask reads from a tables reply.
 */
package net.pelvonia.android.work.destitutefamilies;

public class TableInfo {
	String workId;
	String wkf;
}
