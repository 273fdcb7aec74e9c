/*
 * Contract for sending one Event with the given producer Properties.
 */
package com.mitetec.nextevent.service.core;

import com.mitetec.nextevent.event.Event;

import java.util.Properties;

public interface ProducerService
{
    void pushEvent(Properties prop,Event event) throws Exception;
}
