/*
 * Checks that StartPending sends the logged association event again for a pending video run, but
 * not for a run logged as success, a PDF asset or a log item with no status.
 */
package com.mitetec.nextsyncworkflow.main;

import static com.mitetec.Fixtures.*;
import static org.junit.Assert.*;

import com.amazonaws.services.dynamodbv2.document.Item;

import java.util.UUID;

import org.junit.Test;

public class StartPendingTest {

    @Test
    public void sendsTheAssociationEventOfPendingVideoRunsAgain() throws Exception {
        clearTables();
        // Each asset uses its random UUID as both asset id and run id, so the UUID keys its
        // WorkflowLog item and appears in that run's payload.
        String pending = UUID.randomUUID().toString(), success = UUID.randomUUID().toString(), document = UUID.randomUUID().toString();
        insertAsset(pending, "pending.webm", pending, false);
        insertAsset(success, "success.mp4", success, false);
        insertAsset(document, "document.pdf", document, false);
        for (String runId : new String[] {pending, success, document})
            workflowLog.putItem(new Item().withPrimaryKey("runId", runId).withString("status", runId.equals(success) ? "success" : "pending")
                    .withString("associationEvent", "{\"payload\":" + payload(runId) + "}"));
        String unlogged = UUID.randomUUID().toString(), statusless = UUID.randomUUID().toString(), started = UUID.randomUUID().toString();
        // These three lack, in order, a WorkflowLog item, a status, and an associationEvent.
        for (String runId : new String[] {unlogged, statusless, started})
            insertAsset(runId, "video.mp4", runId, false);
        workflowLog.putItem(new Item().withPrimaryKey("runId", statusless).withString("associationEvent", "{\"payload\":" + payload(statusless) + "}"));
        workflowLog.putItem(new Item().withPrimaryKey("runId", started).withString("status", "pending"));

        StartPending.main(new String[0]);

        // The topic is read from its beginning, so events from earlier runs are there too; the
        // random UUIDs keep the checks to this run's events.
        String sent = String.join("\n", records(prop.getProperty("Video.Queue")));
        assertTrue(sent.contains("\"tags\":[\"association\"]"));
        assertTrue(sent.contains("\"payload\":" + payload(pending)));
        assertFalse(sent.contains(success));
        assertFalse(sent.contains(document));
        assertFalse(sent.contains(statusless));
    }

    /**
     * inputFile is always a.webm, whatever file the asset has; tenant 7 matches insertAsset.
     */
    static String payload(String resourceId) {
        return "{\"tenantId\":7,\"resourceId\":\"" + resourceId + "\",\"inputFile\":\"a.webm\"}";
    }
}
