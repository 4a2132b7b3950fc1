/*
 * Defines custom permission name strings under the app's package prefix, for code that checks or
 * requests these push permissions by name.
 */
package com.melmemex.xst_jz_2;

public final class Manifest {
    public static final class permission {
        public static final String PROCESS_PUSH_MSG = "com.melmemex.xst_jz_2.permission.PROCESS_PUSH_MSG";

        public static final String PUSH_PROVIDER = "com.melmemex.xst_jz_2.permission.PUSH_PROVIDER";

        public static final String PUSH_WRITE_PROVIDER = "com.melmemex.xst_jz_2.permission.PUSH_WRITE_PROVIDER";


        public static final String MIPUSH_RECEIVE = "com.melmemex.xst_jz_2.permission.MIPUSH_RECEIVE";
    }
}
