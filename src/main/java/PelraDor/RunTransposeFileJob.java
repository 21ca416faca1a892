/*
 * Reads a delimited flat file, maps each line onto the columns described by a DataTable of column
 * descriptors, and checks and reformats each value. It writes a pipe-separated file whose first
 * line lists the target columns, then bulk loads that file into a table and, when cmd is set, runs
 * that SQL afterwards. setParameters must run before start, and start keeps the four-element array
 * from writeOutputFile (status, message, escaped line numbers, bad lines) in result for the
 * getters. Lines listed in escapeLines are skipped, invalid lines are recorded, and more than 100
 * invalid lines fail the whole run. Progress fields are updated as lines are read.
 */
package PelraDor;

import QueueManager.JQueue;
import QueueManager.JQueueDBConnect;
import QueueManager.Job;

import global.database.DataWriter;
import global.util.DataRow;
import global.util.DataTable;
import global.util.PreviewFile;
import global.util.Util;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

public class RunTransposeFileJob extends Job {
	private static final long serialVersionUID = -4703244277446309698L;
	String filepath="", encoding="", delimitor="", ouputFile="", table_name="", columns="";
	DataTable dt;
	boolean header=true, loading_more=false;
	String escapeLines = "";
	String[] result;
	public static int
	fcol_org_column= 0, fcol_column_ind = 1, fcol_example_data = 2, fcol_formatted_name = 3,
	col_display_flag = 0, col_display_order = 1, col_tripps_column_name = 2, col_tripps_column = 3,
	col_file_column = 4, col_file_column_ind = 5, col_file_column_nullable = 6,
	col_example_data = 7, col_column_type = 8, col_column_format = 9, col_column_java_format = 10,
	col_column_value_when_null = 11, col_column_value_when_null_desc = 12, col_column_value_list_null = 13,
	col_user_defined_col = 14, col_db_specific_script = 15;

	/**
	 * Output date format: DATE columns whose java format already equals this get no formatter and
	 * are written unchanged.
	 */
	public static String STANDARD_DATE_FORMAT = "dd-MMM-yyyy";
	
	/*Create a Sql Transpose job to convert the input flat file into a temporary file which has same column inds
	 * in the database table. Columns are separated by |. */
	public RunTransposeFileJob(int jobID){
		this.setJobId(jobID);
		this.setName("TransposeFile");
		this.setType("TRANSPOSE_FILE");
	}
	
	/**
	 * Must be called before start, since start and writeOutputFile read only these fields;
	 * loading_more is handed straight to DataWriter.loadTable.
	 */
	public void setParameters(String filepath, String encoding, String delimitor, String ouputFile, String table_name, String columns,
			DataTable dt, boolean header, String escapeLines, boolean loading_more){
		this.filepath = filepath;
		this.encoding = encoding;
		this.delimitor = delimitor;
		this.ouputFile = ouputFile;
		this.dt = dt;
		this.header = header;
		this.table_name = table_name;
		this.columns = columns;
		this.escapeLines = escapeLines;
		this.loading_more = loading_more;
	}

	@Override
	public void start() throws Exception {
		// With no cmd, writing and loading the file is the whole job (1.0); otherwise it is 0.9
		// and the SQL step gets the remaining 0.1.
		currentStepPercentage = Util.strEmpty(cmd) ? 1 : .9; 
		logMsg("Transposing file " + this.filepath + " to " + this.ouputFile + " in JQueue");
		result = writeOutputFile(this.filepath, this.encoding, this.delimitor, this.ouputFile, this.dt, this.header, this.escapeLines);
		logMsg("Transposed file " + this.filepath + " to " + this.ouputFile + " in JQueue");
		// Loading happens only on SUCCEED; on FAILED start returns normally and the failure is
		// read through the getters.
		if(isSucceed()) {
			JQueueDBConnect clientConn = new JQueueDBConnect();	
			clientConn.setDatabaseConnection(datasetKey, datasetName, schemaName, databaseType, databaseURL, databaseName, databasePort);
			DataWriter dw = new DataWriter(clientConn);
			dw.path = ouputFile;
			// The output file always starts with the column-name line written by writeOutputFile,
			// so it is loaded as having a header.
			dw.header = true;

			// A negative count from loadTable means the load failed, and dw.message explains why.
			if(dw.loadTable(this.table_name,this.columns, loading_more) < 0){
				throw new Exception("Cannot Loading into database. " + dw.message);
			} else if(!Util.strEmpty(cmd)){
				currentProgress += currentStepPercentage;
				totalSteps = 1;
				currentStep = 0;
				currentStepPercentage = .1;
				logMsg("Loading into database.");
				System.out.println("Running Sql Job ID:" + this.getJobId());
				
				// The connection is closed before throwing, so it is released on both the failing
				// and the successful path.
				if (clientConn.executeSql(cmd) == false) {
					clientConn.closeConnection();
					System.out.println("Cannot run query: " + clientConn.getErrorMsg());
					throw new Exception("Cannot run query: " + clientConn.getErrorMsg());
				}

				clientConn.closeConnection();
				result[1] = "Data loaded into database. " + result[1];
			} else {
				// Without cmd, only the message prefix differs; the table has still been loaded.
				result[1] = "A full format test had been completed. " + result[1];
			}
		}
	}
	
	/**
	 * These getters index into result, so they must be called only after start has set it.
	 */
	public String getResultMessage(){ return result[1]; }
	public String getEscapedLines(){ return result[2]; }
	public String getBadLines(){ return result[3]; }
	public boolean isSucceed(){ return result[0].equals("SUCCEED"); }
	
	public String[] writeOutputFile(String filepath, String encoding, String delimitor, String ouputFile, DataTable dt, boolean header, String escapeLines) {
		//return ["SUCCEED"/"FAILED", "result message", "escaped lines", "bad lines"]
		String[] result = new String[4];
		// Wrapping the list in commas at the next steps makes the check on line numbers
		// whole-number only: "3,12" becomes ",3,12,", which matches ",12," but not ",2,".
		boolean flag = !Util.strEmpty(escapeLines);
		String resultMsg="", badLines="", errMsg="", escapedLines = escapeLines, comma = flag ? "," : "";
		Scanner sc = null;
		PrintStream ps = null;
		if(flag) escapeLines = "," + escapeLines + ",";
		// A run fails when errorCount goes above maxError, i.e. on the 101st invalid line.
		long lineCount = 0, outputCount = 0, errorCount = 0, escCount = 0, maxError = 100;
		try {
			double fSize[] = new double[2];
			// createScanner fills fSize with the file size and the end-of-line size, which are
			// used only for the progress estimate.
			sc = PreviewFile.createScanner(filepath, encoding, fSize);
			double fileSize = fSize[0], sizeEOL = fSize[1];
			totalSteps = 0;
			logMsg("Reading file " + filepath + " size: " + String.format("%.2f M", Util.round(fileSize/1024/1024, 2)));
			
			long stringSize = 0;
			// An empty input succeeds with an empty output file.
			if (sc.hasNextLine() == false){
				new FileOutputStream(ouputFile).close();
				sc.close();
				result[0] = "SUCCEED";
				result[1] = "The file contains <b>no content</b>";
				result[2] = escapedLines;
				result[3] = badLines;
				return result;
			}
			
			OutputStream os = new FileOutputStream(ouputFile);
			// Output is always UTF-8 whatever the input encoding, and it is flushed explicitly
			// rather than after each line.
			ps = new PrintStream(os, false, "UTF-8");
			String line = "";
			String pipe="", rec="";
        	int i = 0, num_col = dt.getRowCount(), csv_num_col = 0;
			// The header line is used only for its column count and is counted in lineCount, so
			// later line numbers match the file's own lines.
			if (header) {
				line = sc.nextLine();
				lineCount++;
				String [] csvline = PreviewFile.parse(line, delimitor);
				csv_num_col = csvline.length;
				stringSize += line.length(); 
			}
			// Positions of these special columns within the descriptor rows, or -1 when a column
			// is absent.
			int col_tran_key = -1, col_tran_date = -1, col_cust_key = -1, col_store_key = -1;

			int [] match_column_ind = new int[num_col], column_nullable = new int[num_col];
			String[] column_name = new String[num_col], tripps_column = new String[num_col], matched_value = new String[num_col],
					column_type = new String[num_col], column_format = new String[num_col], date_format = new String[num_col],
					value_when_null = new String[num_col];
			SimpleDateFormat [] date_formatter = new SimpleDateFormat[num_col];

			// Each descriptor row becomes one output column; a missing file_column_ind gives -1
			// (column written empty), and a missing nullable flag gives 1 (nullable).
			for (DataRow dr : dt.getData()){
				rec += pipe + dr.getStr("tripps_column");
				match_column_ind[i] = dr.get("file_column_ind") == null ? -1 : Util.ntoi(dr.get("file_column_ind"));
				column_nullable[i]  = dr.get("file_column_nullable") == null ? 1 : Util.ntoi(dr.get("file_column_nullable"));
				column_name[i] = dr.get("tripps_column_name") == null ? "Col "+i : dr.getStr("tripps_column_name");
				column_type[i] = dr.get("column_type") == null ? "CHARACTER" : dr.getStr("column_type");
				column_format[i] = dr.get("column_format") == null ? "CHARACTER" : dr.getStr("column_format");
				tripps_column[i] = dr.get("tripps_column") == null ? "Col "+i : dr.getStr("tripps_column");
				value_when_null[i] = dr.get("column_value_when_null") == null ? "" : dr.getStr("column_value_when_null");
				if(tripps_column[i].equals("trans_key")) col_tran_key = i;
				else if(tripps_column[i].equals("trans_date")) col_tran_date = i;
				else if(tripps_column[i].equals("cust_key")) col_cust_key = i;
				else if(tripps_column[i].equals("store_key")) col_store_key = i;
				if(dr.get("column_java_format") != null) {
					String f = dr.getStr("column_java_format");
					date_format[i] = f;
					if(!f.equals(STANDARD_DATE_FORMAT))
						date_formatter[i] = Util.getSimpleDateFormat(f);
				}
				pipe = "|";
				i++;
			}
			// The column-name line is written even when the input had no header.
			ps.println(rec);
			outputCount++;

			String[] csvline;
			boolean valid_line, replace_null;
			while (sc.hasNextLine() ) {
				// A failure while reading a line aborts the whole run with FAILED, unlike parse or
				// validation failures, which only mark the line invalid.
				try{
					line = sc.nextLine();
					valid_line = true;
					replace_null = false;
					errMsg = "";
				}catch(Exception e){
					System.out.println("writeOutputFile Error, " + e);
					e.printStackTrace();
					
					result[0] = "FAILED";
					result[1] = "Error in reading the file @line " + lineCount + ": " + e.toString();
					result[2] = escapedLines;
					result[3] = badLines;
					
					ps.close();
					os.close();
					if(sc != null)
						sc.close();

					return result;
				}

				try{
					csvline = PreviewFile.parse(line, delimitor);
					stringSize += line.length();
					lineCount++;
					if (csvline != null ){
						// Escaped lines are skipped before the column-count check and count only
						// in escCount, not in errorCount or badLines.
						if(flag && escapeLines.contains("," + lineCount + ",")) {
							resultMsg += "\nScape line " + lineCount + ": " + line;
							escCount++;
							continue;
						}

						// Without a header, the first parsed data line fixes the expected column
						// count.
						if(csv_num_col == 0) csv_num_col = csvline.length;
						if(csv_num_col > 0 && csvline.length == csv_num_col){
							pipe = ""; rec = "";
							for(i=0; i<num_col; i++){
								String val;
								if(match_column_ind[i] >=0){
									val = csvline[match_column_ind[i]];
									// An empty value in a non-nullable column skips validation
									// here; the null check comes later, after value_when_null has
									// had a chance to fill it.
									if(column_nullable[i] == 0 && Util.strEmpty(val)){
										//value is null
									}else if(!PreviewFile.validateStr(val, column_type[i])){
										valid_line = false;
										errMsg += "\n@line " + lineCount +  " Invalid " + column_type[i].toLowerCase() + " " + val;
									}else if(column_type[i].equals("CHARACTER")) {
										// column_format is an optional "!" plus a maximum length:
										// with "5", "abcdefg" is cut to "abcde" with a warning,
										// while with "!5" the line is rejected.
										boolean restrict = column_format[i].startsWith("!");
										int l = Util.atoi(column_format[i].replace("!", ""), -1);
										if(l > 0 && val.length() > l){
											if(restrict) {
												valid_line = false;
												errMsg += "\n@line " + lineCount +  " " + column_name[i] + " cannot be no more than " + l + " :" + val;
											} else {
												val = val.substring(0,l);
												errMsg += "\n@line " + lineCount +  " " + column_name[i] + " " + val + " is too long >" + l  + ", will be truncated.";
											}
										}
										// Embedded quotes are doubled and the value quoted, so a"b
										// is written as "a""b".
										if(val.contains("\"")) val = "\"" + val.replace("\"", "\"\"") + "\"";
									}else if(column_type[i].equals("DATE") && date_formatter[i] != null){
										try{
											Date d = date_formatter[i].parse(val);
											val = Util.dateToStr(d, STANDARD_DATE_FORMAT);
										}catch(Exception e){ 
											valid_line = false;
											errMsg += "\n@line " +lineCount +" Invalid date " + val + " under format " + date_format[i];
										}
									}
								}else
									val = "";

								// An empty value takes value_when_null; the literal NULL in any
								// case means write empty.
								if(Util.strEmpty(val) && !Util.strEmpty(value_when_null[i])){
									val = value_when_null[i];
									if(val.equalsIgnoreCase("NULL")) val = "";
									else {
										// For the transaction-key column the default is replaced
										// by the date as yyyyMMdd, then the store key padded with
										// '0' to 8 characters (e.g. "42" becomes "00000042") when
										// the default is "DSC" and the customer key is non-empty,
										// then the customer key; a date that fails to parse is
										// used as raw text.
										if(i == col_tran_key) {
											/* rebuild transaction key from the transaction date,
											 * the store key (DSC only) and the customer key
											 */
											val = "";
											if(col_tran_date >= 0 && match_column_ind[col_tran_date] >=0){
												val = csvline[match_column_ind[col_tran_date]];
												if(column_type[col_tran_date].equals("DATE") && date_format[col_tran_date] != null){
													try{
														Date d = Util.getSimpleDateFormat(date_format[col_tran_date]).parse(val);
														val = Util.dateToStr(d, "yyyyMMdd");
													}catch(Exception e){ }
												}
												
												if(col_cust_key >= 0 && match_column_ind[col_cust_key] >=0){
													if(!Util.strEmpty(csvline[match_column_ind[col_cust_key]]))
														if(value_when_null[i].equals("DSC") && col_store_key >= 0 && match_column_ind[col_store_key] >=0)
															val += Util.lpad(csvline[match_column_ind[col_store_key]], '0', 8);
													val += csvline[match_column_ind[col_cust_key]];
												}
											}
										}
										// The record is later passed through getDefaultValue along
										// with the column names and matched values.
										replace_null |= val.contains("#"); // when a val is not empty, suppose it is a runtime value
									}
								}
								// Runs after default substitution, so a non-nullable column is
								// rejected only if it is still empty.
								if(column_nullable[i] == 0 && Util.strEmpty(val)) {
									valid_line = false;
									errMsg += "\n@line " +lineCount +" " + column_name[i] + " cannot have NULL values ";
								}
								
								matched_value[i] = val;
								rec += pipe + val;
								pipe = "|";
							} //end for i
						} else {
							valid_line = false;
							errMsg += "\n@line " +lineCount +" There are "+ (csvline.length < csv_num_col? "less" : "more") + " values than required (" + csvline.length +" vs corrected " + csv_num_col +  ").";
						}
						if(valid_line){
							if(replace_null){
								rec = PreviewFile.getDefaultValue(rec, tripps_column, matched_value);
							}
							
							ps.println(rec);
							outputCount++;
						}else {
							// badLines keeps the raw text of each rejected line; lines whose parse
							// returned null are counted as errors but not added here.
							badLines += "\n@line "+ lineCount + ": " + line;
						}
					} else {
						valid_line = false;
					}

					if(lineCount % 10000 == 100){
						if(lineCount < 10000000)
							totalSteps = Math.round(fileSize / (stringSize/(1.0*lineCount) + sizeEOL));
						currentStep = lineCount;
						ps.flush();
					}
				}catch(Exception e){
					valid_line = false;
					errMsg += "\n@line " +lineCount +" Error: " + line + "\n" + e.toString();
				}
				// Each invalid line's number is added to escapedLines, so the list can be passed
				// back as escapeLines to skip those lines on a later run.
				if(!valid_line) {
					resultMsg += errMsg;
					escapedLines += comma + lineCount;
					comma = ",";
					errorCount++;
					if(errorCount > maxError) {
						result[0] = "FAILED";
						result[1] = "<b> There are too many errors in the data (over 100). The file cannot be safely processed in its current format.</b>\n" + resultMsg;
						result[2] = escapedLines;
						result[3] = badLines;
						ps.close(); os.close(); if(sc != null) sc.close();
						return result;
					}
				}
			} //end while
			ps.flush();
			result[0] = "SUCCEED";
			// Counts include the header line in lineCount and the column-name line in outputCount.
			errMsg = "Accepted records: " + String.format("%,d", outputCount) + ", out of " + String.format("%,d", lineCount);
			if(escCount == 0 && errorCount == 0) errMsg +=". There were no problems reported.";
			else errMsg += ". The following " + String.format("%,d", escCount + errorCount) + " record"+((escCount + errorCount)>1 ? "s":"")+" will be excluded:";
			errMsg += " Click next to continue to create the project.";
			if(!Util.strEmpty(resultMsg)) errMsg +="<hr/>";
			resultMsg = errMsg + resultMsg;
			logMsg("Finished written total lines: "+outputCount);
			
			ps.close();
			os.close();
		}catch(Exception e){
			System.out.println("writeOutputFile Error, " + e);
			if(ps != null) ps.close();
			JQueue.log(Util.printAppError(e));
			e.printStackTrace();
			
			result[0] = "FAILED";
			resultMsg = "Unexpected error when writing output file @line " + lineCount +": "+ e.toString() + "\n" + resultMsg;
		}
		// Closes the scanner on both the normal and the exception path.
		if(sc != null) sc.close();

		result[1] = resultMsg;
		result[2] = escapedLines;
		result[3] = badLines;
		return result;
	}

	@Override
	public void stopJob() throws Exception {
		stopJobQuery();
	}
}
