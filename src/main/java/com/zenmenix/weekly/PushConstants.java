package com.zenmenix.weekly;

/**
 * Permission names declared by the app.
 */
public final class PushConstants {

    public static final class JPushPermission {
        /**
         * JPush message permission name, prefixed with the app package.
         */
        public static final String MESSAGE_PERMISSION = "com.zenmenix.weekly.permission.JPUSH_MESSAGE";
    }
}
