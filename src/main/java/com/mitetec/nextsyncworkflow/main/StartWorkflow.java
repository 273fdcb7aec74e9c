/*
 * Drives asset processing across two MySQL databases, the WorkflowLog DynamoDB table, S3, SWF and
 * SQS. Step 1 reconciles NFS_AWS rows that carry a run id: a success in the log marks the row
 * processed and archives it to NFS_AWS_LOG, while an error archives it and then flags it with its
 * run id cleared. Step 2 starts an SWF execution for each synced, unprocessed, error-free row
 * without a run id whose asset is in ASSET and whose file is in S3. It then logs the run as
 * pending, creates its status queue and stores the run id.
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
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.simpleworkflow.AmazonSimpleWorkflowClient;
import com.amazonaws.services.simpleworkflow.model.Run;
import com.amazonaws.services.simpleworkflow.model.StartWorkflowExecutionRequest;
import com.amazonaws.services.simpleworkflow.model.WorkflowType;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.ListQueuesRequest;
import com.amazonaws.services.sqs.model.ListQueuesResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.mitetec.nextsyncworkflow.util.ConfigHelper;
import com.mitetec.nextsyncworkflow.util.DU;
import com.mitetec.nextsyncworkflow.workflow.WorkflowInput;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Properties;

public class StartWorkflow {
    /**
     * Socket timeout in milliseconds, so 100 * 1000 gives 100 seconds; only the SWF client in step
     * 2 is built with it.
     */
    static ClientConfiguration config = new ClientConfiguration().withSocketTimeout(100 * 1000);
    static ConfigHelper configHelper = new ConfigHelper();
    
    /**
     * Static fields initialize top to bottom, so prop must be loaded before the constants below
     * read it, or class initialization fails on a null prop.
     */
    static Properties prop = configHelper.loadProperty();
	public static final String DOMAIN = prop.getProperty("domain");
	
	public static final String TASKLIST = prop.getProperty("tasklist");
	public static final String WORKFLOW = prop.getProperty("workflow");
	public static final String WORKFLOW_VERSION = prop.getProperty("workflowVersion");
    /**
     * Name and version pick the registered workflow type that every execution started in step 2
     * uses.
     */
    public static WorkflowType wf_type = new WorkflowType().withName(WORKFLOW).withVersion(WORKFLOW_VERSION);
    
    static AWSCredentials awsCredentials  = new BasicAWSCredentials(prop.getProperty("AWS.Access.ID"), prop.getProperty("AWS.Secret.Key"));
   
   

public static void main(String[] args) throws ClassNotFoundException, SQLException, JsonProcessingException 
{
	    Connection connect = null;
	    Connection connect2 = null;
	    Statement statement = null;
	    ResultSet resultSet1 = null;
	    ResultSet resultSet2 = null;
	    ResultSet resultSet3 = null;
		
		
        Region region = Region.getRegion(Regions.fromName(prop.getProperty("AWS.Region")));
  		
  		
   
	    Class.forName("com.mysql.jdbc.Driver");
        // Sync.DB.URL holds NFS_AWS and NFS_AWS_LOG, which both steps read and write.
        connect = DriverManager.getConnection(prop.getProperty("Sync.DB.URL"));
        // Resources.DB.URL holds the ASSET table, which step 2 checks before starting a workflow.
        connect2 = DriverManager.getConnection(prop.getProperty("Resources.DB.URL"));
       
  	    // One Statement serves both step queries, and running the step 2 query closes resultSet1,
  	    // so step 2 must start only after the step 1 loop has finished.
  	    statement = connect.createStatement();
        // Use below statement for step 1 : Asset is synced, processing done but activity tasks not completed
  	    
 	    resultSet1 = statement.executeQuery("SELECT * FROM NFS_AWS where IS_SYNC is true and IS_PROCESSED is false");
        while (resultSet1.next()) 
        {
           // Rows with a null or empty run id are skipped, since no log item could be keyed by
           // them.
           if(resultSet1.getString("RUN_ID")!=null && !(resultSet1.getString("RUN_ID").equals("")))
           {
        	 // For getting get status from workflow log
        	 String parentRunId = resultSet1.getString("RUN_ID");
        	 AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(awsCredentials).withRegion(region);
        	 Table table = new Table(dynamoDBClient, "WorkflowLog");
        	 GetItemSpec spec = new GetItemSpec().withPrimaryKey("runId", parentRunId);
        	 Item item = table.getItem(spec);
		     // A run with no log entry yet is left for a later run.
		     if(item==null)
		    	continue;
		     String assetId = resultSet1.getString("ASSET_UUID"); 
		     String endTime = item.getString("endTime");
		     String status = item.getString("status");
		     if(status==null)
		    	continue;
			 // Each reconciled row prints its status, asset and run id, for example success:a1:r1.
			 System.out.println(status+":"+assetId+":"+parentRunId);
		     // Only the exact statuses success and error change the row; pending or any other text
		     // falls through both branches and leaves the row for a later run.
		     if(status.equals("success"))
		     {
		    	// The update runs before the copy below, so the NFS_AWS_LOG row records
		    	// IS_PROCESSED true and the new LAST_PROCESSED_ON.
		    	PreparedStatement preparedStatement = connect.prepareStatement("UPDATE NFS_AWS SET IS_PROCESSED=true,LAST_PROCESSED_ON=? where ASSET_UUID=?");
		 	    // endTime must be in JDBC timestamp form yyyy-mm-dd hh:mm:ss with optional
		 	    // fractions, for example 2000-01-31 10:05:00, or Timestamp.valueOf throws
		 	    // IllegalArgumentException.
		 	    Timestamp ts=Timestamp.valueOf(endTime);
		 	    preparedStatement.setTimestamp(1, ts);
		 	    preparedStatement.setString(2, assetId);
		 	    preparedStatement.executeUpdate();
		 	    preparedStatement.close();
		 	    // INSERT ... SELECT copies the current NFS_AWS row for this asset column by column
		 	    // into the history table.
		 	    PreparedStatement preparedStatement2 = connect.prepareStatement("INSERT INTO NFS_AWS_LOG(RESOURCE_UUID,ASSET_UUID,CREATED_ON,TENANT_ID,FILE_NAME,FILE_PATH,FILE_TYPE,IS_SYNC,IS_PROCESSED,LAST_PROCESSED_ON,RUN_ID) SELECT RESOURCE_UUID,ASSET_UUID,CREATED_ON,TENANT_ID,FILE_NAME,FILE_PATH,FILE_TYPE,IS_SYNC,IS_PROCESSED,LAST_PROCESSED_ON,RUN_ID FROM NFS_AWS where ASSET_UUID=?");
	        	preparedStatement2.setString(1, assetId);
	        	preparedStatement2.executeUpdate();
	        	preparedStatement2.close();
		     }
		     if(status.equals("error"))
		     {
		    	 // Here the copy comes first, so the history row keeps the run id and flags from
		    	 // before the reset below.
		    	 PreparedStatement preparedStatement2 = connect.prepareStatement("INSERT INTO NFS_AWS_LOG(RESOURCE_UUID,ASSET_UUID,CREATED_ON,TENANT_ID,FILE_NAME,FILE_PATH,FILE_TYPE,IS_SYNC,IS_PROCESSED,LAST_PROCESSED_ON,RUN_ID) SELECT RESOURCE_UUID,ASSET_UUID,CREATED_ON,TENANT_ID,FILE_NAME,FILE_PATH,FILE_TYPE,IS_SYNC,IS_PROCESSED,LAST_PROCESSED_ON,RUN_ID FROM NFS_AWS where ASSET_UUID=?");
	        	 preparedStatement2.setString(1, assetId);
		    	 preparedStatement2.executeUpdate();
		    	 preparedStatement2.close();
		    	 // Setting IS_ERROR and clearing RUN_ID keeps the row out of later work: step 1
		    	 // skips null run ids, and step 2 requires IS_ERROR false.
		    	 PreparedStatement preparedStatement = connect.prepareStatement("UPDATE NFS_AWS SET IS_ERROR=true,IS_PROCESSED=false,RUN_ID=NULL where ASSET_UUID=?");
		 	     preparedStatement.setString(1, assetId);
		 	     preparedStatement.executeUpdate();
		 	     preparedStatement.close();
		     }
           }
	   }  	
        
        
        // Use below statement for step 2 : Asset is synced, is not processed and is not picked for processing
		
 	    resultSet2 = statement.executeQuery("SELECT * FROM NFS_AWS where IS_ERROR is false and IS_SYNC is true and IS_PROCESSED is false and RUN_ID is null");
        while(resultSet2.next()) 
        {
           // getLong returns 0 for a SQL NULL TENANT_ID, so such a row's workflow input carries
           // tenant 0.
           Long tenantId = resultSet2.getLong("TENANT_ID");
           String inputFile = resultSet2.getString("FILE_NAME");
		   String filePath = resultSet2.getString("FILE_PATH");
           String resourceId = resultSet2.getString("ASSET_UUID");
           boolean rowFound = true;
           PreparedStatement preparedStatement2 = connect2.prepareStatement("SELECT ASSET_ID FROM ASSET where UUID = ?");
 	       preparedStatement2.setString(1,resourceId);
		   resultSet3 = preparedStatement2.executeQuery();
		   // isBeforeFirst is false for an empty result, so rowFound ends false when ASSET has no
		   // row with this UUID.
		   if(!resultSet3.isBeforeFirst())
		        rowFound = false;
		   // Closing the statement also closes resultSet3; only the presence check above is kept
		   // from it.
		   preparedStatement2.close();
			    
		   //Executing workfow if both asset table and nfs_aws table has same asset
		   // For "a.b.mp4" ext is "mp4"; with no dot ext is the whole name.
		   String ext = inputFile.substring(inputFile.lastIndexOf('.')+1);
		   
	 	   AmazonS3Client amazonS3Client = new AmazonS3Client(awsCredentials);
		   amazonS3Client.setRegion(region);
		   // The S3 key is the file path with the local mount prefix removed, so
		   // /mnt/prod-drm-input/t1/a.mp4 is looked up as t1/a.mp4 in the bucket named by
		   // S3.Input.
		   boolean found = amazonS3Client.doesObjectExist(prop.getProperty("S3.Input"),filePath.replace("/mnt/prod-drm-input/", ""));
			
		   System.out.println(rowFound+":"+found);
		   // Only assets present in both ASSET and S3 get a workflow; the others keep a null
		   // RUN_ID and are checked again on the next run.
		   if(rowFound && found)
	        {
				ObjectWriter ow = new ObjectMapper().writer();
				WorkflowInput in = new WorkflowInput();
				in.setInputFile(inputFile);
				in.setTenantId(tenantId);
				in.setResourceId(resourceId);
				// A new run starts with zero completed activities.
				in.setActivityCompleted(0);
				System.out.println("Starting workflow execution for resource "+ resourceId);
				// The SWF client uses the 100-second socket timeout from config and the endpoint
				// in service.url.
				AmazonSimpleWorkflowClient swf = new AmazonSimpleWorkflowClient(awsCredentials,config).withEndpoint(prop.getProperty("service.url"));
				// The workflow id is the asset UUID, so each asset has an id of its own.
				Run run = swf.startWorkflowExecution(new StartWorkflowExecutionRequest().withDomain(DOMAIN).withWorkflowType(wf_type).withWorkflowId(resourceId).withInput(ow.writeValueAsString(in)).withExecutionStartToCloseTimeout(prop.getProperty("defaultExecutionStartToCloseTimeout")));
				System.out.println("Workflow execution started with the run id '" + run.getRunId() + "' for resource "+ resourceId);
	
				AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(awsCredentials).withRegion(region);
				Table table = new Table(dynamoDBClient, "WorkflowLog");
				// The log item is keyed by the new run id and starts with status pending; step 1
				// and StartPending later look it up by this run id and act on its status.
				Item item = new Item().withPrimaryKey("runId", run.getRunId())
						.withString("executionId", resourceId)
						.withString("assetId", resourceId)
						.withString("input",ow.writeValueAsString(in))
						.withString("workflowType", WORKFLOW)
						.withString("workflowTypeVersion", WORKFLOW_VERSION)
						.withString("fileExt", ext)
						.withString("domain", DOMAIN)
						.withString("invokationStartTime", DU.now().toString()).withString("status", "pending");
					table.putItem(item);
		
				// After creating workflow run based on the above run create SQS stream with name as RunId
				createStatusQueue( awsCredentials, region, run.getRunId());
				// RUN_ID is written last, so if an earlier call throws, the row keeps a null
				// RUN_ID and step 2 selects it again on the next run.
				PreparedStatement preparedStatement = connect.prepareStatement("UPDATE NFS_AWS SET RUN_ID=? where ASSET_UUID=?");
				preparedStatement.setString(1, run.getRunId());		
				preparedStatement.setString(2, resourceId);
				preparedStatement.executeUpdate();
				preparedStatement.close();
			}
        }
        connect.close();
        connect2.close();
}
    
    /**
     * Creates the SQS queue for a run and returns only after a listing by its name as a prefix
     * shows at least one queue URL.
     */
    private static void createStatusQueue(AWSCredentials awsCredentials, Region region, String runId) {
		// Every non-alphanumeric character is removed, the same way failureLog in StartPending
		// derives the name, so both find one queue; for example ab-12_C= becomes ab12C.
		String sqsRunId = runId.replaceAll("[^a-zA-Z0-9]", "");
    	AmazonSQSClient sqs = new AmazonSQSClient(awsCredentials)
				.withRegion(region);
		// Create the queue and wait until it shows up in the queue listing.
		CreateQueueRequest createQueueRequest = new CreateQueueRequest().withQueueName(sqsRunId);
		// The returned URL is not kept; failureLog looks the queue up again by name.
		sqs.createQueue(createQueueRequest).getQueueUrl();
		
		ListQueuesRequest listQueuesRequest = new ListQueuesRequest();
		listQueuesRequest.setQueueNamePrefix(sqsRunId);
		ListQueuesResult listQueuesResult = sqs.listQueues(listQueuesRequest);
		// The listing repeats with no pause and no limit until it returns a URL, so this call
		// blocks until SQS lists the new queue.
		while(listQueuesResult.getQueueUrls()==null || listQueuesResult.getQueueUrls().isEmpty())
		{
			listQueuesResult = sqs.listQueues(listQueuesRequest);
		}
	}

}
