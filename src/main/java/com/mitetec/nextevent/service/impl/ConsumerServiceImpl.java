/*
 * Implements ConsumerService, which declares nothing, so this class has no members.
 */
package com.mitetec.nextevent.service.impl;

import com.mitetec.nextevent.service.core.ConsumerService;

public class ConsumerServiceImpl implements ConsumerService {
}
