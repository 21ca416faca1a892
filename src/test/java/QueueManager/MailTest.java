/*
 * Checks that jobs carrying email=true make the queue mail on both DONE and ERROR, using a
 * GreenMail SMTP server on localhost port 25 started after the shared queue. The second test sets
 * sendTo to a value without an @ in JQueue.jQueueProperties(), expects the job still DONE and no
 * mail, and restores sendTo in finally.
 */
package QueueManager;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import PelraDor.ExceptionJob;
import jakarta.mail.internet.MimeMessage;

public class MailTest extends JQueueTestBase
{	static GreenMail smtp;

	@BeforeAll
	static void setUp() throws Exception
	{	startQueue("mail_test");
		smtp=new GreenMail(new ServerSetup(25,"localhost","smtp"));
		smtp.start();
	}

	@AfterAll
	static void tearDown()
	{	smtp.stop();
	}

	static Job emailed(Job job)
	{	job.addParameter("email","true");
		return onSchema(job,"mail_test");
	}

	@Test
	void aFinishedAndAFailedJobEachSendOneMail() throws Exception
	{	TestJob done=new TestJob();
		done.setWaitTime("0");
		Object reply=new JobSender(emailed(done)).send();
		int doneId=((Job)reply).getJobId();
		assertEquals(Job.DONE,waitFor(doneId).get(0));
		int errorId=((Job)new JobSender(emailed(new ExceptionJob())).send()).getJobId();
		assertEquals(Job.ERROR,waitFor(errorId).get(0));
		// Blocks up to 10000 ms until two messages have arrived, one per job.
		assertTrue(smtp.waitForIncomingEmail(10000,2));
		MimeMessage[] mails=smtp.getReceivedMessages();
		assertEquals(2,mails.length);
		assertEquals("jqueue@localhost",mails[0].getAllRecipients()[0].toString());
		// Compared as sets because the two mails may arrive in either order.
		assertEquals(java.util.Set.of("JQueue - job "+doneId,"JQueue - job "+errorId),java.util.Set.of(mails[0].getSubject(),mails[1].getSubject()));
		// Clears the received mails so the later assertFalse does not count these two.
		smtp.reset();
	}

	@Test
	void badSettingsSendNothingAndTheJobStillEndsDone() throws Exception
	{	Properties settings=JQueue.jQueueProperties();
		String to=settings.getProperty("sendTo");
		settings.setProperty("sendTo","nobody.localhost");
		try
		{	TestJob job=new TestJob();
			job.setWaitTime("0");
			assertEquals(Job.DONE,status(emailed(job)));
		}
		finally
		{	settings.setProperty("sendTo",to);
		}
		assertFalse(smtp.waitForIncomingEmail(1000,1));
	}
}
