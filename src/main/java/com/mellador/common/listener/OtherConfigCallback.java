/*
 * Hands a parsed OtherConfig with its privacy and real-name switches onward.
 */
package com.mellador.common.listener;

import com.mellador.common.bean.OtherConfig;

public interface OtherConfigCallback {
    void onConfigReceived(OtherConfig config);
}
