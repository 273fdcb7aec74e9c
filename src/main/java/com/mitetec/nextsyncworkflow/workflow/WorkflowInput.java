/*
 * Mutable carrier for one workflow run's input: tenant, input file, resource and parent run
 * identifiers, plus a count of completed activities, each exposed through a getter and setter.
 */
package com.mitetec.nextsyncworkflow.workflow;

public class WorkflowInput {

    /**
     * This field is boxed, so it stays null until set, unlike activityCompleted, which starts at
     * 0.
     */
    Long tenantId;
    String inputFile;
    String resourceId;
    int activityCompleted;
    String parentRunId;


    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getParentRunId() {
        return parentRunId;
    }

    public void setParentRunId(String parentRunId) {
        this.parentRunId = parentRunId;
    }

    public int getActivityCompleted() {
        return activityCompleted;
    }

    public void setActivityCompleted(int activityCompleted) {
        this.activityCompleted = activityCompleted;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }
    public String getInputFile() {
        return inputFile;
    }

    public void setInputFile(String inputFile) {
        this.inputFile = inputFile;
    }
}
