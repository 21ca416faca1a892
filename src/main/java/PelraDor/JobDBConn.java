/*
 * Connection helper that puts a project id in place of each #proj_id# marker in a table name.
 */
package PelraDor;

import global.database.DBConnect;

public class JobDBConn extends DBConnect {

	protected String getProjTable(String table, String project_id) {
		table = table.replace("#proj_id#", project_id);
		return table;
	}
}
