/*
 * Queue job whose start always throws a plain Exception, so every run of it ends in failure.
 */
package PelraDor;

import QueueManager.Job;

// This job will generate exceptions immediately.
public class ExceptionJob extends Job {
	private static final long serialVersionUID = 3626015614905084337L;

	public ExceptionJob() {
	}

	@Override
    public void start() throws Exception {
		throw new Exception("This is an ExceptionJob exception");
	}
}
