/*
 * Thread factory that returns a plain, unstarted thread for each Runnable.
 */
package QueueManager;

import java.util.concurrent.ThreadFactory;

public class JQThreadFactory implements ThreadFactory
{	@Override
	public Thread newThread(Runnable r) 
	{	return new Thread(r);
	}
}
