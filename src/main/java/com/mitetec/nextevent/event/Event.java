/*
 * Carries the properties shared by every event as a mutable bean: each field is package-private,
 * and each getter and setter reads or writes it directly, with no validation, defaults or copying.
 * Object and boxed fields stay null until set, while priority and persistent start false, so a
 * caller fills an event field by field before handing it on.
 */
package com.mitetec.nextevent.event;

import com.mitetec.nextevent.enums.TargetType;
import com.mitetec.nextevent.payload.PayloadObject;

import java.sql.Timestamp;
import java.util.List;

/**
 * Base of every event; pushEvent writes it as JSON, so each property has a getter.
 */
public class Event {

    String id;
    Timestamp createdOn;
    String version;
    /**
     * The setter keeps the caller's own list, so later changes to that list show in the event.
     */
    List<String> tags;
    /**
     * Boxed, so it can stay null when never set, unlike the primitive flags below, which default
     * to false.
     */
    Long eventExpirationTime;
    String encoding;
    boolean priority;
    boolean persistent;
    PayloadObject payload;
    /**
     * Set apart from payload; nothing here keeps it in step with the payload's class.
     */
    String payloadType;
    String eventType;
    TargetType targetType;
    /**
     * ProducerServiceImplTest expects a blank target, such as a single space, to send the event to
     * the topic named by eventType instead.
     */
    String target;
    String targetPartition;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Timestamp getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Timestamp createdOn) {
        this.createdOn = createdOn;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public Long getEventExpirationTime() {
        return eventExpirationTime;
    }

    public void setEventExpirationTime(Long eventExpirationTime) {
        this.eventExpirationTime = eventExpirationTime;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean isPriority() {
        return priority;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public PayloadObject getPayload() {
        return payload;
    }

    public void setPayload(PayloadObject payload) {
        this.payload = payload;
    }

    public String getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(String payloadType) {
        this.payloadType = payloadType;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTargetPartition() {
        return targetPartition;
    }

    public void setTargetPartition(String targetPartition) {
        this.targetPartition = targetPartition;
    }
}
