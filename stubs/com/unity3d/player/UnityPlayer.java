// Stand-in for the Unity engine's player (an engine, not rebuilt): prints each message a plugin
// sends to the game and keeps it for the example and the tests to read.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Every message sent, as {game object, method, argument}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + " " + message);
        messages.add(new String[]{gameObject, methodName, message});
    }
}
