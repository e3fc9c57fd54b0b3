package com.a_i_ad;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AIAD ad SDK (a third-party ad service, not served by any registry): it sends
 * nothing, and records each call as "name(arguments)" so that a run or a test can read them.
 */
public final class AIADSDK {
    private static final List<String> CALLS = new ArrayList<>();

    private AIADSDK() {
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(CALLS);
    }

    private static synchronized void record(String call) {
        CALLS.add(call);
        System.out.println("AIADSDK " + call);
    }

    public static void init(Context context) {
        record("init(" + context.getPackageName() + ")");
    }

    public static void boot(List<Long> eventIds) {
        record("boot(" + eventIds + ")");
    }

    public static void signUp(long eventId, String memberId) {
        record("signUp(" + eventId + ", " + memberId + ")");
    }

    public static void spend(long eventId, String memberId, double price) {
        record("spend(" + eventId + ", " + memberId + ", " + price + ")");
    }

    public static void login(long eventId, String memberId) {
        record("login(" + eventId + ", " + memberId + ")");
    }

    public static void promote(long eventId, String memberId) {
        record("promote(" + eventId + ", " + memberId + ")");
    }
}
