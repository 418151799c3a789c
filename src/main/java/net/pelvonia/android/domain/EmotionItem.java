/*
 * Wraps one emoticon's relative file path in a Serializable bean with a plain getter and setter.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

// 表情item
public class EmotionItem implements Serializable {
    private String relativeFileName; // 表情文件的相对路径

    public String getRelativeFileName() {
        return relativeFileName;
    }

    public void setRelativeFileName(String relativeFileName) {
        this.relativeFileName = relativeFileName;
    }
}
