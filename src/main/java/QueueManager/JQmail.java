/*
 * Sends one plain-text email from the constructor. It reads the sender, recipient and SMTP host
 * from the queue's properties and checks them loosely. It logs success or failure instead of
 * throwing.
 */
package QueueManager;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class JQmail
{	
    public JQmail(String subject, String text) 
    {	// Recipient's email ID needs to be mentioned.
    	Properties jq = JQueue.jQueueProperties();
        String to=jq.getProperty("sendTo"); 
        String from=jq.getProperty("sendFrom");  // Sender's email ID needs to be mentioned
        String host=jq.getProperty("host"); 

        // Any failed check skips sending: "ab@c" passes, while "x@host" fails since its @ is at
        // index 1, and "a@b" fails on length.
        if(!couldBeEmailAddress(to) || !couldBeEmailAddress(from) || !couldBeHostName(host))
    	{	JQueue.log("Email parameters not valid. No email attempted");
        	return;
    	}
        	
        Properties properties = new Properties();
        properties.setProperty("mail.smtp.host", host);
        Session session = Session.getInstance(properties, null);

        // Errors from building or sending are only logged, so the caller never learns the mail
        // failed.
        try 
        {	MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
            message.setSubject(safe(subject));
            message.setText(safe(text));
            Transport.send(message);
            JQueue.log("Sent email to "+to);
        } 
        catch (Exception ex) 
        {	JQueue.log("Error sending from "+from+" to "+to+" using host "+host);
        	JQueue.log(ex.toString());
        }
    }
    
    /**
     * A null subject or body becomes an empty string.
     */
    private static String safe(String s)
	{	if (s==null) return "";
		else return s;
	}

    private static boolean couldBeHostName(String s)
	{	if (s==null || s.length()<=3) return false;
		else return true;
	}

    /**
     * Needs more than three characters and an @ at index two or later; a missing @ gives index -1
     * and fails.
     */
    private static boolean couldBeEmailAddress(String s)
    {	if (s==null || s.length()<=3) return false;
    	else if (s.indexOf("@")<=1) return false;
    	else return true;
    }
    
}//class
