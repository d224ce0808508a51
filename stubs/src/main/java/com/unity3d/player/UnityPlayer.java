package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity host: the real class is part of the Unity player that loads the plugin and
 * is not rebuilt here. UnitySendMessage records each call in {@link #SENT} (tests read and clear it)
 * and prints it.
 */
public class UnityPlayer {

    /** One entry per call: {object, method, message}. */
    public static final List<String[]> SENT = new ArrayList<String[]>();

    public static void UnitySendMessage(String object, String method, String message) {
        SENT.add(new String[] { object, method, message });
        System.out.println("UnitySendMessage(" + object + ", " + method + ", " + message + ")");
    }
}
