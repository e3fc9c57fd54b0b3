package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (the engine is a host program and is not rebuilt). It
 * holds the activity Unity runs in and prints and records each message native code sends to a
 * GameObject, so that a run or a test can read them.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    private static final List<String[]> MESSAGES = new ArrayList<>();

    /** Messages sent so far, each {gameObject, method, argument}. */
    public static synchronized List<String[]> messages() {
        return new ArrayList<>(MESSAGES);
    }

    public static synchronized void UnitySendMessage(String gameObject, String method, String argument) {
        MESSAGES.add(new String[] {gameObject, method, argument});
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + argument);
    }
}
