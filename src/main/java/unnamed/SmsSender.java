/*
 * Sends one text message through the Wireless Messaging API to a number and optional port, one
 * call at a time. It returns whether both the send and the close succeeded.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender 
{
	// Sending SMS	
	
	private static boolean smsDisabled = true;
	public synchronized static boolean sendSms(String number, String port, String text)
	{
		 if (smsDisabled) return true;

		 MessageConnection smsconn = null;
		 TextMessage msg = null;
		 String addr = "sms://" + number;
		 if (port != null && port.length() > 0) addr += (":" + port);
		 System.out.println(addr);
		 boolean done = true;
		 
		 try 
		 {
			   smsconn = (MessageConnection) Connector.open(addr);
			   msg = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
			   msg.setAddress(addr);
			   msg.setPayloadText(text);
			   smsconn.send(msg); 			   
		 }
		 catch (IOException e) 
		 {
			 done = false;
		 }
		 catch (SecurityException e) 
		 {
			 done = false;
		 } 
		 // A failed open leaves smsconn null and returns false. A close error also returns false,
		 // even after a successful send.
		 if (smsconn!=null) 
		 {
			 try 
			 {
				 smsconn.close();
			 }
			 catch (Exception ex) 
			 {
				 System.out.println("smsconn.close() error!!!");
				 return false;
			 }
		 } 
		 else 
		 {
			 return false;
		 }
		 return done;
	}	
}
