package com.cyvidor.android;

public final class Manifest
{
    public static final class permission
    {
        /**
         * Constant folds to "com.cyvidor.android.permission.C2D_MESSAGE" at compile time.
         */
        public final static String C2D_MESSAGE = "com.cyvidor.android" + ".permission.C2D_MESSAGE";
    }
}
