/*
 * Builds an Event preset for objects, with the same defaults AssociationEvent uses, so that only
 * its single tag "object" differs; callers then set payload, type and target.
 */
package com.mitetec.nextevent.event;

import com.mitetec.nextevent.util.DU;
import com.mitetec.nextevent.util.UUIDGenerator;

import java.util.Arrays;

public class ObjectEvent extends Event {

    public ObjectEvent() {
        setId(UUIDGenerator.generateNumber());
        setCreatedOn(DU.now());
        setVersion("1.0");
        setTags(Arrays.asList("object"));
        setEventExpirationTime(0L);
        setEncoding("UTF-8");
        setPriority(false);
        setPersistent(false);
    }

}
