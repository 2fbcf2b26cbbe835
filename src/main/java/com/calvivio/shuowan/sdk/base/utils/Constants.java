package com.calvivio.shuowan.sdk.base.utils;

/**
 * debug is not final, so it is read at run time rather than fixed when compiled.
 */
public final class Constants {
    /** True selects the debug endpoints, false the production ones. */
    public static boolean debug = false;
}
