/*
 * Serializable link from an event id to one image file name and URL.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class WorkPlanDetailsLogImgItem implements Serializable {
    public int eventId;
    public String fileName;
    public String imgUrl;
}
