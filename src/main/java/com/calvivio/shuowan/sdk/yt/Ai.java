package com.calvivio.shuowan.sdk.yt;

/**
 * The SDK's sign-in state: the signed-in user and whether the user is signed in.
 */
public final class Ai {
    /**
     * Static and unsynchronized, shared by every thread that reads them.
     */
    public static User u;
    public static boolean l;
}
