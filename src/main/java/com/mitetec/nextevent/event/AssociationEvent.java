/*
 * Builds an Event preset for associations, with a random UUID string id, the single tag
 * "association", version 1.0, UTF-8 encoding, expiration time 0, and neither priority nor
 * persistence; callers then set payload, type and target.
 */
package com.mitetec.nextevent.event;

import com.mitetec.nextevent.util.DU;
import com.mitetec.nextevent.util.UUIDGenerator;

import java.util.Arrays;

public class AssociationEvent extends Event {

    public AssociationEvent() {
        setId(UUIDGenerator.generateNumber());
        setCreatedOn(DU.now());
        setVersion("1.0");
        setTags(Arrays.asList("association"));
        setEventExpirationTime(0L);
        setEncoding("UTF-8");
        setPriority(false);
        setPersistent(false);
    }

}
