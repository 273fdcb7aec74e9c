/*
 * Consumer service type, which declares no methods at all.
 */
package com.mitetec.nextevent.service.core;

public interface ConsumerService {
}
