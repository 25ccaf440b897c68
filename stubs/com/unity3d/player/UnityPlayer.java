// Stand-in for Unity's player, which loads the plug-in in the game: the engine is not rebuilt here.
// It prints each message the game would receive as one line.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Prints; no game object receives it.
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
