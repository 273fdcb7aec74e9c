/*
 * Sets up and reads back test state through the configured services: JDBC statements on the
 * Sync.DB.URL database, the WorkflowLog table and SQS through clients built from the loaded
 * properties, one-byte files in the local S3 folder, and every value on a Kafka topic. All of it
 * is static and built once per class load, so every test shares the same settings and clients.
 */
package com.mitetec;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.mitetec.nextsyncworkflow.util.ConfigHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;

/**
 * Rows, WorkflowLog items, S3 files, queues and Kafka records for the tests, through the
 * services that services.sh starts and the shipped settings.
 */
public class Fixtures {

    /**
     * Loaded once when the class is first used; an exception here fails class initialization, so
     * every test touching Fixtures then errors.
     */
    public static final Properties prop = new ConfigHelper().loadProperty();
    public static final Properties kafkaProp = new ConfigHelper().loadKafkaProperty("");
    static final BasicAWSCredentials credentials =
            new BasicAWSCredentials(prop.getProperty("AWS.Access.ID"), prop.getProperty("AWS.Secret.Key"));
    static final Region region = Region.getRegion(Regions.fromName(prop.getProperty("AWS.Region")));

    /**
     * clearTables never removes items put here, so run ids must differ between test runs to keep
     * their items apart.
     */
    public static final Table workflowLog =
            new Table((AmazonDynamoDBClient) new AmazonDynamoDBClient(credentials).withRegion(region), "WorkflowLog");
    public static final AmazonSQSClient sqs = (AmazonSQSClient) new AmazonSQSClient(credentials).withRegion(region);

    /** Empties the tables that the programs read whole. */
    public static void clearTables() throws Exception {
        sql("DELETE FROM NFS_AWS");
        sql("DELETE FROM NFS_AWS_LOG");
        sql("DELETE FROM NextResources.ASSET");
    }

    /** A synced asset under /mnt/prod-drm-input/, as the sync leaves it. */
    public static void insertAsset(String assetId, String fileName, String runId, boolean processed) throws Exception {
        // FILE_TYPE is the text after the last dot: clip.mp4 gives mp4, and a name with no dot
        // such as plain gives lastIndexOf -1, so the whole name. Tenant is always 7, and
        // RESOURCE_UUID is res- plus the asset id.
        sql("INSERT INTO NFS_AWS (RESOURCE_UUID,ASSET_UUID,CREATED_ON,TENANT_ID,FILE_NAME,FILE_PATH,FILE_TYPE,IS_SYNC,IS_PROCESSED,RUN_ID)"
                + " VALUES (?,?,NOW(),7,?,?,?,true,?,?)", "res-" + assetId, assetId, fileName,
                "/mnt/prod-drm-input/tenant7/" + fileName, fileName.substring(fileName.lastIndexOf('.') + 1), processed, runId);
    }

    /** Runs the statement, and answers the columns of the first row that a query finds, or null. */
    public static List<Object> sql(String sql, Object... values) throws Exception {
        try (Connection connect = DriverManager.getConnection(prop.getProperty("Sync.DB.URL"));
             PreparedStatement statement = connect.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                statement.setObject(i + 1, values[i]);
            // execute answers true only for a result set, so INSERT, UPDATE and DELETE return
            // null. A query with no rows also gives null, while a row whose one column is NULL
            // gives a list holding null; tests use this to tell a missing row from a cleared
            // column.
            ResultSet resultSet = statement.execute() ? statement.getResultSet() : null;
            if (resultSet == null || !resultSet.next())
                return null;
            List<Object> columns = new ArrayList<>();
            for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++)
                columns.add(resultSet.getObject(i));
            return columns;
        }
    }

    /** Puts a file in the S3 input bucket of the AWS stand-in. */
    public static void putInputFile(String key) throws Exception {
        Path file = Paths.get(".services/s3", prop.getProperty("S3.Input"), key);
        Files.createDirectories(file.getParent());
        // One byte is enough for a regular, non-empty file; createDirectories above makes nested
        // keys such as tenant7/copy/clip.mp4 work.
        Files.write(file, new byte[] {1});
    }

    /** Every record value on the topic, from its beginning to its end. */
    public static List<String> records(String topic) {
        Properties consumerProp = new Properties();
        consumerProp.put("bootstrap.servers", kafkaProp.getProperty("bootstrap.servers"));
        consumerProp.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        consumerProp.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        List<String> values = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(consumerProp)) {
            List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
                    .map(info -> new TopicPartition(topic, info.partition())).collect(Collectors.toList());
            // assign rather than subscribe, so the consumer needs no group id and reads every
            // partition itself.
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            // End offsets are taken once, so the loop stops after the records present now and does
            // not wait for later ones; an empty topic skips the loop.
            Map<TopicPartition, Long> end = consumer.endOffsets(partitions);
            while (partitions.stream().anyMatch(partition -> consumer.position(partition) < end.get(partition)))
                consumer.poll(Duration.ofSeconds(1)).forEach(record -> values.add(record.value()));
        }
        return values;
    }
}
