/*
 * Serializable link from an event id to one audio file name and URL.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class WorkPlanDetailsLogAudioItem implements Serializable {
    public int eventId;
    public String fileName;
    public String audioUrl;
}
