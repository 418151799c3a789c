/*
 * Carries one task's result code and the records it parsed.
 */
package net.pelvonia.android.work.record;

import java.util.ArrayList;

/**
 * 异步返回实体集
 */
public class RecordResultSet {
    int resultCode = -1;//默认为-1
    ArrayList<RecordModel> recordList;
}
