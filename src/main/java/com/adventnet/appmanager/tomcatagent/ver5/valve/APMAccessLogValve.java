/*
 * Masks secrets in each access-log line before Tomcat's AccessLogValve writes it. Every key of
 * sensitiveKeyMap is a regular expression, and every match in the line is replaced by its masked
 * form.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import java.io.CharArrayWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.catalina.valves.AccessLogValve;

public class APMAccessLogValve extends AccessLogValve {

	public static HashMap<String, String> sensitiveKeyMap = new HashMap<String, String>();
	
	static
	{
		sensitiveKeyMap.put("apikey=[a-f0-9]{32}", "apikey=****");
		sensitiveKeyMap.put("reset_password_token=[A-Za-z0-9]{32}", "reset_password_token=****");
		sensitiveKeyMap.put("license.key=APMI_[A-Fa-f0-9]{64}", "license.key=****");
		sensitiveKeyMap.put("eeSyncKey=[A-Za-z0-9]{24}", "eeSyncKey=****");
	}
	
	 @Override 
	 public void log(CharArrayWriter inputMsg)
	 {
		  
		 try
		 {
			 // The patterns are applied one after another, and each pass reads the text the
			 // previous pass left. For example, "apikey=" followed by 32 lowercase hex characters
			 // becomes "apikey=****".
			 for(Iterator<String> iter = sensitiveKeyMap.keySet().iterator();iter.hasNext();) 
			 {
				 String key = iter.next();
				 String input = inputMsg.toString();
				 input = input.replaceAll(key, sensitiveKeyMap.get(key));
				 // The buffer is reset before the rewritten text is written back. Without the
				 // reset, the masked copy would be appended after the unmasked original.
				 inputMsg.reset();
				 inputMsg.write(input);
			 }
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
	  super.log(inputMsg);
   }
}
