/*
 * Checks that pushEvent sends an event as JSON to the Kafka topic named by its target, or to the
 * topic named by its eventType when the target is blank.
 */
package com.mitetec.nextevent.service.impl;

import static com.mitetec.Fixtures.*;
import static org.junit.Assert.*;

import com.mitetec.nextevent.enums.TargetType;
import com.mitetec.nextevent.event.ObjectEvent;

import org.junit.Test;

public class ProducerServiceImplTest {

    @Test
    public void pushesTheEventAsJsonToItsTargetOrElseItsEventType() throws Exception {
        ProducerServiceImpl.init(kafkaProp);
        ObjectEvent targeted = new ObjectEvent();
        targeted.setTargetType(TargetType.kafka);
        targeted.setEventType("object-events");
        targeted.setTarget("object-target");
        ObjectEvent untargeted = new ObjectEvent();
        untargeted.setTargetType(TargetType.kafka);
        untargeted.setEventType("object-events");
        // A single space counts as blank: the test expects this event on object-events, not on a
        // topic named by the space.
        untargeted.setTarget(" ");

        new ProducerServiceImpl().pushEvent(kafkaProp, targeted);
        new ProducerServiceImpl().pushEvent(kafkaProp, untargeted);

        assertTrue(records("object-target").stream().anyMatch(value -> value.contains("\"id\":\"" + targeted.getId() + "\"")));
        assertTrue(records("object-events").stream().anyMatch(value -> value.contains("\"id\":\"" + untargeted.getId() + "\"")));
        // Both events share eventType object-events, so this checks the targeted event is not also
        // written there.
        assertFalse(records("object-events").stream().anyMatch(value -> value.contains(targeted.getId())));
    }
}
