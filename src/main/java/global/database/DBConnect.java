/*
 * Manages one JDBC connection to a PostgreSQL or Postgres-XL database and runs the SQL held in the
 * shared `query` field. Connection settings come from an Authentication's dataset parameters or
 * from a mainDB properties file; setting them closes any open connection, and the run methods
 * reopen it lazily. Each run puts a SET SEARCH_PATH statement for the schema before the query,
 * executes, and logs timing at the current watch level. Results either stay in `resultSet` for the
 * caller to read and close, or are copied into DataTables of the DataSet `ds`, which setDataSet
 * must supply before any table-loading call. Run failures go into `message` and are rethrown only
 * when doesThrowError returns true; the static helpers build SQL literals and add total and
 * percentage data to tables.
 */
package global.database;

import global.util.Authentication;
import global.util.DataRow;
import global.util.DataSet;
import global.util.DataTable;
import global.util.DatasetParameter;
import global.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class DBConnect {
    
    /**
     * Used as the default dataset name, as the base name of the properties file that setMainDB
     * reads, and as the default database name.
     */
    public static String MAINDB = "mainDB";
    
    /**
     * Stays -1 for the main database; setMainDB passes -1, and setClientConnection falls back to
     * the main database whenever the authenticated dataset key is not positive.
     */
    protected int datasetKey = -1;
    protected String datasetName = MAINDB;
    protected Connection con = null;
    protected String server = "";
    protected String databaseType = "";
    protected String databasePort = "";
    protected String databaseName = "";
    protected String schemaName = "";
    protected String databaseURL = "";
    protected String query = "";
    protected String message = "";
    protected String error_type = "";
    protected ResultSet resultSet = null;
    protected Statement resultStatement = null;
    protected PreparedStatement statement = null;
    protected DataSet ds;
    /**
     * Rows per round trip, passed to setFetchSize in runSqlResult and runStatementResult. With the
     * PostgreSQL driver, batched fetching only applies while autocommit is off.
     */
    protected int fetchSize = 500; 
    protected boolean debug = false;
    protected boolean isDebug = true;
    protected boolean isUserAdmin = false;
    private int watchingQuery = LOG_QUERY_LONG; // logs queries longer than 3 seconds
    /**
     * Log level for the next query only. logTiming copies watchingQuery back into it after every
     * timed query, so displayThisQuery affects exactly one query, and setWatchingQuery takes
     * effect only after the next logTiming.
     */
    protected int watchingQuerySwitch = watchingQuery; // logs queries longer than 3 seconds
    /**
     * When true, logTiming does not print the SQL text of a query that takes over
     * LOG_QUERY_LONG_TIME. The flag is reset after each timed query.
     */
    protected boolean knownLongQuery = false;
    protected boolean connected = false;  
    protected boolean queryHistoryFlag = false;  
    /**
     * Grows by one separator plus the query text per logged query while queryHistoryFlag is set,
     * and is emptied only by clearQueryHistory.
     */
    protected String queryHistory = "";
    protected String jobID = "";
    
    /**
     * The levels work as thresholds compared with >=: 10 or more prints the full SQL and its
     * timing, 7 to 9 prints the caller and timing, 5 to 6 reports only slow queries, and 0 turns
     * off error printing in getExceptionMsg.
     */
    public static int LOG_QUERY_FULL = 10;
    public static int LOG_QUERY_TIMING = 7;
    public static int LOG_QUERY_LONG = 5;
    public static int LOG_QUERY_NONE = 0;
    /**
     * Both values are in milliseconds. Above LOG_QUERY_LONG_TIME2 a "Long query" line is printed;
     * above LOG_QUERY_LONG_TIME the SQL text is printed as well, unless the query is marked as
     * known.
     */
    protected static int LOG_QUERY_LONG_TIME = 60000;
    protected static int LOG_QUERY_LONG_TIME2 = 3000;
    
    public static String QUEUEING = "QUEUEING";
    public static String RUNNING = "RUNNING";
    public static String DONE = "DONE";
    public static String ERROR = "ERROR";
    public static String STOPPED = "STOPPED";
    public static String CANCELLED = "CANCELLED";
    public static String STOPPING = "STOPPING";
    public static String CANCELLING = "CANCELLING";
    
    /**
     * openDatabase and BuildDatabaseURL match these values exactly, case included; any other type
     * yields no connection.
     */
    public static String POSTGRE = "POSTGRE";
    public static String POSTGRE_XL = "POSTGRE_XL";
    
    public String getDatabaseType() {return databaseType;}
    public boolean isDatabaseXL() {return databaseType.equalsIgnoreCase(POSTGRE_XL);}
    public String getDatabaseURL() {return databaseURL + ", schema: " + schemaName;}
    
    /**
     * The fallback covers a null authentication, a non-positive dataset key, or missing
     * parameters. Only settings are changed here and the connection stays closed until the next
     * openConnection. Exceptions do not propagate; they end up only in message.
     */
    public void setClientConnection(Authentication authen) {
        try {
            if(authen == null || authen.getDataset() <= 0 || authen.getDatasetParam() == null) setMainDB();
            else {
                DatasetParameter param = authen.getDatasetParam();
                setDatabaseConnection(authen.getDataset(), authen.getDatasetName(), param.getDatabaseSchema(),
                        param.getDatabaseType(), param.getDatabaseURL(), param.getDatabaseName(), param.getDatabasePort());  
            }
        } catch (Exception e) {
            System.out.println("Error in setClientConnection: " + e.toString());
            e.printStackTrace();
            message = "Error in setClientConnection: " + e.toString();
        }
    }
    
    /**
     * Same as setClientConnection but with the job-queue parameters and no fallback. A null
     * authentication or parameter object raises a NullPointerException, which is caught and
     * recorded in message.
     */
    public void setJQueueConnection(Authentication authen) {
        try {
            DatasetParameter param = authen.getDatasetParam();
            setDatabaseConnection(authen.getDataset(), authen.getDatasetName(), param.getJQueueSchema(),
                    param.getJQueueDBType(), param.getJQueueDBURL(), param.getJQueueDBName(), param.getJQueueDBPort());  
        } catch (Exception e) {
            System.out.println("Error in setJQueueConnection: " + e.toString());
            e.printStackTrace();
            message = "Error in setJQueueConnection: " + e.toString();
        }
    }
    
    /**
     * A null or empty url leaves the current URL unchanged. Each "(and)" becomes "&". An open
     * connection is kept, so the new URL only takes effect after the connection is closed.
     */
    public void setDatabaseHost(String url) {
        if(!Util.strEmpty(url)) {                     
            databaseURL = url.replace("(and)", "&");
        }
    }
    
    public void setMainDB() {
        String clientName = MAINDB;
        message = "";
        String folder = System.getProperty("user.dir");
        String separator = Util.fileSeparator();
        // Removes the separator plus "bin" (4 characters), so a working folder /app/bin resolves
        // the file /app/properties/mainDB.properties.
        if (folder.endsWith(separator + "bin"))  folder = folder.substring(0, folder.length()-4);
        Properties proj = new Properties();
        try (FileInputStream input = new FileInputStream(folder + separator + "properties" + separator + clientName +".properties")) {
            proj.load(input);
            // Missing properties get the defaults shown. In the url property each "#eq#" becomes
            // "=", and an empty url makes the overload build one from the other parts.
            setDatabaseConnection(-1, MAINDB, "", proj.getProperty("databaseType", POSTGRE),
                    proj.getProperty("server", "localhost"), proj.getProperty("user", "postgres"), 
                    proj.getProperty("password", "CHANGE_ME"), proj.getProperty("database", MAINDB), 
                    proj.getProperty("port", ""), proj.getProperty("url", "").replace("#eq#", "="));	
        } catch (FileNotFoundException e) {						
            // A missing file falls back to built-in defaults and leaves a "Warning:" message. Any
            // other failure, such as a load error or an empty server, leaves an "Error:" message
            // and no settings applied.
            System.out.println("Properties file not found " + e.toString());
            System.out.println("User dir = " + folder);
            message = "Warning: Properties file not found: User dir = " + folder + separator + "properties" + separator + clientName +".properties";
            try {
                message += Util.lineSeparator() + "Try to use default settings, db password may not be correct.";
                setDatabaseConnection(-1, MAINDB, "", POSTGRE, "localhost", "postgres", 
                        "CHANGE_ME", MAINDB, "", "");
            } catch (Exception e1) {
                message += Util.lineSeparator() + "Error: Cannot use default setting connect to " 
                            + MAINDB + ". " + e1.toString();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            message = "Error: Cannot use connect to " + MAINDB + ". " + e.toString();
        }
    }

    public void setDatabaseConnection(int key, String name, String schema, String dbType, String host, 
            String user, String password, String dbName, String port, String url) throws Exception {     
        server = host;
        if(Util.strEmpty(server)) throw new Exception("Empty server host");
        if (Util.strEmpty(url)) url = BuildDatabaseURL(dbType, dbName, user, password, port);
        setDatabaseConnection(key, name, schema, dbType, url, dbName, port);
    }
    
    public void setDatabaseConnection(int key, String name, String schema, String dbType, String url, String dbName, 
            String port) throws Exception {	
        // Closing first makes the next openConnection use the new settings. Fields are assigned
        // before the checks, so if a check throws they hold the rejected values and the connection
        // stays closed. An empty schema is allowed; getPreStatement then uses public.
        closeConnection();
        datasetKey = key;
        datasetName = name;
        schemaName = schema;
        databaseType = dbType;
        databaseName = dbName;
        databasePort = port;
        databaseURL = url;
        if(Util.strEmpty(datasetName)) throw new Exception("Empty data set name");
        if(Util.strEmpty(databaseType)) throw new Exception("Empty database type");
        if(Util.strEmpty(databaseURL)) throw new Exception("Empty database URL");
        if(Util.strEmpty(databaseName)) throw new Exception("Empty database name");
    }
        
    /**
     * Returns the default unchanged here. doesThrowError decides whether run and open failures are
     * rethrown as SQLException or only recorded in message.
     */
    protected String getProjectAttribute(String projID, String att, String def) {return def;}

    protected boolean doesThrowError() {return false;}
    
    public void setErrorType(String type) {error_type = type;}
    
    /**
     * ds must have been set through setDataSet, otherwise this throws NullPointerException.
     */
    public void initDataSet() {ds.clear();}
    
    public void setDebug(boolean flag) {
        debug = flag;
        isDebug = true;
    }
    
    public void setWatchingQuery(int level) {watchingQuery = level;}
    
    public void displayThisQuery() {watchingQuerySwitch = LOG_QUERY_FULL;}
    
    public void setDatabaseName(String name) {databaseName = name;}
    
    public void setIsUserAdmin(boolean flag) {isUserAdmin = flag;}
    
    public boolean isDebug() {return isDebug;}
    
    public int getWatchingQuery() {return watchingQuery;}
        
    protected String BuildDatabaseURL(String type, String db, 
            String user, String pass, String port) { 
        // An empty type falls back to the current databaseType. An unknown type returns plain text
        // rather than a JDBC URL; that text is stored as the URL, and openDatabase then refuses it
        // by type.
        if (Util.strEmpty(type)) type = databaseType;
        if (type.equals(POSTGRE) || type.equals(POSTGRE_XL)) {
            if (!Util.strEmpty(port)) port = ":" + port; else port = ":5432";
            return "jdbc:postgresql://" + server + port+ "/" + db + "?" +
                    "user=" + user + "&password=" + pass;
        }
        
        // Default
        return "Unknown databaseType: (" + type + ")";
    }
    
    // Connection string with the password parameter hidden, for messages and logs
    private String maskedDatabaseURL() {
        // The match ignores case and stops at the next "&", so "?user=u&password=abc&ssl=true"
        // becomes "?user=u&password=***&ssl=true".
        if (databaseURL == null) return null;
        return databaseURL.replaceAll("(?i)(password=)[^&]*", "$1***");
    }
    
    public boolean openConnection() throws SQLException {
        // The existing connection is reused only when the connected flag is set and the driver
        // connection is still open; otherwise openDatabase connects again.
        if(connected && con != null && !con.isClosed()) return true;
        else return openDatabase();
    }
    
    public boolean closeConnection() {		
        // connected is cleared first, so the next openConnection always goes through openDatabase.
        // Closing runs in order result set, prepared statement, connection; if one close throws,
        // the later ones are skipped and false is returned.
        connected = false;
        try {
            if (resultSet != null) resultSet.close();
            if (statement != null) statement.close();
            if (con != null) con.close();
            return true;
        }  catch( Exception e ) {
            message =  "Database connection error: Cannot close connect"; 
            System.out.println("Connenction string: " + maskedDatabaseURL() + "\n" + message + ": " +  "\n" + e);
            return false;
        }
    }
    
    /**
     * Closes the results left by runSqlResult or executeSqlResult but keeps the connection open.
     */
    public void closeResultSet() {
        try {			  
            if (resultSet != null) resultSet.close();
            if (resultStatement != null) resultStatement.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    public boolean openDatabase() throws SQLException {
        // The connected flag is set again here because it may have been cleared while the driver
        // connection stayed open.
        if (con != null && !con.isClosed()) {
            connected = true;
            return connected;
        }
        connected = false;
        try {
            if (databaseType.equals(POSTGRE) || databaseType.equals(POSTGRE_XL)) {
                // message is set to the step name before each step, so a failure text is attached
                // to the step that failed.
                message = "Loading org.postgresql.Driver";
                Class.forName("org.postgresql.Driver");
                message = "DriverManager.getConnection";
                con = DriverManager.getConnection(databaseURL);
                // Autocommit is switched on for every new connection; runSqlResult and
                // runStatementResult turn it off per call.
                con.setAutoCommit(true);
                connected = true;
            } else {
                message = "Database connection error: Unknown database type: (" + databaseType +
                    "). Connenction string:" + maskedDatabaseURL();
                System.out.println("Cannot openDatabase: " + message);
                return false;
            }
        } catch (Exception e) {		
            // Normally message still holds the step label and the failure is appended to it; the
            // first branch covers a failure before any label was set. Unless doesThrowError is
            // true, the method returns false.
            if (Util.strEmpty(message)) message =  "Database connection error: Cannot connect: " + e.toString()  +
                    ". Connenction string:" + maskedDatabaseURL();
            else message += " Cannot connect: " + e.toString() + ". Connenction string:" + maskedDatabaseURL(); 
            System.out.println(message + ": " +  e.toString() + ". Connenction string:" + maskedDatabaseURL());						
            if (this.doesThrowError()) throw new SQLException(e);
        }	
        return connected;
    }
    
    public String getErrorMsg() {return (message == null? "" : message);}
    
    public String getFormattedErrorMsg() {
        if (Util.strEmpty(message)) return "";
        String text = message;
        // Drops the driver class prefix up to the first colon, so
        // "org.postgresql.util.PSQLException: ERROR: relation x does not exist" becomes "ERROR:
        // relation x does not exist".
        if (text.startsWith("org.postgresql")) {
            int ind = text.indexOf(":");
            if (ind > 0) text = text.substring(ind+1).trim();
        }
        return text;
    } 
    
    public String getQuery() {return getExecutingQuery();}
    
    public String getErrorMessage() {
        if (message == null) message = "";
        // A JQUEUE_JOB error type returns the raw message once and then resets the type. Admins
        // get the dataset, schema, message and SQL; other users get only the dataset name and the
        // caller location.
        if (error_type.equalsIgnoreCase("JQUEUE_JOB")) {
            error_type = "";
            return message;
        }
        if (isUserAdmin) return "Error when running query under " + datasetName + "(" + schemaName + "): " +
                message + ". \nsql: " + query;
        else return "Database query error under " + datasetName + ". " + getQueryCaller();
    }
    
    public String getJobID() {return jobID;}
    public void setJobID(int id) {jobID = id+"";}
    
    public Connection getConnection() {return con;}
    
    protected String getExceptionMsg(Exception e) {
        String msg = e.toString();
        // If toString returns null, the message falls back to the first stack frame. At any level
        // above none, the printed query includes the SET SEARCH_PATH prefix; cancelled statements
        // only print a short note.
        if (msg == null) {
            msg = "Unknown error";
            StackTraceElement[] stackTrace = e.getStackTrace();
            if(stackTrace.length != 0) {
                msg = stackTrace[0].toString();
            }
        }
        if (watchingQuerySwitch > LOG_QUERY_NONE) {
            if (msg.indexOf("canceling statement due to user request") >= 0) {
                System.out.println("User cancelled the query");
            } else {
                System.out.println(databaseName + " " + getPreStatement() + getExecutingQuery());
                System.out.println(msg);
                System.out.println("Query Error: " + getQueryCaller());
            }
        }
        return msg;
    }
    
    public int getDatasetKey() {return datasetKey;}
    
    public String getDatasetName() {return datasetName;}
    public String getDabaseName() {return databaseName;}
    public String getSchema() {return schemaName;}
    protected String getUser() {return "other";}
    
    public void clearQueryHistory() {queryHistory = "";}
    public String getQueryHistory() {return databaseName + " " + getPreStatement() + queryHistory;} 
    public void setQueryHistoryFlag(boolean flag) {queryHistoryFlag = flag;}
    
    public void setDataSet(DataSet ds) {this.ds = ds;}
    public DataTable getDataTable(String table) {return ds.getTable(table);}
    public void removeDataTable(String table) {ds.removeTable(table);}
    
    protected String getQueryCaller() {
        String method = "";
        // getClass gives the runtime class, so a subclass instance matches frames of the subclass
        // and not of DBConnect.
        String cls = getClass().getName();
        Throwable t = new Throwable();
        StackTraceElement[] elements = t.getStackTrace();
        int i = 0;
        for (StackTraceElement e: elements) {
            // The first frame whose class equals the runtime class gives the method name and line;
            // the frame after it, which is its caller, is appended.
            if (e.getClassName().equals(cls)) {
                method = e.getMethodName() + "(" + e.getLineNumber() +")";
                if (i + 1 < elements.length) {
                    StackTraceElement e2 = elements[i+1];
                    method += " " + e2.getMethodName() + "(" + e2.getLineNumber() +")";
                }
                break;
            }
            i++;
        }
        return " " + method;
    }
    
    protected void logQuery(Date start) {
        // History is recorded at every log level, before the level checks.
        if (queryHistoryFlag) queryHistory += "\n----------------------\n" + query + ";";
        if (watchingQuerySwitch >= LOG_QUERY_FULL) {
            System.out.println("@" + dateStr(start) + " : " + query);
        } else if (watchingQuerySwitch >= LOG_QUERY_TIMING) {
            // Printed without a newline; logTiming's " done: ..." completes the same line.
            System.out.print("Query " + getQueryCaller());
        }
    }
    
    protected void logTiming(Date start) {
        if (watchingQuerySwitch >= LOG_QUERY_FULL) System.out.println("Query done: " + Util.diff(start));
        else if (watchingQuerySwitch >= LOG_QUERY_TIMING) System.out.println(" done: " + Util.diff(start));
        else if (watchingQuerySwitch >= LOG_QUERY_LONG) {
            // Example at level 5: a 5000 ms query is over 3000 ms, so a "Long query" line is
            // printed; the SQL text is printed only above 60000 ms and only when knownLongQuery is
            // false.
            Date now = new Date();
            long d = now.getTime() - start.getTime();
            if(d > LOG_QUERY_LONG_TIME2 ) {
                if (!knownLongQuery && (d > LOG_QUERY_LONG_TIME)) System.out.println("@" + dateStr(start) + " : " + query);
                System.out.println("Long query" + (knownLongQuery? "(known)":"") + " " 
                		+ getQueryCaller() + " done: " + Util.diff(start, now, d));
            }
        }
        // The reset runs after every timed query. When a query fails, logTiming is skipped, so a
        // raised level and a known-long flag carry over to the next query.
        watchingQuerySwitch = watchingQuery;
        knownLongQuery = false;
    }
    
    public void setAutoCommit(boolean flag) throws SQLException {
        // Does nothing if the connection cannot be opened.
        if (openConnection()) con.setAutoCommit(flag);
    }
    
    /**
     * Requires a connection that has already been opened; con is used directly.
     */
    public void commit() throws SQLException {con.commit();}
    
    protected String getPreStatement() {
        // The schema is quoted with sqlStr, so schema sales gives "SET SEARCH_PATH TO 'sales'; \n
        // ".
        if (Util.strEmpty(schemaName)) return "SET SEARCH_PATH TO 'public'; \n ";
        else return "SET SEARCH_PATH TO " + sqlStr(schemaName) + "; \n ";
    }
    
    protected String getExecutingQuery() {return query;}
    
    protected boolean runSql() throws SQLException {
        if (!openConnection()) return false;
        Statement st = null;
        try {
            message = "";
            st = con.createStatement();
            Date start = new Date();
            logQuery(start);
            con.setAutoCommit(true);
            // The search path and the query go out as one multi-statement string, so the schema
            // applies to this execute. True means it ran, whatever it returned.
            st.execute(getPreStatement() + getExecutingQuery());
            logTiming(start); 
            st.close();
            return true;	
        }  catch(Exception e ) {
            message = getExceptionMsg(e);
            if (st != null) st.close();
            if (this.doesThrowError()) throw new SQLException(e);
            else {
                return false;
            }
        }		
    }
    
    protected boolean runSqlResult() throws SQLException {
        return runSqlResult(false);
    }
    
    protected boolean runSqlResult(boolean autoCommit) throws SQLException {
        if (!openConnection()) return false;
        try {
            message = "";
            resultStatement = con.createStatement(
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            Date start = new Date();
            logQuery(start);
            con.setAutoCommit(autoCommit); 
            resultStatement.setFetchSize(fetchSize);
            // The search path is set by a separate execute on the same statement and session, so
            // the query result is not preceded by the SET result.
            if (!Util.strEmpty(getPreStatement())) resultStatement.execute(getPreStatement());
            // resultSet stays open for the caller, who must read it and then close it, for example
            // with closeResultSet or getReturnResult.
            resultSet = resultStatement.executeQuery(getExecutingQuery());
            logTiming(start);
            return true;	
        }  catch(Exception e ) {
            message = getExceptionMsg(e);
            if (this.doesThrowError()) throw new SQLException(e);
            else {
                // Closing the connection when autocommit is off also ends the open transaction;
                // the next call reconnects.
                if (!autoCommit) closeConnection();
                return false;
            }	
        }		
    }
    
    @Deprecated
    protected boolean runStatement() throws SQLException {
        if (!openConnection()) return false;
        boolean flag = false;
        try {
            message = "";
            Date start = new Date();
            logQuery(start);
            con.setAutoCommit(true);
            // Runs the prepared `statement` set up beforehand with no search-path prefix. execute
            // returns true only when the first result is a result set, and that value is what gets
            // returned.
            flag = statement.execute();	
            logTiming(start);
            statement.close();
            return flag;	
        }  catch(Exception e ) {
            message = getExceptionMsg(e);
            if (this.doesThrowError()) throw new SQLException(e);
            else {
                return false;
            }
        }
    }
    
    @Deprecated
    protected boolean runStatementResult() throws SQLException {
        if (!openConnection()) return false;
        try {
            message = "";
            Date start = new Date();
            logQuery(start);
            // Autocommit off lets the driver apply fetchSize. There is no search-path prefix, so
            // the prepared SQL must qualify names itself or rely on the session path.
            con.setAutoCommit(false);
            statement.setFetchSize(fetchSize);
            resultSet = statement.executeQuery();	
            logTiming(start);
            return true;	
        }  catch(Exception e ) {
            message = getExceptionMsg(e);
            if (this.doesThrowError()) throw new SQLException(e);
            else {
                closeConnection();
                return false;
            }
        }
    }
    
    protected boolean runProcess() throws SQLException {
        if (!runSqlResult(true)) return false;
        String result = getReturnResult().toString();
        // The single value returned must start with "SUCCEED" for success; any other text becomes
        // message.
        if (result.startsWith("SUCCEED")) return true;
        else {
            message = result;
            return false;
        }
    }
    
    public Object getReturnResult() throws SQLException {
        Object r = null;
        // Reads column 1 of the first row only, returns null when there are no rows, and always
        // closes the result set.
        if(resultSet.next()) r = resultSet.getObject(1);
        resultSet.close();
        return r;
    }
    
    protected boolean runSql(String table, String dvID) throws SQLException {
        if (!runSqlResult()) return false;
        if (resultSet == null) return false;
        // Fills a DataTable in ds named table, replacing the rows if it already exists.
        addDataTable(table, dvID);
        resultSet.close();
        return true;
    }
    
    protected boolean runSql(DataTable dt, String dvID) throws SQLException {
        if (!runSqlResult()) return false;
        if (resultSet == null) return false;
        // Loads into the given table, which need not belong to ds, after resetting its validation
        // ID and rows.
        dt.setDataValidationID(dvID);
        dt.clear();
        loadIntoDataTable(dt);
        resultSet.close();
        return true;
    }
    
    protected double getDouble(int i) throws SQLException {return resultSet.getDouble(i);}
    
    @Deprecated
    protected boolean runStatementTable(String table, String dvID) throws SQLException {
        if (!runStatementResult()) return false;
        if (resultSet == null) return false;
        addDataTable(table, dvID);
        resultSet.close();
        return true;
    }
    
    public boolean getTableNames(String tableNamePattern, String table) throws SQLException {
        String pattern = "";
        if (!Util.strEmpty(tableNamePattern)) {
            // A pattern that contains "table_name" is used as a raw SQL condition; otherwise it
            // matches as a substring, so "ord" gives " AND table_name LIKE '%ord%'".
            if (tableNamePattern.contains("table_name")) pattern = " AND " + tableNamePattern;
            else pattern = " AND table_name LIKE " + sqlStr("%" + tableNamePattern + "%");
        }
        query = "SELECT table_name FROM information_schema.tables WHERE table_schema=current_schema()" 
                        + pattern + " ORDER BY 1";
        return runSql(table, "tableNamePattern=" + tableNamePattern);
    }
    
    public boolean getTables(String filter, String condition, String table) throws SQLException {
        if (!Util.strEmpty(condition)) condition = " AND (" + condition + ")";
        // filter is used as a lowercase LIKE pattern, so the caller supplies the wildcards. The
        // pg_inherits join with inhrelid IS NULL leaves out tables that inherit from another
        // table. A non-empty condition is added as raw SQL in parentheses.
        query = "SELECT DISTINCT t.table_name\n"
                + " FROM information_schema.tables t\n"
                + " INNER JOIN pg_catalog.pg_class c ON t.table_name=c.relname\n"
                + " LEFT OUTER JOIN pg_catalog.pg_inherits h ON h.inhrelid=c.oid\n"
                + " WHERE h.inhrelid IS NULL AND t.table_schema=current_schema() AND "
                + "lower(t.table_name) LIKE " + sqlStr(filter.toLowerCase()) + condition + "\n"
                + " ORDER BY 1";
        return runSql(table, "filter=" + filter);
    }
    
    public boolean getColumnNames(String tableName, String table) throws SQLException {
        query = "SELECT column_name FROM information_schema.columns WHERE table_name=" + sqlStr(tableName)
                + " AND table_schema=current_schema() ORDER BY ordinal_position";
        return runSql(table, "tableName=" + tableName);
    }
    
    public boolean getColumnNames2(String tableName, String table) throws SQLException {
        // Column names come from result metadata, so any relation on the search path works; the
        // table gets a single COLUMN_NAME column with one row per column.
        query = "SELECT * FROM " + tableName + " t LIMIT 1";
        if (!runSqlResult()) return false;
        ArrayList<String> columns = new ArrayList<String>();
        columns.add("COLUMN_NAME");
        DataTable dt = addToDataSet(table, "table=" + tableName);
        dt.setColumns(columns);		
        ResultSetMetaData rsmd = resultSet.getMetaData(); 
        int columnCount = rsmd.getColumnCount();
        if (columnCount < 1) return false;
        for (int i=0; i< columnCount; i++) {
            Object col[] = {rsmd.getColumnName(i+1)};
            dt.newRow(col);		
        }
        return true;
    }
    
    public boolean getColumnNames(DataTable sourceTable, String table) 
            throws SQLException {
        ArrayList<String>columns = new ArrayList<String>();
        columns.add("COLUMN_NAME");
        // Copies the column names of an in-memory table; no query runs, and the validation ID is
        // built from the target table name.
        DataTable dt = addToDataSet(table, "table=" + table);
        dt.setColumns(columns);
        for (String c: sourceTable.getColumns()) {
            Object col[] ={c};
            dt.newRow(col);
        }
        return true;
    }
    
		
    private DataTable addToDataSet(String table, String dvID) {
        DataTable dt = null;
        // An existing table is kept and cleared rather than replaced, so references to it
        // elsewhere see the new rows.
        if (ds.containTable(table)) {
            dt = ds.getTable(table);
            dt.setDataValidationID(dvID);
            dt.clear();
        } else {
            dt = new DataTable(table, dvID);
            ds.addTable(dt);
        }
        return dt;
    }

    private void addDataToTable(ArrayList<String> columns, DataTable dt, ResultSet rs) throws SQLException {
        // Values are read by position from 1 to n, matching the metadata order used for the column
        // names, and the result set is closed afterwards.
        int columnCount = columns.size();
        while (rs.next()) {
            Object row[] = new Object[columnCount];
            for(int i=0; i< columnCount; i++) {
                row[i] = rs.getObject(i+1);
            }
            dt.newRow(row);		
        }
        rs.close();
    }

    /**
     * columnIndex holds 1-based JDBC column indexes; output column i takes result column
     * columnIndex[i].
     */
    private void addDataToTable(int[] columnIndex, DataTable dt, ResultSet rs) throws SQLException {
        int columnCount = columnIndex.length;
        while (rs.next()) {
            Object row[] = new Object[columnCount];
            for(int i=0; i< columnCount; i++) {
                row[i] = rs.getObject(columnIndex[i]);
            }
            dt.newRow(row);		
        }
        rs.close();
    }
    
    protected void bindDropDownList(String valueColumn, String textColumn, ArrayList<String> valueList, ArrayList<String> textList) 
            throws SQLException {
        // Values are read by column label and appended; the lists are not cleared first.
        if (resultSet == null) return;
        while (resultSet.next()) {
          valueList.add(resultSet.getString(valueColumn));
          textList.add(resultSet.getString(textColumn));
        }
        resultSet.close();
    }
    
    private void addDataTable(String table, String dvID) throws SQLException {
        DataTable dt = addToDataSet(table, dvID);
        loadIntoDataTable(dt);
    }
    
    private void loadIntoDataTable(DataTable dt) throws SQLException {
        ResultSetMetaData rsmd = resultSet.getMetaData(); 
        ArrayList<String> columns = new ArrayList<String>();
        int columnCount = rsmd.getColumnCount();
        // With no columns the method returns early, before the table's columns are set.
        if (columnCount < 1) return;
        for (int i=0; i< columnCount; i++) {
            columns.add(rsmd.getColumnName(i+1));
        }
        dt.setColumns(columns);
        addDataToTable(columns, dt, resultSet);
    }

    protected void bindDropDownList(String column, ArrayList<String> valueList, ArrayList<String> textList) 
            throws SQLException {
        if (resultSet == null) return;
        while (resultSet.next()) {
          // A single column fills both lists with the same value.
          String val = resultSet.getString(column);
          valueList.add(val);
          textList.add(val);
        }
        resultSet.close();
    }
	
    public boolean tableExists(String table) {
        return true;
    }
    
    public boolean truncateTable(String table) throws SQLException {
        query = "TRUNCATE TABLE " + table;
        return runSql();
    }
    
    public boolean emptyTable(String delete_query) throws SQLException {
        // Runs whatever statement the caller passes, through runSql with the search-path prefix.
        query = delete_query;
        return runSql();
    }
    
    /**
     * Doubles embedded quotes: O'Brien becomes 'O''Brien'.
     */
    public String sqlStr(String value) {return "'" + value.replace("'", "''") + "'";}
    public String sqlStrNull(String value) {return Util.strEmpty(value)? "null" : sqlStr(value);}
    public String sqlStrNullCondition(String field, String value) {
        return Util.strEmpty(value)? field + " is null" : field + "=" +sqlStr(value);
    }
    /**
     * Null becomes an unquoted SQL null; other objects are quoted through their toString.
     */
    public String sqlStr(Object value) {
        if (value == null) return "null";
        return sqlStr(value.toString());
    }
    /**
     * Empty text or null becomes SQL null.
     */
    public String sqlStrNull(Object value) {return Util.strEmpty(value)? "null" : sqlStr(value.toString());}
    /**
     * The date is written with pattern "dd MMM yyyy" and cast to DATE. The String variants below
     * parse the input with "dd/MM/yyyy" unless a format is given.
     */
    public String sqlDate(Date date) {return "'" + Util.dateToStr(date, "dd MMM yyyy") + "'::DATE";}
    public String sqlDate(String date) {return sqlDate(Util.aToDate(date, "dd/MM/yyyy"));}
    public String sqlDate(String date, String format) {return sqlDate(Util.aToDate(date, format));}
    public String sqlDateNull(Date date) {return (date == null? "null" : sqlDate(date));}
    public String sqlDateNull(String date) {return (Util.strEmpty(date)? "null" : sqlDate(date));}
    public String sqlDateNull(String date, String format) {
        return (Util.strEmpty(date)? "null" : sqlDate(date, format));
    }
    public String sqlDateTime(Date time) {
        // Adds an AT TIME ZONE clause whose zone is the same instant formatted with pattern "z".
        return "'" + Util.dateToStr(time, "dd MMM yyyy HH:mm:ss") + 
            "'::TIMESTAMP AT TIME ZONE '" + Util.dateToStr(time, "z") + "'";
    }
    public String sqlDateTime(String time) {
        return sqlDateTime(Util.aToDate(time, "dd/MM/yyyy HH:mm:ss"));
    }
    public String sqlDateTime(String time, String format) {
        return sqlDateTime(Util.aToDate(time, format));
    }
    /**
     * Writes the local wall-clock time with no zone conversion.
     */
    public String sqlDateTimeNoZone(Date time) {
        return "'" + Util.dateToStr(time, "dd MMM yyyy HH:mm:ss") + 
                "'::TIMESTAMP WITHOUT TIME ZONE";
    }
    public String sqlDateTimeNoZone(String time) {
        return sqlDateTimeNoZone(Util.aToDate(time, "dd/MM/yyyy HH:mm:ss"));
    }
    public String sqlDateTimeNoZone(String time, String format) {
        return sqlDateTimeNoZone(Util.aToDate(time, format));
    }
    public String sqlNum(Object value) {
        if (value == null) return "null";
        return value.toString();
    }
    /**
     * Also turns an empty string into null; numbers are written unquoted, so 0 gives 0.
     */
    public String sqlNumNull(Object value) {
        if (value == null) return "null";
        String s = value.toString();
        return (s.length() < 1? "null" : s);
    }
    /**
     * Quotes the whole string and then splits it at commas, so "a,b" becomes 'a','b'.
     */
    public String sqlStrList(String value) {return (sqlStr(value).replace(",","','"));}
    public String sqlStrList(String[] values) {
        return sqlStrList(values, true);
    }
    /**
     * By default empty items are skipped: {"a","","b"} gives 'a','b'; if every item is empty the
     * result is an empty string.
     */
    public String sqlStrList(String[] values, boolean ignore_empty) {
        String s = "";
        String comma = "";
        for(String item: values) {
            if (ignore_empty && Util.strEmpty(item)) continue;
            s += comma + sqlStr(item);
            comma = ",";
        }
        return s;
    }
    public String sqlNumList(String value) {return value;}

    protected String dateStr(Date t) {
        // Time of day only, hours:minutes:seconds then milliseconds, for example "14:03:07 052".
        return String.format("%1$tH:%1$tM:%1$tS %1$tL", t);
    }
    
    protected java.sql.Date toSqlDate(Date d) {
        return new java.sql.Date(d.getTime());
    }
    
    /**
     * Returns SQL function text to embed in a query, not a time computed in Java.
     */
    public String now() {return "now()";}
    
    protected boolean addTotalRows(String table, String total_org_columns, 
        String other_columns, Object[] val) {
        return addTotalRows(ds.getTable(table), total_org_columns, other_columns, val);
    }
        
    /* Appends a total row:
    * total_org_columns: columns to sum, e.g. Sum_EXP,max_EXP...
    * other_columns: columns filled from val, e.g. PERIOD,WLABEL...
    * val: values for other_columns, e.g. US,2013-Q2,...
    */
    public static boolean addTotalRows(DataTable dt, String total_org_columns, 
            String other_columns, Object[] val) {
        // Sums are complete before the total row is created, so the total row never counts itself.
        // For example, Sum_EXP values 10 and 5 give a total of 15; each cell is converted with
        // Util.ntod.
        int org_cols[] = dt.getColumnIndexes(total_org_columns, "\\,");
        int num_col = org_cols.length;
        double total_data[] = new double[num_col];
        for(DataRow dr: dt.getData()) {
            for (int i=0; i < num_col; i++) {
                total_data[i] += Util.ntod(dr.get(org_cols[i]));
            }
        }
        // create total row
        DataRow new_dr = dt.newRow();
        for (int i=0; i < num_col; i++) {
            new_dr.put(org_cols[i], total_data[i]);
        }
        if (val != null) {
            int i = 0;
            // val is matched to other_columns by position, so it needs at least as many entries as
            // there are listed columns.
            for (int ind: dt.getColumnIndexes(other_columns, "\\,")) {
                new_dr.put(ind, val[i]);
                i++;
            }
        }
        return true;
    }
    
    protected boolean addPercColumns(String table, String perc_columns, 
            String perc_org_columns, boolean time100) {
        return addPercColumns(ds.getTable(table), perc_columns, 
            perc_org_columns, time100);
    }
    
    public static boolean addPercColumns(DataTable dt, String perc_columns, 
            String perc_org_columns, boolean time100) {
        // perc_columns pairs with perc_org_columns by position. For example, values 1 and 3 total
        // 4, which with time100 gives 25.0 and 75.0.
        int org_cols[] = dt.getColumnIndexes(perc_org_columns, "\\,");
        int num_col = org_cols.length;
        double total_data[] = new double[num_col];
        for(DataRow dr: dt.getData()) {
            for (int i=0; i < num_col; i++) {
                total_data[i] += Util.ntod(dr.get(org_cols[i]));
            }
        }
        double factor = (time100? 100 : 1);
        dt.addColumns(perc_columns);
        int add_cols[] = dt.getColumnIndexes(perc_columns, "\\,");
        double ratio;
        for (int row_ind = 0; row_ind < dt.getRowCount(); row_ind++) {
            DataRow dr = dt.getRow(row_ind);
            for (int i=0; i < num_col; i++) {
                // A zero column total gives a null percentage instead of a division by zero.
                if (total_data[i] == 0) {
                    dr.put(add_cols[i], null);
                } else {
                    ratio = factor * (Util.ntod(dr.get(org_cols[i])) / total_data[i]);
                    // Truncated toward negative infinity at 6 decimals: 100 times 1/3 is stored as
                    // 33.333333.
                    dr.put(add_cols[i], BigDecimal.valueOf(ratio).setScale(6,
                        RoundingMode.FLOOR).doubleValue());
                }
            }
        }
        return true;
    }
    
    public boolean executeSql(String sql, boolean flag) throws SQLException {
        // flag marks the query as expected to be slow, for this query only.
        knownLongQuery = flag;
        query = sql;
        return runSql();
    }
    
    public boolean executeSqlTable(String sql, String table, boolean flag) throws SQLException {
        knownLongQuery = flag;
        query = sql;
        // Loads the rows into the ds table with an empty validation ID.
        return runSql(table, "");
    }

    public boolean executeSqlResult(String sql, boolean flag) 
            throws SQLException {
        knownLongQuery = flag;
        query = sql;
        // Runs with autocommit on and leaves the rows in getResultSet; the caller closes them with
        // closeResultSet.
        return runSqlResult(true);
    }
    
    public ResultSet getResultSet() {return this.resultSet;}
    public Statement getResultStatement() {return this.resultStatement;}
    
    public boolean logProcess(String msg, String whence, String jobID) throws SQLException {
        // Messages over 500 characters keep the first 496 plus "...", 499 in total. jobID goes in
        // unquoted through sqlNum.
        if (msg.length() > 500) msg = msg.substring(0, 496) + "...";
        query = "SELECT logProcess(" + sqlStr(msg) + "," + sqlStr(whence) + "," + sqlNum(jobID) + ")";
        return runSql();
    }
    
    public boolean logProcess(String msg, String whence, String jobID, int display) throws SQLException {
        if (msg.length() > 500) msg = msg.substring(0, 496) + "...";
        query = "SELECT logProcess(" + sqlStr(msg) + "," + sqlStr(whence) + "," + sqlNum(jobID) + "," + sqlNum(display) + ")";
        return runSql();
    }
    
    public boolean logScript(String script) throws SQLException {
        // Passes the script text, quoted, to the database function dev_script.
        query = "SELECT dev_script(" + sqlStr(script) + ")";
        return runSql();
    }
}
