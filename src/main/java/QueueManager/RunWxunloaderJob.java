/*
 * Runs an external unloader through a shell script (a .bat on Windows), passing it the job id, the
 * command text, the auth arguments and an optional temp folder. setCommand escapes shell
 * characters and flattens line breaks. start builds the script path from JQueueFolder, runs the
 * process, drains stdout on a separate thread and treats any stderr output as failure. hideAuth
 * swaps the credentials for "****" in logged and thrown text.
 */
package QueueManager;

import global.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class RunWxunloaderJob extends Job {

	private static final long serialVersionUID = -8924308396091099775L;
	protected String JQueueFolder;
	protected String WX_UNLOADER_AUTH_PARAM = "-s 203.0.113.10 -u unloader_user -p YOUR_PASSWORD";
	/**
	 * Passed as the last script argument only when it is non-empty.
	 */
	protected String WX_UNLOADER_TEMP_FOLDER = "";

	public RunWxunloaderJob() {
		
	}
	
	public RunWxunloaderJob(int jobID) {
		
		setJobId(jobID);
		this.setType("WXUNLOADER");
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}
	
	public RunWxunloaderJob setFolder(String folder) {
		this.JQueueFolder = folder;
		return this;
	}
	
	public RunWxunloaderJob setAuth(String auth) {
		this.WX_UNLOADER_AUTH_PARAM = auth;
		return this;
	}

	public RunWxunloaderJob setCommand(String n)
	{	
		String text = formatString(n);
		// On Unix, "a<b\n" becomes "a\<b " after escaping and flattening; on Windows it becomes
		// "a^<b ".
		text=text.replace("\r", " ").replace("\n", " ");
		super.setCommand(text);
		return this;
	}
	
	protected String formatString(String text) {
		// Windows escapes with a caret and drops double quotes; other systems escape <, > and "
		// with a backslash.
		return (Util.isWin() ? text.replace(">","^>").replace("<","^<").replace("\"","") : text.replace(">","\\>").replace("<","\\<").replace("\"","\\\""));
	}
	
	// masks the credentials before the command is logged or reported
	protected String hideAuth(String text) {
		if(Util.strEmpty(WX_UNLOADER_AUTH_PARAM)) return text;
		// Matches the escaped form because that is how the auth text appears in the built command.
		return text.replace(formatString(WX_UNLOADER_AUTH_PARAM), "****");
	}
	
	public void start() throws Exception {
		String fileSeparator = Util.fileSeparator();
		boolean isWin = Util.isWin();
		// setFolder must have been called first. "/opt/jq/lib" becomes "/opt/jq", then
		// "/opt/jq/bin"; "/opt/jq" becomes "/opt/jq/bin"; "/opt/jq/bin" stays as it is. Cutting 4
		// characters assumes a one-character separator.
		String root1 = this.JQueueFolder;
		if(root1.endsWith(fileSeparator+"lib")) {
			root1=root1.substring(0,root1.length()-4);
		}
		
		if(!root1.endsWith(fileSeparator+"bin")) {
			root1=root1+fileSeparator+"bin";
		}
		
		String command = "sh "+root1+fileSeparator+"run_kognitio_query_unix.sh";
		if(isWin) {
			command="\""+root1+fileSeparator+"run_kognitio_query_win.bat\"";
		}
		try {
			// This string is what runs on Windows and what is logged; on other systems the args
			// array below is executed instead.
			command=command+" "+jobid+" \""+cmd+"\" "+"\""+formatString(WX_UNLOADER_AUTH_PARAM)+"\"";
			if(!Util.strEmpty(WX_UNLOADER_TEMP_FOLDER)) {
				command=command+" \""+WX_UNLOADER_TEMP_FOLDER+"\"";
			}
			System.out.println("Run Kognitio query ID: "+jobid);
			Util.logApp("BaseClass", "Run Kognitio query ID: "+jobid+", command: "+hideAuth(command), null, null);

			String[] args = {"sh", root1+fileSeparator+"run_kognitio_query_unix.sh", ""+jobid, cmd, formatString(WX_UNLOADER_AUTH_PARAM), WX_UNLOADER_TEMP_FOLDER};
			Process proc = isWin ? Runtime.getRuntime().exec(command) : Runtime.getRuntime().exec(args);
			// Stdout is drained on its own thread so the process can't stall on a full pipe while
			// stderr is being read.
			new Thread(() -> {try {proc.getInputStream().transferTo(OutputStream.nullOutputStream());} catch (IOException e) {}}).start();

	        BufferedReader stdError = new BufferedReader(new 
	             InputStreamReader(proc.getErrorStream()));
	        String line=null;
	        String err = "";
	        // Each stderr line has the root folder, written with forward slashes, removed before
	        // it is collected.
	        String normalizedRoot = root1.replace("\\", "/");
	        while((line=stdError.readLine())!=null) {
	        	err=err+line.replace(normalizedRoot,"")+"\n";
	        }
	        stdError.close();
	        proc.waitFor();

	        // Any stderr text fails the job; the exit code is not consulted.
	        if(!Util.strEmpty(err)) {
	        	err="Errors when running kognitio query:\n\n"+err;
	        	throw new Exception(err); 
	        }
		} catch(Exception e) {
			e.printStackTrace();
			// Every failure, including the stderr one above, is rethrown with the credentials
			// masked.
			throw new Exception("Cannot run process: "+hideAuth(command)+". Error:"+e.getMessage());
		}
	}
	
}
