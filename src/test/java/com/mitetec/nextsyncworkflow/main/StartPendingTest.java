package com.mitetec.nextsyncworkflow.main;

import static com.mitetec.Fixtures.*;
import static org.junit.Assert.*;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;

public class StartPendingTest {

    @Test
    public void sendsTheAssociationEventOfPendingVideoRunsAgain() throws Exception {
        clearTables();
        String pending = UUID.randomUUID().toString(), success = UUID.randomUUID().toString(), document = UUID.randomUUID().toString();
        insertAsset(pending, "pending.webm", pending, false);
        insertAsset(success, "success.mp4", success, false);
        insertAsset(document, "document.pdf", document, false);
        for (String runId : new String[] {pending, success, document})
            workflowLog.putItem(new Item().withPrimaryKey("runId", runId).withString("status", runId.equals(success) ? "success" : "pending")
                    .withString("associationEvent", "{\"payload\":{\"tenantId\":7,\"resourceId\":\"" + runId + "\",\"inputFile\":\"a.webm\"}}"));

        StartPending.main(new String[0]);

        ObjectMapper mapper = new ObjectMapper();
        List<JsonNode> events = records(prop.getProperty("Video.Queue")).stream().map(value -> {
            try {
                return mapper.readTree(value);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList());
        List<String> resources = events.stream().map(event -> event.path("payload").path("resourceId").asText()).collect(Collectors.toList());
        assertTrue(resources.contains(pending));
        assertFalse(resources.contains(success));
        assertFalse(resources.contains(document));
        JsonNode event = events.get(resources.indexOf(pending));
        assertEquals("a.webm", event.path("payload").path("inputFile").asText());
        assertEquals(7, event.path("payload").path("tenantId").asLong());
        assertEquals("association", event.path("tags").get(0).asText());
    }
}
