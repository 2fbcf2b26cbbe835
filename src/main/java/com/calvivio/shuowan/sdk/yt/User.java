package com.calvivio.shuowan.sdk.yt;

/**
 * A signed-in user; u is the user name.
 */
public final class User {
    public String u;

    /**
     * No check is made, so a null name is kept as is.
     */
    public User(String userName) {
        u = userName;
    }
}
