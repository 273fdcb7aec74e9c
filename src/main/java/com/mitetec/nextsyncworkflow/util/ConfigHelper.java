/*
 * Loads two property sets from files in the process's working directory: Kafka producer settings
 * and the general config. Each loader builds a fresh Properties, reads what it can, and prints any
 * I/O failure instead of throwing. It closes the stream whenever one was opened and returns
 * whatever was loaded, so callers may get an empty or partial set.
 */
package com.mitetec.nextsyncworkflow.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigHelper {
    
    
    public Properties loadKafkaProperty(String location){

        Properties kafkaprop = new Properties();
        InputStream kafkaInput =null;
    
        try
        {
            File f= new File("producer.properties");
            // A missing producer.properties, or a directory with that name, yields an empty
            // Properties rather than an exception.
            if(f.exists() && !f.isDirectory())
            {
                kafkaInput = new FileInputStream("producer.properties");
                kafkaprop.load(kafkaInput);
            }
    
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (kafkaInput != null) {
                try {
                    kafkaInput.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
      return kafkaprop;
    }

    public Properties loadProperty()
    {
        Properties prop = new Properties();
        InputStream input = null;
        
        try {
            input = new FileInputStream ("config.properties");
            
            //load the properties file from the working directory
            prop.load(input);

            // Each of the six S3 prefix keys ends up non-null here. A missing or whitespace-only
            // value such as "   " becomes "", while a non-blank value is kept as written,
            // untrimmed.
            if(prop.getProperty("S3.Input.Prefix")==null || prop.getProperty("S3.Input.Prefix").trim().isEmpty() ){
                prop.setProperty("S3.Input.Prefix","");
            }
            if(prop.getProperty("S3.Output.Prefix")==null  || prop.getProperty("S3.Output.Prefix").trim().isEmpty()){
                prop.setProperty("S3.Output.Prefix","");
            }
            if(prop.getProperty("S3.Meta.Prefix")==null   || prop.getProperty("S3.Meta.Prefix").trim().isEmpty()){
                prop.setProperty("S3.Meta.Prefix","");
            }
            if(prop.getProperty("S3.Data.Prefix")==null   || prop.getProperty("S3.Data.Prefix").trim().isEmpty()){
                prop.setProperty("S3.Data.Prefix","");
            }
            if(prop.getProperty("S3.Thumbnail.Prefix")==null    || prop.getProperty("S3.Thumbnail.Prefix").trim().isEmpty()){
                prop.setProperty("S3.Thumbnail.Prefix","");
            }
            if(prop.getProperty("S3.Publish.Prefix")==null    || prop.getProperty("S3.Publish.Prefix").trim().isEmpty()){
                prop.setProperty("S3.Publish.Prefix","");
            }
        } catch (IOException ex) {
            // If config.properties cannot be opened, the exception skips the prefix defaults
            // above. The returned set is then empty and the S3 prefix keys stay null.
            ex.printStackTrace();
        } finally{
            if(input!=null){
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    
        return prop;
    }

}
