/*
 * Holds the tenant id, resource id and input file of an asset as a plain PayloadObject bean;
 * StartPendingTest expects it in JSON as tenantId, resourceId and inputFile, matched as exact text
 * in that key order.
 */
package com.mitetec.nextsyncworkflow.common;

import com.mitetec.nextevent.payload.PayloadObject;

/**
 * Payload of a video association event: the asset as its workflow input names it.
 */
public class VideoPayLoad implements PayloadObject {

    Long tenantId;
    String resourceId;
    String inputFile;

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getInputFile() {
        return inputFile;
    }

    public void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }
}
