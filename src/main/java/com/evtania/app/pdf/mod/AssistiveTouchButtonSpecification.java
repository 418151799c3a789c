package com.evtania.app.pdf.mod;

import java.io.Serializable;

/**
 * Size in pixels and icon resource of the editor's floating action button.
 */
public class AssistiveTouchButtonSpecification implements Serializable {
    private final int width;
    private final int height;
    private final int icon;

    public AssistiveTouchButtonSpecification(int width, int height, int icon) {
        this.width = width;
        this.height = height;
        this.icon = icon;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getIcon() {
        return icon;
    }
}
