/*
 * Nine categories a file's content can be classed as.
 */
package com.mitetec.nextsyncworkflow.common;

public enum FileType {
	
	Video, 
    Audio, 
    SWF,
    Document, 
    Spreadsheet, 
    Presentation,  
    PDF, 
    Image,
    Others
}
