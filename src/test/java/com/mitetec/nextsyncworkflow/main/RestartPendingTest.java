/*
 * Checks that RestartPending clears RUN_ID on unprocessed NFS_AWS rows and leaves processed ones
 * unchanged.
 */
package com.mitetec.nextsyncworkflow.main;

import static com.mitetec.Fixtures.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class RestartPendingTest {

    @Test
    public void clearsTheRunIdOfUnprocessedRowsOnly() throws Exception {
        clearTables();
        insertAsset("stuck", "stuck.mp4", "run-stuck", false);
        insertAsset("done", "done.mp4", "run-done", true);

        RestartPending.main(new String[0]);

        // The cast makes asList build a one-element list holding null: the row must still exist,
        // with RUN_ID null.
        assertEquals(Arrays.asList((Object) null), sql("SELECT RUN_ID FROM NFS_AWS where ASSET_UUID=?", "stuck"));
        assertEquals(Arrays.asList("run-done"), sql("SELECT RUN_ID FROM NFS_AWS where ASSET_UUID=?", "done"));
    }
}
