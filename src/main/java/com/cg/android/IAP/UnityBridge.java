/*
 * Sends a callback, as a method name and a string message, to the game object GooglePlayIAP
 * through UnityPlayer.
 */
package com.cg.android.IAP;

import com.unity3d.player.UnityPlayer;

class UnityBridge {
    private static final String GAME_OBJECT = "GooglePlayIAP";

    static void send(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }
}
