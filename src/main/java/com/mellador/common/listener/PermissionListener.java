/*
 * The outcomes RequestActivity reports, with onResumed following every onDenied.
 */
package com.mellador.common.listener;

public interface PermissionListener {
    void onGranted();

    void onDenied();

    void onResumed();
}
