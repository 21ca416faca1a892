/*
 * Sends either a serialized Job or a command string to a JQueue listener over TCP and returns the
 * single object it replies with. Each constructor sets only one of the two; if neither is set, "No
 * input" is returned and nothing is written.
 */
package QueueManager;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class JobSender {
	
	Job job;
	String cmd;
	
	public JobSender(String cmd)
	{
		this.cmd=cmd;
	}
	
	public JobSender(Job job)
	{
		this.job=job;
	}
	
	public Object send() throws Exception
	{
		return send("localhost",JQueue.jQueueSocketNum());
	}
	
	public Object send(String host) throws Exception
	{
		return send(host,JQueue.jQueueSocketNum());
	}
	
	/**
	 * A negative port falls back to the configured queue port. The request is written before the
	 * reply stream is opened, and readObject blocks until the listener answers.
	 */
	public Object send(String host, int socketNumber) throws Exception
	{
		if(socketNumber<0) socketNumber=JQueue.jQueueSocketNum();
		Socket socket=new Socket(host,socketNumber);
		ObjectOutputStream out=new ObjectOutputStream(socket.getOutputStream());
		if(job!=null) {
			out.writeObject(job);
		} else if(cmd!=null) {
			out.writeObject(cmd);
			
		} else {
			socket.close();
			return "No input";
		}
		ObjectInputStream in=new ObjectInputStream(socket.getInputStream());
		Object response=in.readObject();
		socket.close();
		return response;
	}
	
}
