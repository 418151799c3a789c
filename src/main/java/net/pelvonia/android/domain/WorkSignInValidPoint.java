/*
 * Serializable point tied to a unit id, with latitude and longitude as boxed Floats that may be
 * null.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

/**
 * 记录该用户下的合法的定位之外，该用户的记录点
 */
public class WorkSignInValidPoint implements Serializable {
    public String id;
    public String unitId;
    public Float lat;
    public Float lng;
}
