/*
 * Holds the state of one queued unit of work: identity, owner, client and queue database
 * connection details, an XML-like command string, free-form parameters, timestamps and a status
 * string taken from the DBConnect constants. Setters return this so calls can be chained, and
 * subclasses override start, stopJob, cancelJob and close to do the real work. Status begins as
 * QUEUEING in the constructor, becomes RUNNING through setJobStart, and ends as DONE, ERROR,
 * STOPPED or CANCELLED through the setJob* methods, each of which calls close. Being Serializable
 * lets a whole job be written to a socket by JobSender.
 */
package QueueManager;

import global.database.DBConnect;
import global.util.Util;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.Properties;

public class Job implements Serializable{
	
	/**
	 * A fixed value lets a job serialized by one process be read back by another built from the
	 * same class.
	 */
	private static final long serialVersionUID = 20140210172100L;
	protected int jobid;
	protected String process_id="";
	protected String process_uid="";
	protected String name="Job";
	protected String process_desc="";
	protected String job_status="";
	protected String cmd="";
	protected String type="";
	protected String user="";
	protected int etl_key=-1;
	protected String pool_id="";
	protected String project_id="";
	protected String runSequential="";
	protected String requestedPage="";
	protected String requestedURL="";
	protected String finishAction = "";
	protected String errorMessage = "";
	protected String validation = "";
	protected Date submitTime;
	protected Date startTime;
	protected Date finishTime;
	protected int datasetKey=-1;
	protected String datasetName="";
	public String databaseType="";
	public String databaseName="";
	public String clientName="";
	public String databasePort = "";
	public String schemaName="";
	public String databaseURL="";
	public String jqueueDBName="";
	public String jqueueSchema="";
	public String jqueueDBType="";
	public String jqueueDBURL="";
	/**
	 * Progress inputs for getProgress: currentProgress is the fraction done before the current
	 * step, currentStepPercentage is the share of the whole that the current step covers, and
	 * currentStep/totalSteps is the position inside that step.
	 */
	protected double currentProgress=0.0;
	protected double currentStepPercentage=1.0;
	protected double totalSteps=0.0;
	protected double currentStep=0.0;
	protected Properties params = new Properties();
	/**
	 * Copied from DBConnect when the class loads; isRunning, isLive and isErrored compare
	 * job_status against these with equals.
	 */
	public static String QUEUEING = DBConnect.QUEUEING;
	public static String RUNNING = DBConnect.RUNNING;
	public static String DONE = DBConnect.DONE;
	public static String ERROR = DBConnect.ERROR;
	public static String STOPPED = DBConnect.STOPPED;
	public static String CANCELLED = DBConnect.CANCELLED;
	public static String STOPPING = DBConnect.STOPPING;
	public static String CANCELLING = DBConnect.CANCELLING;
	public static String RUN_IMMEDIATE = "RUN_IMMEDIATE";

	
	/**
	 * The process id is the JVM runtime name and the uid comes fresh from Util.getUID, so each new
	 * job starts QUEUEING with its submit time set to now.
	 */
	public Job() {
		
		process_id=ManagementFactory.getRuntimeMXBean().getName(); 
		process_uid=Util.getUID();
		job_status=QUEUEING;
		submitTime=new Date();
	}
	
	/**
	 * The description is filled only while it is still empty, so setDesc("x") followed by
	 * setName("Load") keeps "x".
	 */
	public Job setName(String n) {
		name=n;
		if(Util.strEmpty(process_desc)) {
			process_desc=n;
		}
		return this;
	}
	
	public Job setDesc(String n) {
		process_desc=n;
		return this;
	}
	
	public Job addDescToFront(String n) {
		// With description "daily" and n "EU" the result is "EU daily"; an empty description
		// yields just "EU".
		process_desc=(Util.strEmpty(process_desc) ? n : n+" "+process_desc);
		return this;
	}
	
	public Job setDataset(String name, int key) {
		datasetName=name;
		datasetKey=key;
		// clientName mirrors the key as text, so key 42 gives "42".
		clientName=""+this.datasetKey;
		return this;
	}
	
	public void setDatabaseConnection(String dbName, String schemaName,String dbType, String dbURL,
			String jqdbName, String  jqSchema,String jqdbType, String jqdbPort, String jqURL) {
		
		this.databaseName=dbName;
		this.schemaName=schemaName;
		this.databaseType=dbType;
		this.databasePort=jqdbPort;
		this.databaseURL=dbURL;
		
		this.jqueueDBName=jqdbName;
		this.jqueueSchema=jqSchema;
		this.jqueueDBType=jqdbType;
		this.jqueueDBURL=jqURL;
		
	}
	
	public Job setType(String n) {
		type=n;
		return this;
	}
	
	public Job setUser(String u) {
		user=u;
		return this;
	}
	
	public Job setJobStatus(String n) {
		job_status=n;
		return this;
	}
	
	public Job setCommand(String n) {
		cmd=n;
		return this;
	}
	
	/**
	 * The value goes in as is, so on an empty command appendCommandXML("t","5") gives "<t>5</t>",
	 * and getJobParam later returns the text up to the first matching close tag.
	 */
	public Job appendCommandXML(String tag, String n) {
		cmd=cmd+"<"+tag+">"+n+"</"+tag+">";
		return this;
	}
	
	public Job setPoolID(String n) {
		pool_id=n;
		return this;
	}
	
	public Job setProjectID(String n) {
		project_id=n;
		return this;
	}
	
	public Job setRequestedPage(String requestedPage) {
		this.requestedPage = requestedPage;
		return this;
	}
	
	public Job setRequestedURL(String requestedURL) {
		this.requestedURL = requestedURL;
		return this;
	}
	
	public Job setRunSequential(String runSequential) {
		this.runSequential = runSequential;
		return this;
	}
	
	public Job setFinishAction(String finishAction) {
		this.finishAction = finishAction;
		return this;
	}
	
	public Job setErrorMessage(String errorMsg) {
		this.errorMessage = errorMsg;
		return this;
	}
	
	public Job setValidation(String validation) {
		this.validation = validation;
		return this;
	}
	
	public Job setETLKey(int etl) {
		etl_key=etl;
		return this;
	}
	
	public void addParameter(String key, String value) {
		// Null keys and values are dropped here because Properties rejects nulls.
		if(key==null || value==null) return;
		params.setProperty(key, value);
	}
	
	public Properties getParameters() {
		return params;
	}
	
	/**
	 * A null key or an absent key both give "", never null.
	 */
	public String getParameter(String key) {
		if(key==null) return "";
		return params.getProperty(key, "");
	}
	
	public String getJobParam(String p) {
		return getJobParam(p, true);
	}
	
	/**
	 * Looks up without logging; a tag present but empty also returns def, so it can't be told
	 * apart from a missing tag.
	 */
	public String getJobParam(String p, String def) {
		String val = getJobParam(p, false);
		return val.equals("") ? def : val;
	}
	
	/**
	 * Finds the first "<p>", skips p.length()+2 characters to pass the tag, then cuts at the first
	 * "</p>". With cmd "<a>1</a><b>2</b>" and p "b": the open tag is at 8, the text from 11 is
	 * "2</b>", the close tag is at 1, and "2" is returned. A missing open tag is logged only when
	 * showErrors is set, while a missing close tag is always logged; both return "".
	 */
	public String getJobParam(String p, boolean showErrors) {
		int fIndex=cmd.indexOf("<"+p+">");
		if(fIndex<0) {
			if(showErrors) {
				JQueue.logErr("Cannot find parameter "+p+" in command");
			}
			return "";
		}
		String str=cmd.substring(fIndex+p.length()+2);
		fIndex=str.indexOf("</"+p+">");
		if(fIndex<0) {
			JQueue.logErr("Cannot find close phase for parameter "+p+" in command");
			return "";
		} else {
			return (str.substring(0, fIndex));
		}
	}
	
	public void setJobId(int n) {
		jobid=n;
	}

	public int getJobId() {
		return jobid;
	}

	public String getName() {
		return name;
	}
	
	public String getDesc() {
		return process_desc;
	}
	
	public String getPID() {
		return process_id;
	}
	
	public String getUID() {
		return process_uid;
	}
	
	public String getJobType() {
		return type;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getDatasetName() {
		return datasetName;
	}
	
	public int getDataset() {
		return datasetKey;
	}
	
	public String getClientName() {
		return clientName;
	}
	
	public String getJobStatus() {
		return job_status;
	}
	
	public String getDatabaseURL() {
		return databaseURL;
	}
	
	public String getCommand() {
		return cmd;
	}
	
	public String getProjectID() {
		return project_id;
	}
	
	public String getRunSequential() {
		return runSequential;
	}
	
	public String getRequestedPage() {
		return requestedPage;
	}
	
	public String getRequestedURL() {
		return requestedURL;
	}
	
	public String getFinishAction() {
		return finishAction;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public String getValidation() {
		return validation;
	}
	
	public int getETLKey() {
		return etl_key;
	}
	
	/**
	 * Any status other than RUNNING gives "FINISHED", and a RunSqlTableJob gives just "Running".
	 * Otherwise, with currentProgress 0.5, step 1 of 4 and step share 0.5, p is 0.625, capped at
	 * 1, and prints as 63%. Elapsed time is counted from startTime, so 3725 seconds shows as
	 * 01:02:05; this depends on setJobStart having set startTime.
	 */
	public String getProgress() {
		if(!isRunning()) return "FINISHED";
		if(this instanceof RunSqlTableJob) return "Running";
		if(totalSteps<=0) return "";
		double p=currentProgress+currentStep/totalSteps*currentStepPercentage;
		if(p>1) p=1;
		Date now=new Date();
		long d=(now.getTime()-startTime.getTime())/1000;
		return String.format("Process is running, completed %.0f%% elapsed time: %02d:%02d:%02d",p*100,d/3600,d/60%60,d%60);
	}
	
	public void setJobStart()
	{
		job_status=RUNNING;
		startTime=new Date();
		// Only the overall fraction is reset; the step counters keep whatever value they already
		// hold.
		currentProgress=0.0;
	}
	
	public void setJobFinish()
	{
		job_status=DONE;
		finishTime=new Date();
		this.close();
	}
	
	public void setJobErrored()
	{
		job_status=ERROR;
		finishTime=new Date();
		this.close();
	}
	
	public void setJobDropped(boolean stop_query) throws Exception
	{
		// Whether the job is running is read before the status is overwritten, because that check
		// decides between STOPPED plus stopJob and CANCELLED plus cancelJob.
		boolean isRunning=this.isRunning();
		job_status=(isRunning ? STOPPED : CANCELLED);
		finishTime=new Date();
		// A running job is only interrupted when stop_query is true; any job not running, queued
		// or otherwise, goes through cancelJob. If a hook throws, the status and finish time are
		// already set but close is skipped.
		if(isRunning) {
			if(stop_query) {
				stopJob();
			}
		} else {
			cancelJob();
		}
		this.close();
	}
	
	public void setJobDropped() throws Exception
	{
		setJobDropped(true);
	}
	
	public Date getSubmitTime()
	{
		return submitTime;
	}
	
	public Date getStartTime()
	{
		return startTime;
	}
	
	public Date getFinishTime()
	{
		return finishTime;
	}
	
	public boolean isRunning()
	{
		return job_status.equals(RUNNING);
	}
	
	public boolean isLive()
	{
		// True for QUEUEING as well as RUNNING, unlike isRunning.
		if(job_status.equals(RUNNING) || job_status.equals(QUEUEING)) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isErrored()
	{
		return job_status.equals(ERROR);
	}
	
	/**
	 * Called after every end state (DONE, ERROR, STOPPED, CANCELLED); empty here so subclasses can
	 * release resources.
	 */
	protected void close() {
		
	}
	
	/**
	 * Does the job's work; Worker calls it after setJobStart and treats any exception as a
	 * failure.
	 */
	public void start() throws Exception {
		
	}
	
	public void stopJob() throws Exception {
		
	}
	
	public void cancelJob() throws Exception {
		
	}
	
	/**
	 * Each message opens its own connection built from the job's client database fields, logs
	 * under the job name and id, then closes it.
	 */
	protected void logMsg(String msg) throws Exception {
		JQueueDBConnect clientConn=new JQueueDBConnect();
		clientConn.setDatabaseConnection(datasetKey, datasetName, schemaName, databaseType, databaseURL,databaseName,databasePort);
		clientConn.logProcess(msg, name, ""+jobid);
		clientConn.closeConnection();
	}
	
	/**
	 * Records the error in the database and the queue log, then always throws, so nothing after
	 * the call in the caller runs.
	 */
	protected void logError(String msg) throws Exception {
		logMsg("Error: "+msg);
		JQueue.logErr(msg);
		throw new Exception(msg);
	}
	
	/**
	 * Asks the client database to cancel SQL for this job id; the outcome is only logged and never
	 * thrown, and the error text is read after the connection is closed.
	 */
	public void stopJobQuery() throws Exception {
		JQueueDBConnect clientConn=new JQueueDBConnect();
		clientConn.setDatabaseConnection(datasetKey, datasetName, schemaName, databaseType, databaseURL,databaseName,databasePort);
		boolean canceled=clientConn.cancelSqlJob(""+jobid);
		clientConn.closeConnection();
		if(!canceled) {
			JQueue.logErr("Cannot cancel running query "+jobid+". "+clientConn.getErrorMsg());
		} else {
			JQueue.log("Cancelled running query "+jobid);
		}
	}
	
}
