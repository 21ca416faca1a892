/*
 * Writes delimited text records to a file and then bulk-loads that file into a PostgreSQL table
 * through the driver's CopyManager. Calls must run in this order: set path (and optionally
 * fileName, SEP and header), call openWriter, write the rows, call closeWriter, then call
 * loadTable. openWriter replaces path with the absolute path of the file itself, and delete,
 * fileSize and loadTable all read that field. A successful loadTable deletes the file, while a
 * failure returns -1 and leaves the reason in message.
 */
package global.database;

import global.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 *
 * <p>Title: DataWriter</p>
 *
 * <p>Description: Write delimited records to a file and bulk load it into a table with COPY
 * </p>
 *
 */
public class DataWriter {
	/**
	 * Supplies the JDBC connection, the table truncation and the statement that runs before an
	 * appending load.
	 */
	DBConnect mycon;
	public String message  = "";
	/**
	 * Base name of the file; after openWriter it holds the real file name, which for temp files
	 * includes the random part added by createTempFile.
	 */
	public String fileName = "BUF";
	public String path     = "";
	/**
	 * Used both to join values when writing and as the DELIMITER of the COPY statement, so it must
	 * be the same when rows are written and when the table is loaded.
	 */
	public String SEP       = "|";
	/**
	 * When true, COPY is told to skip the first line of the file as a header.
	 */
	public boolean header   = false;
	BufferedReader br = null;
	BufferedWriter out= null;

	public DataWriter(DBConnect conn) throws Exception {
		mycon   = conn;
	}
	
	public String getFilePath(){
		return path + Util.fileSeparator() + fileName;
	}
	
	/**
	 * With temp true, the file is created by File.createTempFile with the suffix .DAT inside path;
	 * otherwise any existing file named fileName is deleted and an empty one is created. label
	 * records the last step reached, so the wrapped exception shows where opening failed.
	 */
	public String openWriter(boolean temp) throws Exception{
	  String label = "1";
		try {
			//create the dir if it doesn't exist
			label = "2";
			if(Util.strEmpty(path)) throw new Exception("Path is not specified");
			File fp   = new File(path);
			label = "3";
			if (!fp.exists()) {
				// mkdir creates only the last directory level, so the parent of path must already
				// exist.
				fp.mkdir();
				System.out.println("Created dir: " + fp.getAbsolutePath());
			}     
			//create and open the file
			label = "4";
			File f;
			if(temp){
				f = File.createTempFile(fileName, ".DAT", fp);			
			}else{
				f = new File(getFilePath());
				if(f.exists()) f.delete();
				if (!f.createNewFile()) throw new Exception("Cannot create file " + getFilePath());
			}
			label = "5";
			fileName  = f.getName();
			label = "6";
			path = f.getAbsolutePath();
			// escape backslashes in the path
			path = path.replace("\\", "\\\\");
			label = "7";
			out = new BufferedWriter(new FileWriter(path));
		}catch (Exception e) {
			throw new Exception("Cannot open file " + path + Util.fileSeparator() + fileName + ": label=" + label + ":" + e.toString());
		}
		return fileName;
	}
	
	/**
	 * Must run before loadTable so that all buffered rows reach the file; errors are printed, not
	 * thrown.
	 */
	public void closeWriter(){
		try{			
			out.flush();
			out.close();
		}catch (Exception e) {
			System.out.println(e.toString());
		}
	}
	
	public void flush() throws Exception{
		out.flush();
	}
	
	public boolean delete(){
		File f = new File(path);
		boolean deleted = false;
		if (f.exists()) deleted = f.delete();
		return deleted;
	}
	
	public long fileSize(){
		File f = new File(path);
		return f.length();
	}
	
	/**
	 * Writes the text as is, with no newline; I/O errors are printed and swallowed, so callers
	 * cannot detect a failed write.
	 */
	public void write(String rec){
		try {
			out.write(rec);
		} catch(Exception e){
			System.out.println(e.toString());
		}
	}
	
	public void writeln(String rec){
		try {
			out.write(rec + "\n");
		} catch(Exception e){
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Joins the values with SEP and ends the line, calling toString on each value, so no value may
	 * be null; for example {1, "a"} with SEP "|" gives "1|a".
	 */
	public void write(Object[] values){
		String rec = "";
		String s   = "";
		for(Object o : values){
			rec = rec + s + o.toString();
			s   = SEP; 
		}
		writeln(rec);
	}
	
	/**
	 * Joins values the same way as write(Object[]), but a null becomes an empty field, so {1,
	 * null, "a"} gives "1||a"; in COPY's CSV mode an unquoted empty field loads as NULL.
	 */
	public void writeWithNull(Object[] values){
		String rec = "";
		String s   = "";
		for(Object o : values){
			rec = rec + s + (o==null?"":o.toString());
			s   = SEP; 
		}
		rec = rec + "\n";
		try {
			out.write(rec);
		} catch(Exception e){
			System.out.println(e.toString());
		}
	}
	
	public long loadTable(String table){
		return loadTable(table, null, false);
	}
	
	public long loadTable(String table, String columnString){
		return loadTable(table, columnString, false);
	}
	
	public long loadTable(String table, boolean append){
		return loadTable(table, null, append);
	}
	
	/**
	 * Builds "COPY table (cols) FROM STDIN CSV DELIMITER 'SEP' [HEADER]", opens the connection if
	 * mycon has none, then streams the file through copyIn and returns the row count that copyIn
	 * reports. Without append the table is truncated first; with append the statement from
	 * getPreStatement runs instead. Any failure returns -1 and fills message with the step that
	 * was reached.
	 */
	public long loadTable(String table, String columnString, boolean append){
		
		// An empty column list makes COPY target all columns in table order.
		if(Util.strEmpty(columnString)) columnString = "";
		else columnString = " (" + columnString + ") ";
		
		String step = "Start";
		long rows   = -1;
		BufferedReader din = null;
		try {	
			Date start = new Date();
			step = "Creating BufferedReader";
			din = new BufferedReader(new FileReader(path));
			step = "Creating File";
			File f = new File(path);
			String query = "COPY " + table + columnString + " FROM STDIN CSV DELIMITER '" + SEP + "'" + (header?" HEADER":""); 
			step = "Getting BaseConnection";
			BaseConnection con = (BaseConnection) mycon.getConnection();
	    if (con == null) {
	    	step = "Opening BaseConnection";
	      if (!mycon.openConnection()) {
					message = "Cannot open connection. Error, " + mycon.getErrorMsg();
					din.close();
					return -1;
				}
				con = (BaseConnection) mycon.getConnection();	      
	    }
	    step = "Creating CopyManager";
	    CopyManager man = new CopyManager(con);
			if(!append){
			step = "Truncating table";
			  if(!mycon.truncateTable(table)) {
				din.close();
				return -1;
			  }
			}else{
			step = "Setting search path";
			  con.execSQLUpdate(mycon.getPreStatement());
			}
			System.out.print("Copy data from " + f.getName() + " into table : " + table);
			step = "Copying data from " + f.getName() + " into table : " + table;
			rows = man.copyIn (query, din);		
			step = "Closing BufferedReader";
			din.close();
			step = "Deleting File";
			// The file is deleted only after a successful copy; on failure it stays on disk.
			f.delete();
			System.out.println(" Done!" + Util.diff(start));
			return rows;
		} catch (Exception e) {
			e.printStackTrace();
			// Closes the reader on the error path and ignores close errors, so message reports the
			// original failure.
			try { if (din != null) din.close(); } catch (IOException e1) {}
			message = "Error loading table : " + table + (Util.strEmpty(columnString)?"":(", column:" + columnString)) + ". Error, " + step + " " + e.toString();
			return -1;
		}
	}

}
