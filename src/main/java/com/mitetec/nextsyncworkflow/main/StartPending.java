/*
 * Re-sends the Kafka event for video runs still pending in the WorkflowLog DynamoDB table. For
 * each synced, unprocessed NFS_AWS row with a run id and an mp4, webm or ogg file type, it reads
 * the log item keyed by that run id. It takes the stored associationEvent JSON, rebuilds its
 * payload as a VideoPayLoad and pushes a new AssociationEvent through ProducerServiceImpl.
 * failureLog marks a run as errored in the same table and posts resourceId:error to the run's
 * status queue when that queue exists.
 */
package com.mitetec.nextsyncworkflow.main;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.spec.GetItemSpec;
import com.amazonaws.services.simpleworkflow.model.WorkflowType;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.GetQueueUrlResult;
import com.amazonaws.services.sqs.model.ListQueuesRequest;
import com.amazonaws.services.sqs.model.ListQueuesResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.util.json.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mitetec.nextevent.enums.TargetType;
import com.mitetec.nextevent.event.AssociationEvent;
import com.mitetec.nextevent.service.impl.ProducerServiceImpl;
import com.mitetec.nextsyncworkflow.common.VideoPayLoad;
import com.mitetec.nextsyncworkflow.util.ConfigHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class StartPending {
    static ClientConfiguration config = new ClientConfiguration().withSocketTimeout(100 * 1000);
    static ConfigHelper configHelper = new ConfigHelper();
    /**
     * Static fields initialize top to bottom, so prop must be loaded before the property-derived
     * constants below, or their getProperty calls would run on a null prop.
     */
    static Properties prop = configHelper.loadProperty();
    static Properties kafkaProp = configHelper.loadKafkaProperty("");
	public static final String DOMAIN = prop.getProperty("domain");
	
	public static final String TASKLIST = prop.getProperty("tasklist");
	public static final String WORKFLOW = prop.getProperty("workflow");
	public static final String WORKFLOW_VERSION = prop.getProperty("workflowVersion");
    public static WorkflowType wf_type = new WorkflowType().withName(WORKFLOW).withVersion(WORKFLOW_VERSION);
    static AWSCredentials awsCredentials  = new BasicAWSCredentials(prop.getProperty("AWS.Access.ID"), prop.getProperty("AWS.Secret.Key"));
    /**
     * Holds no state of its own beyond the static producer, so one instance serves every row.
     */
    static ProducerServiceImpl producerServiceImpl = new ProducerServiceImpl();
    public static void main(String[] args) throws Exception 
    {

	    Connection connect = null;
	    Statement statement = null;
	    ResultSet resultSet1 = null;
        // AWS.Region must be a name that Regions.fromName accepts, or it throws
        // IllegalArgumentException before any row is read.
        Region region = Region.getRegion(Regions.fromName(prop.getProperty("AWS.Region")));

	    Class.forName("com.mysql.jdbc.Driver");
        connect = DriverManager.getConnection(prop.getProperty("Sync.DB.URL"));
  	    statement = connect.createStatement();
        // Step 1: Asset is synced, processing done but activity tasks not completed
  	    resultSet1 = statement.executeQuery("SELECT * FROM NFS_AWS where IS_SYNC is true and IS_PROCESSED is false and RUN_ID is not null and( FILE_TYPE like '%mp4%' or FILE_TYPE like '%webm%' or FILE_TYPE like '%ogg%')");
 	    // LIKE with % wildcards matches any FILE_TYPE that contains mp4, webm or ogg, so video/mp4
 	    // qualifies as well as mp4.
 	    while(resultSet1.next()) {
	    	 String parentRunId = resultSet1.getString("RUN_ID");
	    	 // For getting get status from workflow log
	    	 AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(awsCredentials).withRegion(region);
	    	 Table table = new Table(dynamoDBClient, "WorkflowLog");
	    	 GetItemSpec spec = new GetItemSpec().withPrimaryKey("runId", parentRunId);
	    	 // getItem returns null when no log entry exists for this run id; the run is skipped.
	    	 Item item = table.getItem(spec);
	    	 if(item==null)
	    		 continue;
			 String input = item.getString("associationEvent");
		     String status = item.getString("status");
		    
	    	 // contains, not equals, so any status text that includes "pending" qualifies; a run
	    	 // with no status or no stored event yet is skipped.
	    	 if(status!=null && status.contains("pending") && input!=null) {
	    		 ObjectMapper mapper = new ObjectMapper();
	    		 // JSONObject parses the stored event only to cut out its payload object, which
	    		 // Jackson then maps onto VideoPayLoad; a stored event without a payload key makes
	    		 // getJSONObject throw and ends the run.
	    		 JSONObject json = new JSONObject(input);
				 JSONObject payload  = json.getJSONObject("payload");
		         VideoPayLoad videoPayLoad = mapper.readValue(payload.toString(), VideoPayLoad.class);
			    // For getting Event for kafka push
			     
			    ProducerServiceImpl.init(kafkaProp);
			    AssociationEvent associationEvent    =   new AssociationEvent();
				associationEvent.setPayload(videoPayLoad);
				// No target is set here, and pushEvent falls back to the event type as the Kafka
				// topic when the target is null or blank, so Video.Queue names the topic.
				associationEvent.setEventType(prop.getProperty("Video.Queue"));
				associationEvent.setTargetType(TargetType.kafka);
				associationEvent.setPayloadType(VideoPayLoad.class.getName());
		    	
		       // The event is printed, then sent again to Kafka.
		       System.out.println(mapper.writeValueAsString(associationEvent) );
		       // pushEvent flushes after each send, so each event has gone out before the next row
		       // is read.
		       producerServiceImpl.pushEvent(kafkaProp, associationEvent);
		    
	     }
	    
	   }  	
  	    connect.close();
   }
	

	

    
    /**
     * Marks a run as failed: the WorkflowLog item for runId gets status error and reason Video
     * Transcoding error, then resourceId:error is posted to the run's status queue if one is
     * listed.
     */
    static void failureLog(String runId,String resourceId, AWSCredentials awsCredentials,Region region) 
    {
		AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(awsCredentials).withRegion(region);
    	Table table = new Table(dynamoDBClient, "WorkflowLog");
		// The whole item is fetched, so putItem writes it back with only reason and status
		// changed.
		Item item = table.getItem("runId",runId);
		item.withString("reason","Video Transcoding error").withString("status","error");
		table.putItem(item);
		// The same stripping createStatusQueue in StartWorkflow applies, so both derive one queue
		// name; for example ab-12_C= becomes ab12C.
		String sqsRunId = runId.replaceAll("[^a-zA-Z0-9]", "");
    	AmazonSQSClient sqs = new AmazonSQSClient(awsCredentials)
				.withRegion(region);
		ListQueuesRequest listQueuesRequest = new ListQueuesRequest();
		listQueuesRequest.setQueueNamePrefix(sqsRunId);
		ListQueuesResult listQueuesResult = sqs.listQueues(listQueuesRequest);
		// listQueues matches by name prefix, so the message is sent only when some queue whose
		// name starts with the stripped id exists; otherwise the failure is recorded only in
		// DynamoDB.
		if (listQueuesResult.getQueueUrls() != null && !listQueuesResult.getQueueUrls().isEmpty())
		{
			GetQueueUrlResult myQueueUrl = sqs.getQueueUrl(sqsRunId);
			String queueUrl = myQueueUrl.getQueueUrl();
			 // The body joins the resource id and the word error with a colon; for example,
			 // resource r1 gives r1:error.
			 sqs.sendMessage(new SendMessageRequest().withQueueUrl(queueUrl)
	                   .withMessageBody(resourceId+":"+"error"));
		}
    }
    
}
