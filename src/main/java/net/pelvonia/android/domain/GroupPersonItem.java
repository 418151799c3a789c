/*
 * Holds one group member: an int userId, a separate String mapUserId, a local avatar file name and
 * a display name, all behind unchecked accessors. Serializable lets member lists pass through
 * Intents or Bundles.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

// 群组人员item
public class GroupPersonItem implements Serializable {
    private int userId; // 群员id
    private String localHeadFile; // 头像本地存储文件名
    private String name; // 群员姓名
    private String mapUserId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getMapUserId() {
        return mapUserId;
    }

    public void setMapUserId(String mapUserId) {
        this.mapUserId = mapUserId;
    }

    /**
     * Spelled getLocaHeadFile and paired with setLocalHeadFile.
     */
    public String getLocaHeadFile() {
        return localHeadFile;
    }

    public void setLocalHeadFile(String localHeadFile) {
        this.localHeadFile = localHeadFile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
