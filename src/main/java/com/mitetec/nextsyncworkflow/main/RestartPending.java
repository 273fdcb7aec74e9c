/*
 * Releases synced but unprocessed NFS_AWS rows from their workflow runs by clearing RUN_ID. Rows
 * whose IS_ERROR is false then match StartWorkflow's second-step query again and get new
 * executions. The database URL comes from the Sync.DB.URL property.
 */
package com.mitetec.nextsyncworkflow.main;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.mitetec.nextsyncworkflow.util.ConfigHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RestartPending {
	
public static void main(String[] args) throws ClassNotFoundException, SQLException, JsonProcessingException {
	    Connection connect = null;
	    Class.forName("com.mysql.jdbc.Driver");
        connect = DriverManager.getConnection(new ConfigHelper().loadProperty().getProperty("Sync.DB.URL"));
        PreparedStatement preparedStatement = connect.prepareStatement("UPDATE NFS_AWS set RUN_ID=null where IS_SYNC is true and IS_PROCESSED is false and RUN_ID is not null");
        preparedStatement.executeUpdate();
        connect.close();
}

}
