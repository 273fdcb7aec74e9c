package com.mitetec.nextevent.util;

import java.sql.Timestamp;

public class DU {

    /**
     * The current time, as stamped on every new event.
     */
    public static Timestamp now() {
        // Millisecond precision: the nanoseconds past the last whole millisecond are always zero.
        return new Timestamp(System.currentTimeMillis());
    }

}
