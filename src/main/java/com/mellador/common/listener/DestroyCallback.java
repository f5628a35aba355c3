/*
 * Hook that BaseApplication runs once when the game is destroyed.
 */
package com.mellador.common.listener;

public interface DestroyCallback {
    void onDestroy();
}
