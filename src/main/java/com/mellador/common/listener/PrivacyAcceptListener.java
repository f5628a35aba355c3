/*
 * Hook PrivacyActivity calls through CommonSdk.privacyListener when the player agrees.
 */
package com.mellador.common.listener;

public interface PrivacyAcceptListener {
    void onAccept();
}
