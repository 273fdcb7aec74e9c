/*
 * Names event targets; ProducerServiceImpl sends only events whose target is kafka.
 */
package com.mitetec.nextevent.enums;

public enum TargetType
{
    kafka
}
