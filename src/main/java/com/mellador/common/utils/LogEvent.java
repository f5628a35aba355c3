/*
 * Event ids that AppUtils.logEvent sends to analytics by constant name.
 */
package com.mellador.common.utils;

public enum LogEvent {
    PRIVACY_ACCEPT, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_RESUMED
}
