/*
 * Returns a random version 4 UUID string, used for event ids.
 */
package com.mitetec.nextevent.util;

import java.util.UUID;

public class UUIDGenerator {

    public static String generateNumber() {
        return UUID.randomUUID().toString();
    }

}
