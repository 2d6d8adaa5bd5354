/*
 * Maps the moment entry kinds to numbers and deep-link paths, and toComponent scans all values for
 * the matching number.
 */
package com.taptap.sdk.moment.legacy.entity;

/**
 * What Moment.openTapMoment opens: the moment home (COMMON), a scene, or a page reached through
 * its deep-link path.
 */
public enum MomentComponent {
    COMMON(0, ""),
    SCENE(1, ""),
    USER_CENTER(2, "user_center"),
    MESSAGE_CENTER(3, "message_center"),
    MOMENT_DETAIL(4, "moment_detail"),
    MOMENT_EDITOR(5, "moment-editor"),
    VIDEO_EDITOR(6, "video-editor");

    public final int type;
    private final String path;

    MomentComponent(int type, String path) {
        this.type = type;
        this.path = path;
    }

    /**
     * The deep-link path of the page with this type; "" for an unknown type.
     */
    public static String toComponent(int type) {
        // COMMON and SCENE also carry an empty path, so toComponent(0) and toComponent(9) both
        // give "", while toComponent(3) gives "message_center".
        for (MomentComponent component : values()) {
            if (component.type == type) {
                return component.path;
            }
        }
        return "";
    }
}
