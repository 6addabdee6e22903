/*
 * Stand-in for the camera app's filter framework (not in this repository): the rotation of the
 * camera frame that the app hands to a filter.
 */
package com.miritix.camera.android.filter.utils;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    /** The rotation in degrees: 0, 90, 180 or 270. */
    public int asInt() {
        return ordinal() * 90;
    }
}
