/*
 * Builds the SQL text for the job's three table reads: one sample row for column names, the
 * maximum row index, and an inclusive range of rows. Each query is run through the inherited
 * connection.
 */
package DalriRo;

import global.database.DBConnect;
import global.util.Util;

import java.sql.SQLException;

public class DalriRoDBConn extends DBConnect{
	
	public boolean getTableColumn(String t, String table) throws SQLException{
		this.query = "SELECT * FROM " + t + " LIMIT 1";
		// The result is stored under the name in table, which is how the job later reads column
		// names from its DataSet.
		return this.runSql(table, "");
	}

	public boolean getTableMaxRowInd(String t, String row_ind, long[] max) throws SQLException{
		this.query = "SELECT max(" + row_ind + ") FROM " + t;
		if(!this.runSqlResult()) return false;
		// The result goes into the caller's one-element array, because the boolean return value
		// only reports success.
		max[0] = Util.ntol(this.getReturnResult());
		return true;
	}

	public boolean getTableRows(String t, String row_ind, long start, long end) throws SQLException{
		this.query = "SELECT * FROM " + t + " WHERE " + row_ind + " BETWEEN " + sqlNum(start) + " AND " + sqlNum(end);
		// The fetch size and autocommit setting are applied before the query so the range is read
		// in batches of 500 rows.
		this.fetchSize = 500;
		this.setAutoCommit(false);
		return this.runSqlResult();
	}
}
