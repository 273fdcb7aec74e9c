/*
 * Checks the two steps of StartWorkflow: settling NFS_AWS rows whose run WorkflowLog marks success
 * or error, then starting a run for each asset found both in ASSET and in S3. Each test starts
 * from empty tables, and run ids and asset names are random so WorkflowLog items from earlier runs
 * don't match.
 */
package com.mitetec.nextsyncworkflow.main;

import static com.mitetec.Fixtures.*;
import static org.junit.Assert.*;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

public class StartWorkflowTest {

    static final String runIdOf = "SELECT RUN_ID FROM NFS_AWS where ASSET_UUID=?";

    @Before
    public void setUp() throws Exception {
        clearTables();
    }

    @Test
    public void step1SettlesRunsThatTheLogMarksSuccessOrError() throws Exception {
        // Four rows cover the log cases: status success with an endTime, status error, an item
        // with no status, and a run id with no item at all.
        String success = UUID.randomUUID().toString(), error = UUID.randomUUID().toString(), running = UUID.randomUUID().toString();
        insertAsset("done", "done.mp4", success, false);
        insertAsset("failed", "failed.mp4", error, false);
        insertAsset("running", "running.mp4", running, false);
        insertAsset("unlogged", "unlogged.mp4", "no-log-" + running, false);
        workflowLog.putItem(new Item().withPrimaryKey("runId", success).withString("status", "success")
                .withString("endTime", "2026-01-02 03:04:05"));
        workflowLog.putItem(new Item().withPrimaryKey("runId", error).withString("status", "error"));
        workflowLog.putItem(new Item().withPrimaryKey("runId", running));

        StartWorkflow.main(new String[0]);

        String columns = "SELECT IS_PROCESSED, LAST_PROCESSED_ON, RUN_ID, IS_ERROR FROM NFS_AWS where ASSET_UUID=?";
        String logColumns = "SELECT IS_PROCESSED, RUN_ID FROM NFS_AWS_LOG where ASSET_UUID=?";
        // A success run is marked processed at the log's endTime, keeps its run id and gets an
        // NFS_AWS_LOG row marked processed.
        assertEquals(Arrays.asList(true, Timestamp.valueOf("2026-01-02 03:04:05"), success, false), sql(columns, "done"));
        assertEquals(Arrays.asList(true, success), sql(logColumns, "done"));
        // An error run loses its run id and is flagged IS_ERROR, while its NFS_AWS_LOG row keeps
        // the run id and stays unprocessed.
        assertEquals(Arrays.asList(false, null, null, true), sql(columns, "failed"));
        assertEquals(Arrays.asList(false, error), sql(logColumns, "failed"));
        assertEquals(Arrays.asList(false, null, running, false), sql(columns, "running"));
        assertEquals(Arrays.asList(false, null, "no-log-" + running, false), sql(columns, "unlogged"));
        // null means neither asset has any NFS_AWS_LOG row.
        assertNull(sql("SELECT * FROM NFS_AWS_LOG where ASSET_UUID in (?, ?)", "running", "unlogged"));
    }

    @Test
    public void step2StartsAWorkflowForAssetsInTheAssetTableAndInS3() throws Exception {
        // Only this asset is in both ASSET and S3: unknown is in S3 only and missing is in ASSET
        // only, so neither should get a run id.
        String name = "new-" + UUID.randomUUID();
        insertAsset(name, name + ".mp4", null, false);
        insertAsset("unknown", "unknown.mp4", null, false);
        insertAsset("missing", "missing.mp4", null, false);
        sql("INSERT INTO NextResources.ASSET (UUID) VALUES (?), (?)", name, "missing");
        // The key is the row's FILE_PATH below /mnt/prod-drm-input/, here tenant7/<name>.mp4.
        putInputFile("tenant7/" + name + ".mp4");
        putInputFile("tenant7/unknown.mp4");

        StartWorkflow.main(new String[0]);

        String runId = (String) sql(runIdOf, name).get(0);
        Item log = workflowLog.getItem("runId", runId);
        assertEquals("pending", log.getString("status"));
        JsonNode input = new ObjectMapper().readTree(log.getString("input"));
        assertEquals(name + ".mp4", input.get("inputFile").asText());
        assertEquals(name, input.get("resourceId").asText());
        assertEquals(7, input.get("tenantId").asLong());
        // A queue named after the run id with every non-alphanumeric character removed must exist;
        // a UUID run id just loses its hyphens.
        assertNotNull(sqs.getQueueUrl(runId.replaceAll("[^a-zA-Z0-9]", "")).getQueueUrl());
        assertEquals(Arrays.asList((Object) null), sql(runIdOf, "unknown"));
        assertEquals(Arrays.asList((Object) null), sql(runIdOf, "missing"));
    }

    @Test
    public void step2GivesEachAssetARunOfItsOwn() throws Exception {
        String first = UUID.randomUUID().toString(), copy = UUID.randomUUID().toString(), plain = UUID.randomUUID().toString();
        insertAsset(first, "clip.mp4", null, false);
        insertAsset(copy, "clip.mp4", null, false);
        insertAsset(plain, "plain", null, false);
        // Moves the copy to a subfolder, so both rows share the file name clip.mp4 but have
        // different S3 keys.
        sql("UPDATE NFS_AWS SET FILE_PATH=? where ASSET_UUID=?", "/mnt/prod-drm-input/tenant7/copy/clip.mp4", copy);
        sql("INSERT INTO NextResources.ASSET (UUID) VALUES (?), (?), (?)", first, copy, plain);
        for (String key : new String[] {"tenant7/clip.mp4", "tenant7/copy/clip.mp4", "tenant7/plain"})
            putInputFile(key);

        StartWorkflow.main(new String[0]);

        Set<Object> runIds = new HashSet<>();
        for (String asset : new String[] {first, copy, plain})
            runIds.add(sql(runIdOf, asset).get(0));
        // Three distinct non-null ids mean no two assets share a run, including the one whose name
        // has no extension.
        assertEquals(3, runIds.size());
        assertFalse(runIds.contains(null));
    }
}
