package com.mitetec.nextsyncworkflow.main;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RestartPending {
	
/**
 * Clears RUN_ID on synced, unprocessed rows so StartWorkflow step 2 will start them again.
 */
public static void main(String[] args) throws ClassNotFoundException, SQLException, JsonProcessingException {
	    Connection connect = null;
	    Class.forName("com.mysql.jdbc.Driver");
        connect = DriverManager.getConnection("jdbc:mysql://192.168.10.81/MGSAuroraSync?user=dbuser&password=CHANGE_ME");
        PreparedStatement preparedStatement = connect.prepareStatement("UPDATE NFS_AWS set RUN_ID=null where IS_SYNC is true and IS_PROCESSED is false and RUN_ID is not null");
        preparedStatement.executeUpdate();
        connect.close();
}

}
