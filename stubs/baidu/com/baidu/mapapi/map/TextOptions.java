// Stand-in for the Baidu map SDK text overlay: keeps the text, its position and colours.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class TextOptions extends OverlayOptions {
    public int bgColor, fontSize, fontColor;
    public String text;
    public LatLng position;

    public TextOptions bgColor(int color) { this.bgColor = color; return this; }
    public TextOptions fontSize(int size) { this.fontSize = size; return this; }
    public TextOptions fontColor(int color) { this.fontColor = color; return this; }
    public TextOptions text(String text) { this.text = text; return this; }
    public TextOptions position(LatLng position) { this.position = position; return this; }
}
