package global.util;

import global.database.DBConnect;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Holds one dataset's settings, loaded from a parameter table, with a built-in fallback for every
 * getter. Rows typed PARAM go to params and all other rows go to description_bundle.
 */
public class DatasetParameter implements Serializable{
	/**
	 * Keep this value unchanged so that instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = -4498255805980081134L;
	
	/**
	 * getParamOrder returns these ordinals, so add new constants only at the end and never reorder
	 * or remove existing ones.
	 */
	public static enum Param{
		TomcatServer, TomcatTempFolder,
		DatabaseTempFolder, DBMultiProcess,
		DatabaseType, DatabaseServer, DatabaseName, DatabaseUser, DatabasePwd, 
		DatabaseSchema, DatabasePort, DatabaseURL, DatabaseAutoCheckRemote,
		JQueueServer, JQueueSocket, JQueueTempReadFolder, JQueueTempWriteFolder, 
		JQueueInstallFolder, JQueueStartScript, JQueueStopScript,
		JQueueDBType, JQueueDBServer, JQueueDBName, JQueueDBUser, JQueueDBPwd, 
		JQueueSchema, JQueueDBPort, JQueueDBURL,
		ClientStyleSheet, ClientJScript, ClientCurrency, ClientCurrencySymbol, ClientLogo, ClientLogo2, ClientFTPFolder,
		AppContactEmailHost, AppContactEmail, AppNoReplyEmail, EmailAccount, EmailAccountPwd,
		DownloadToFTP, HasMaintenanceModule, MainDB, MainSchema, PSQLCommand,
	}
	
	public int dataset_key = -1;
	public String request_server = "";
	
	public static final String MAINDB = "mainDB";
	public static final String DEFAULT_DATASET = "defaultDataset";
	
	//for return in namelist response
	public static final String NAMELIST_OPTIONS = "NAMELIST_OPTIONS";
	public static final String NAMELIST_DEFAULT = "NAMELIST_DEFAULT";
	
	//local paths
	protected static String ExtractFolderUnix = "/data01/tomcat/temp";	//for extract server side logs etc
	protected static String ExtractFolderWin = "c:\\temp";
	protected static String TempFolderUnix = "/data01/tomcat/temp";		//for pg_dump, restore etc
	protected static String TempFolderWin = "c:\\temp";
	
	//referred as one of the value of TomcatServer
	protected static String TomcatServer = "localhost";
	//referred as one of the value of DatabaseServer
	protected static String DBServer = "localhost";
	
	//referred as one of the value of JQueueServer
	protected static String JQServer = "localhost";
	
	//Helper static methods
	//to determine/build JQueue log folder
	public static String JQueueLogFolder(){
		// On Unix this returns the extract folder, and on other systems the temp folder.
		return Util.isUnix() ? ExtractFolderUnix : TempFolderWin;
	}
	
	//the datastore
	protected Properties params = null;						//for parameters, whose param_type == 'PARAM'
	protected Properties description_bundle = null;			//for descriptions, whose param_type != 'PARAM'
	
	public DatasetParameter(int dataset_key, DataTable param_dt, String request_server){
		set(dataset_key, param_dt, request_server);
	}
	//
	public void set(int dataset_key, DataTable param_dt, String request_server){
		this.dataset_key = dataset_key;
		this.request_server = request_server;
		
		//initialize the property value holding variables
		if(params == null){
			params = new Properties();
		}else{
			// The Properties objects are reused and cleared, so a second call to set() leaves none
			// of the first dataset's values behind.
			params.clear();
		}
		if(description_bundle == null){
			description_bundle = new Properties();
		}else{
			description_bundle.clear();
		}
			
		//re-get new parameter for the dataset_key
		if(param_dt != null){
			if(param_dt.containsColumn("param_type")){
				// param_type is compared without regard to case. When param_name repeats, the
				// later row overwrites the earlier one. Properties rejects null keys and values.
				for(DataRow dr : param_dt.getData()){
					if(dr.getStr("param_type").equalsIgnoreCase("PARAM")){
						params.put(dr.getStr("param_name"), dr.getStr("param_val"));
					}else{
						description_bundle.put(dr.getStr("param_name"), dr.getStr("param_val"));
					}
				}
			}else{		//otherwise, all fields are for non-desc parameters
				// Without a param_type column, every row counts as a parameter and the description
				// bundle stays empty.
				for(DataRow dr : param_dt.getData()){
					params.put(dr.getStr("param_name"), dr.getStr("param_val"));
				}
			}
		}
	}
	public void clear(){
		// Only params is cleared here. Descriptions stay until the next call to set().
		if(params != null)
			params.clear();
	}
	
	

	//----------------- for dataset, default dataset creation/edit servoce, for frequently parameters, default 
	//database & Jqueue severs are 192.168.10.14 & 192.168.10.12 respectively
	public static String DBServerList(boolean specify){
		// Options are "value~label" pairs joined by "|". An entry without "~" is used as both
		// value and label. When specify is true, a free-entry choice is added at the end.
		return "localhost|192.168.10.14~Live14|192.168.10.13~Live13" + (specify ? "|#SPECIFY#~Specify" : "");
	}
	//
	public static String JQServerList(boolean specify){
		return "localhost" 
				+ (specify ? "|#SPECIFY#~Specify" : "");
	}
	//
	public static ArrayList<String> getMandatoryParamNameList(){
		// A new list is built on every call, so callers may change it freely.
		ArrayList<String> list = new ArrayList<String>();
		
		list.add(Param.DatabaseName.toString());
		
		list.add(Param.TomcatServer.toString());
		list.add(Param.DatabaseServer.toString());
		list.add(Param.JQueueServer.toString());
		list.add(Param.JQueueDBServer.toString());
		
		list.add(Param.ClientCurrency.toString());
		list.add(Param.ClientCurrencySymbol.toString());
		
		return list;
	}
	//
	public static String getParamNameValue(String param_name, String type, DataTable dt){
		//first, search param_list first, then, go by default
		if(dt != null && dt.getRowCount() > 0){
			String option = "";
			String pipe = "";
			// For NAMELIST_OPTIONS, each matching row adds one "option_val~option_text" entry. For
			// example, rows (A, Alpha) and (B, Beta) give "A~Alpha|B~Beta". For any other type,
			// the first row with set_as_default = 1 wins.
			for(DataRow dr : dt.selectDataRow("param_name", param_name).values()){
				if(type.equals(NAMELIST_OPTIONS)){
					option += pipe + dr.getStr("option_val") + "~" + dr.getStr("option_text");
					pipe = "|";
				}else{
					if(Util.ntoi(dr.get("set_as_default")) == 1){
						return dr.getStr("option_val");
					}
				}
			}
			// When no row matched, or for a non-options type no row was flagged as default, the
			// built-in values below apply.
			if(type.equals(NAMELIST_OPTIONS) && !Util.strEmpty(option)){
				return option;
			}
		}
		
		//defaults, if reaching here, otherwise, return from above respectively
		if(param_name.equalsIgnoreCase(Param.TomcatServer.toString()) 
				|| param_name.equalsIgnoreCase(Param.DatabaseServer.toString())){
			return type.equals(NAMELIST_OPTIONS) ? 
					DBServerList(true) : "192.168.10.14";
		}else if(param_name.equalsIgnoreCase(Param.JQueueServer.toString()) 
				|| param_name.equalsIgnoreCase(Param.JQueueDBServer.toString())){
			return type.equals(NAMELIST_OPTIONS) ? 
					JQServerList(true) : "192.168.10.12";
		}else if(param_name.equalsIgnoreCase(Param.DatabaseType.toString()) 
				|| param_name.equalsIgnoreCase(Param.JQueueDBType.toString())){
			return type.equals(NAMELIST_OPTIONS) ? 
					"POSTGRE~Postgre" : "POSTGRE";
		}else if(param_name.equalsIgnoreCase(Param.ClientCurrency.toString())){
			return type.equals(NAMELIST_OPTIONS) ? 
					"GBP|Euro|Dollar|Yen|Views|Clicks|#SPECIFY#~Specify" : "GBP";
		}else if(param_name.equalsIgnoreCase(Param.ClientCurrencySymbol.toString())){
			return type.equals(NAMELIST_OPTIONS) ? 
					"#pound#~&pound;|#euro#~&euro;|$|##yen;~&yen;|Views|Clicks|#SPECIFY#~Specify" : "#pound#";
		}else if(param_name.equalsIgnoreCase(Param.DownloadToFTP.toString())){
			// DownloadToFTP and HasMaintenanceModule return this option list whatever the
			// requested type is.
			return "0~No|1~Yes";
		}else if(param_name.equalsIgnoreCase(Param.HasMaintenanceModule.toString())){
			return "0~No|1~Yes";
		}
		// Names with no built-in default give an empty string, never null.
		return "";
	}
	//
	protected String BuildDatabaseURL(String databaseType, String dbserver, String user, String pass, String db, String port){
		//the port is only used for PostgreSQL and Oracle URLs
		if(databaseType.equals(DBConnect.POSTGRE) || databaseType.equals(DBConnect.POSTGRE_XL)){
			if(!Util.strEmpty(port)){
				port = ":" + port;
			}else{
				port = ":5432";		//include default port so the databaseURL will not have NULL in it
			}
			return "jdbc:postgresql://" + dbserver 
					+ port
					+ "/" + db + "?user=" + user + "&password=" + pass;
		}else if(databaseType.equals("MYSQL")){
			return "jdbc:mysql://" + dbserver + "/" + db + "?user=" + user + "&password=" + pass;
		}else if(databaseType.equals("MSSQL")){
			//jdbc:sqlserver://[serverName[\instanceName][:portNumber]][;property=value[;property=value]]
			return "jdbc:sqlserver://" + dbserver 
					+ ";databaseName=" + db
					+ ";user=" + user
					+ ";password=" + pass;
		}else if(databaseType.equals("ORACLE")){
			return "jdbc:oracle:thin:" + user + 
					"/" + pass + 
					"@" + dbserver + 
					":" + (Util.strEmpty(port)? "1521" : port) + 
					":" + db;
		}else{
			// An unknown type yields this message text in place of a URL, and no exception is
			// thrown.
			return "Unknown databaseType: " + databaseType;
		}
	}
	
	//ordinal of the param in enum Param
	//Do NOT alter order of existing enums, ONLY add new element(s)
	public static int getParamOrder(String param){
		try {
		    // valueOf is case sensitive and throws on null. Only an unknown name is caught, and it
		    // maps to -1.
		    return Param.valueOf(param).ordinal();
		} catch (IllegalArgumentException e) {
			System.out.println("Invalid parameter: " + param);
			return -1;
		}
	}
	
	//---------------- for dataset getX methods
	protected String getParameter(Param param){		//in here, return empty string instead of null
		return getParameter(param, "");
	}
	protected String getParameter(Param param, String def){		//in here, return the specified default instead of null
		return getParameter(param.toString(), def);
	}
	protected String getParameter(String param, String def){		//in here, return the specified default instead of null
		// A key that is present with an empty value returns "" rather than def. The URL and folder
		// getters therefore test for an empty string before falling back.
		Object v = params.get(param);
		return v == null ? def : v.toString();
	}
	
	//
	//TomcatServer
	public String getTomcatServer(){
		return getParameter(Param.TomcatServer, TomcatServer);
	}
	//TomcatTempFolder
	public String getTomcatTempFolder(){
		return getParameter(Param.TomcatTempFolder, Util.isUnix() ? ExtractFolderUnix : ExtractFolderWin);
	}
	
	//
	public String getMainDB(){
		return getParameter(Param.MainDB, MAINDB);
	}
	public String getMainSchema(){
		return getParameter(Param.MainSchema, "main_schema");
	}
	
	//DatabaseType
	public String getDatabaseType(){
		return getParameter(Param.DatabaseType, "POSTGRE");
	}
	//DatabaseServer
	public String getDatabaseServer(){
		return getParameter(Param.DatabaseServer, DBServer);
	}
	//DatabaseName
	public String getDatabaseName(){
		return getParameter(Param.DatabaseName, MAINDB);
	}
	//DatabaseUser
	public String getDatabaseUser(){
		return getParameter(Param.DatabaseUser, "postgres");
	}
	//DatabasePwd
	public String getDatabasePwd(){
		String pwd = getParameter(Param.DatabasePwd, "<DATABASE_PASSWORD>");
		return pwd.equalsIgnoreCase("#DEFAULT#") ? "<DATABASE_PASSWORD>" : pwd;		//#DEFAULT# maps to the default password
	}
	public String getDatabaseURL(){
		// A stored URL takes priority over every individual connection field.
		String url = getParameter(Param.DatabaseURL);		//without default value, so if not defined, build it
		if(Util.strEmpty(url)){
			url = BuildDatabaseURL(getDatabaseType(), getDatabaseServer(), getDatabaseUser(), getDatabasePwd(), getDatabaseName(), getDatabasePort());
		}
		return url;
	}
	//DatabaseSchema
	public String getDatabaseSchema(){
		String schemaName = getParameter(Param.DatabaseSchema, "");
		// An empty value or "default" gives "schema" plus the key left-padded to 3 digits, for
		// example key 7 gives "schema007". On the main database, or when dataset_key <= 0, the
		// result is an empty string.
		if(Util.strEmpty(schemaName) || schemaName.equalsIgnoreCase("default"))		//if schema NOT defined, auto add one for this dataset_key unless on the mainDB
			schemaName = (dataset_key > 0 && !getDatabaseName().equals(MAINDB)) ? "schema" 
					+ Util.lpad(dataset_key + "",'0',3) : "";
		else
			schemaName = schemaName.toLowerCase();				//for schema, always lower cases
		
		return schemaName;		//may be empty
	}
	//DatabasePort
	public String getDatabasePort(){		//for PG port
		return getParameter(Param.DatabasePort, "");
	}
	//DatabaseTempFolder
	public String getDatabaseTempFolder(){
		return getParameter(Param.DatabaseTempFolder, Util.isUnix() ? TempFolderUnix : TempFolderWin);
	}
	public boolean getDatabaseAutoCheckRemote(){
		return getParameter(Param.DatabaseAutoCheckRemote, "NO").equalsIgnoreCase("YES");
	}
	public String getPSQLCommand(){
		return getParameter(Param.PSQLCommand, "psql");		//e.g. psql, /home/tomcat8/postgres92/bin/psql, /usr/bin/psql, /home/postgres/...
	}
	//
	//JQueueServer
	public String getJQueueServer() throws UnknownHostException{
		return getJQueueServer(true);
	}
	public String getJQueueServer(boolean translate) throws UnknownHostException{
		//localhost is translated to the host name instead of an ip address
		String host = getParameter(Param.JQueueServer, JQServer);
		if(translate && host.equalsIgnoreCase("localhost")){
			// Translation turns "localhost" into this machine's host name, which can throw
			// UnknownHostException.
			host = InetAddress.getLocalHost().getHostName();
		}
		return host;
	}
	//
	//JQueueDBType
	public String getJQueueDBType(){
		return getParameter(Param.JQueueDBType, "POSTGRE");
	}
	//JQueueDBServer
	public String getJQueueDBServer(){
		return getParameter(Param.JQueueDBServer, JQServer);
	}
	//JQueueDBName
	public String getJQueueDBName(){
		return getParameter(Param.JQueueDBName, MAINDB);
	}
	//JQueueDBUser
	public String getJQueueDBUser(){
		return getParameter(Param.JQueueDBUser, "postgres");
	}
	//JQueueDBPwd
	public String getJQueueDBPwd(){
		String pwd = getParameter(Param.JQueueDBPwd, "<DATABASE_PASSWORD>");
		return pwd.equalsIgnoreCase("#DEFAULT#") ? "<DATABASE_PASSWORD>" : pwd;		//#DEFAULT# maps to the default password
	}
	//JQueueDBPort
	public String getJQueueDBPort(){		//for PG port
		return getParameter(Param.JQueueDBPort, "");
	}
	public String getJQueueDBURL(){
		String url = getParameter(Param.JQueueDBURL);		//without default value, so if not defined, build it
		if(Util.strEmpty(url)){
			url = BuildDatabaseURL(getJQueueDBType(), getJQueueDBServer(), getJQueueDBUser(), getJQueueDBPwd(), getJQueueDBName(), getJQueueDBPort());
		}
		return url;
	}
	//JQueueSchema
	public String getJQueueSchema(){
		return getParameter(Param.JQueueSchema, "");
	}
	//JQueueSocket
	public int getJQueueSocket(){
		// When the parameter is not set, this returns -1.
		return Util.atoi(getParameter(Param.JQueueSocket, "-1"));
	}
	//DBMultiProcess
	public int getDBMultiProcess(){
		return Util.atoi(getParameter(Param.DBMultiProcess, "-1"));
	}
	
	//JQueueTempReadFolder
	public String getJQueueTempReadFolder(final String server){
		String folder = getParameter(Param.JQueueTempReadFolder);
		
		if(Util.strEmpty(folder)){
			folder = getDatabaseTempFolder();	//default folder on the DB
		}
		// This second check is needed because DatabaseTempFolder can be stored as an empty string,
		// in which case getDatabaseTempFolder returns "".
		if(Util.strEmpty(folder)){
			folder = Util.isUnix() ? TempFolderUnix : TempFolderWin;
		}
		
		//if no setting given in param or DBProcess, patch for live
		if(folder.equals("/var/lib/tomcat7/temp")){
			// server is used only inside this branch. The checks run in this order, so a name
			// containing both "dev" and ".co.za" takes the dev folder.
			final String x = server.toLowerCase();
			if(x.equalsIgnoreCase("localhost")){
				return folder;
			}else if(x.contains("dev")){
				return "/var/lib/tomcat7/temp11";
			}else if(x.contains(".co.za")){
				return "/var/lib/tomcat7/temp";
			}
		
			return "/var/lib/tomcat7/temp14";		//default value for liveX	
		}
		
		return folder;
	}
	
	//JQueueTempWriteFolder
	public String getJQueueTempWriteFolder(){
		String folder = getParameter(Param.JQueueTempWriteFolder);
		if(Util.strEmpty(folder)){
			folder = getDatabaseTempFolder();	//default folder on the DB, 
		}
		if(Util.strEmpty(folder)){
			folder = Util.isUnix() ? TempFolderUnix : TempFolderWin;
		}
		return folder;
	}
	
	//JQueueInstallFolder
	public String getJQueueInstallFolder(){
		String folder = getParameter(Param.JQueueInstallFolder, "");
		String os = System.getProperty("os.name").toLowerCase();
		
		// On Windows the path always ends in "\lib". For example, "D:\jq\" and "D:\jq" both become
		// "D:\jq\lib".
		if(Util.isWin(os)){
			if(Util.strEmpty(folder)){
				folder = "C:\\jqueue\\lib";
			}else{
				if(folder.endsWith("\\"))
					folder = folder.substring(0, folder.length() - 1);
				if(!folder.endsWith("\\lib"))
					folder += "\\lib";
			}
				
			return folder;
		}else{
			if(Util.strEmpty(folder)){
				folder = Util.isMac(os) ? "/Users/user/apps/jqueue" : "/usr/share/jqueue";
			}
			File jqFolder = new File(folder);
			// A configured or platform default folder that does not exist is replaced by this
			// fixed path, whose own existence is not checked. A trailing "/" is removed
			// afterwards.
			if(!jqFolder.exists()){
				folder = "/home/tomcat8/jqueue";		//use default for live
			}
			if(folder.endsWith("/"))
				folder = folder.substring(0, folder.length() - 1);
			return folder;
		}
	}
	//JQueueStartScript
	public String getJQueueStartScript(){
		String command = getParameter(Param.JQueueStartScript, "");
		// A stored command is returned as it is. Otherwise one is built from the install folder.
		if(Util.strEmpty(command)){
			String folder = getJQueueInstallFolder();
			String os = System.getProperty("os.name").toLowerCase();
			if(Util.isWin(os)){		//Windows
				command = "javaw -Xms2048m -Xmx4096m -jar \"" + folder + "\\ZincAppJQueue.jar\"";
			}else{		//Linux
				command = "sh " + folder + "/bin/jqueue-j.sh start " + folder;
			}
		}
		Util.tempMsg("getJQueueStartScript: " + command);
		return command;
	}
	//JQueueStopScript
	//Purpose
	//param: 
	//	2 kill all running java (4wrong process is running)
	public String getJQueueStopScript(final int param){
		String command = getParameter(Param.JQueueStopScript, "");
		if(Util.strEmpty(command)){
			String os = System.getProperty("os.name").toLowerCase();
			if(Util.isWin(os)){		//Windows
				// param 2 deletes every java/javaw process. Any other value deletes only those
				// whose command line matches jqueue. On Linux param is ignored.
				command = param == 2 ? 
						"wmic process where \"(Caption='javaw.exe' OR Caption='java.exe')\" DELETE" : 
						"wmic process where \"(Caption='javaw.exe' OR Caption='java.exe') AND CommandLine like '%%jqueue%%'\" DELETE";		//kill all java jqueue on servers
			}else{		//Linux
				String folder = getJQueueInstallFolder();
				command = "sh " + folder + "/bin/jqueue-j.sh stop " + folder;
			}
		}
		Util.tempMsg("getJQueueStopScript: " + command);
		return command;
	}
	
	//------------------------
	//ClientStyleSheet
	public String getClientStyleSheet(){
		return getParameter(Param.ClientStyleSheet, "/client/ds" + dataset_key + "_StyleSheet.css");
	}
	//ClientJScript
	public String getClientJScript(){
		return getParameter(Param.ClientJScript, "/client/ds" + dataset_key + "_JScript.js");
	}
	//ClientCurrency
	public String getClientCurrency(){
		String c = getParameter(Param.ClientCurrency, "GBP");
		// Only these two tokens, matched without regard to case, map to real symbols.
		if(c.equalsIgnoreCase("#euro#"))
			c = "\u20AC";
		else if(c.equalsIgnoreCase("#pound#"))
			c = "\u00A3";
		else		//for $ and Yen etc
			c = c.replace("##", "&");
		return c;
	}
	//ClientCurrencySymbol
	public String getClientCurrencySymbol(){
		String c = getParameter(Param.ClientCurrencySymbol, "#pound#");
		if(c.equalsIgnoreCase("#euro#"))
			c = "\u20AC";
		else if(c.equalsIgnoreCase("#pound#"))
			c = "\u00A3";
		else		//for $ and Yen etc
			c = c.replace("##", "&");
		return c;
	}
	//ClientLogo
	public String getClientLogo(){
		return getParameter(Param.ClientLogo, "/client/ds" + dataset_key + "_Logo.png");
	}
	//ClientLogo2
	public String getClientLogo2(){
		return getParameter(Param.ClientLogo2, "/client/ds" + dataset_key + "_Logo2.png");
	}
	//ClientFTPFolder
	public String getClientFTPFolder(){
		return getParameter(Param.ClientFTPFolder, Util.isUnix() ? "/data01/sftp/home/ds" + dataset_key : "C:\\temp");
	}
	//EMail server & accounts
	//AppContactEmailHost
	public String getAppContactEmailHost(){
		return getParameter(Param.AppContactEmailHost, "localhost");
	}
	//AppContactEmail, in case of the value in Database is null or empty...
	public String getAppContactEmail(){
		return getParameter(Param.AppContactEmail, "contact@company.example");
	}
	//AppNoReplyEmail
	public String getAppNoReplyEmail(){
		return getParameter(Param.AppNoReplyEmail, "noreply@company.example");
	}
	//EmailAccount
	public String getEmailAccount(){
		return getParameter(Param.EmailAccount, "");
	}
	//EmailAccountPwd
	public String getEmailAccountPwd(){
		return getParameter(Param.EmailAccountPwd, "");
	}

	//DownloadToFTP
	public boolean getDownloadToFTP(){
		String flag = getParameter(Param.DownloadToFTP);
		if(Util.strEmpty(flag)){
			// If the flag is unset or empty, it is on only when the Tomcat server equals this one
			// fixed value.
			flag = getTomcatServer().equals("192.168.10.13") ? "1" : "0";
		}
		
		return flag.equals("1");
	}
	
	//HasMaintenanceModule
	public boolean getHasMaintenanceModule(){
		return getParameter(Param.HasMaintenanceModule, "0").equals("1");
	}
	
	//for description
	public String getDescription(final String key_name){
		// Returns null when the key is absent.
		return description_bundle.getProperty(key_name);
	}
	public String getDescription(final String key_name, final String add_info){
		if(!Util.strEmpty(add_info)){
			// The "key_info" form is tried first. For example, ("title", "fr") looks up "title_fr"
			// and falls back to "title" when that lookup is empty.
			String str = description_bundle.getProperty(key_name + "_" + add_info);
			if(!Util.strEmpty(str)) return str;
		}
		
		return description_bundle.getProperty(key_name);
	}
}
