package com.mitetec.nextsyncworkflow.util;

import java.sql.Timestamp;

public class DU {

    /**
     * The current time, as written to the workflow log.
     */
    public static Timestamp now() {
        // Wall-clock milliseconds, so two calls may give the same value.
        return new Timestamp(System.currentTimeMillis());
    }

}
