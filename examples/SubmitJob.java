import QueueManager.Job;
import QueueManager.JobSender;
import QueueManager.RunSqlJob;

/**
 * Sends one SQL job to a running JQueue and prints the reply.
 * java -cp "lib/*" examples/SubmitJob.java "jdbc:postgresql://localhost:5432/clientdb?user=postgres" schema001
 */
public class SubmitJob
{	public static void main(String[] args) throws Exception
	{	RunSqlJob job=new RunSqlJob();
		job.setDataset("ds001",1);
		job.setDatabaseConnection("clientdb",args[1],"POSTGRE",args[0],"","","","","");
		job.setCommand("CREATE TABLE IF NOT EXISTS example_run AS SELECT now() AS run_time");
		Job reply=(Job)new JobSender(job).send();
		System.out.println("Job "+reply.getJobId()+" "+reply.getJobStatus());
	}
}
