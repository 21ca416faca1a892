/*
 * Holds one row's values for a DataTable in an array indexed by column position and tracks an edit
 * status. The array length comes from the table's column count at construction, so addcolumn must
 * be called after the table gains columns. Name-based accessors resolve the index through
 * DataTable.getColumnIndex and then call the index-based ones.
 */
package global.util;

import java.io.Serializable;

/**
 *
 * <p>Title: DataRow</p>
 *
 * <p>Description: Manage datarow like ResultSet
 *
 * </p>
 *
 *
 */

public class DataRow implements Serializable{
	private static final long serialVersionUID = -1421810815789121629L;
	public enum DataRowStatus {NEW_ROW, ORG, MODIFIED, DELETED, INVALID};
  DataRowStatus rowStatus = DataRowStatus.NEW_ROW;
  DataTable dt;
  Object[] data;

  public DataRow (DataTable dt) {
    this.dt      = dt;
    data = new Object[dt.getColumnCount()];
    rowStatus = DataRowStatus.NEW_ROW;
  }

  /**
   * Returns the internal array; writing into it changes the row without updating rowStatus.
   */
  public Object[] getData () {
    return data;
  }

  /**
   * Keeps the given array itself, so its length can differ from the table's column count.
   */
  public void set (Object[] d) {
    this.data = d;
    // The first set or put on a NEW_ROW makes it ORG, so loading values does not count as an edit;
    // any later change, even on a DELETED or INVALID row, makes it MODIFIED.
    this.rowStatus = rowStatus.equals(DataRowStatus.NEW_ROW) ? DataRowStatus.ORG : DataRowStatus.MODIFIED;
  }

  public boolean put (int ind, Object d) {
    // An out-of-range index returns false and leaves both data and status untouched.
    if (ind < 0 || ind >= data.length) return false;
    data[ind] = d;
    this.rowStatus = rowStatus.equals(DataRowStatus.NEW_ROW) ? DataRowStatus.ORG : DataRowStatus.MODIFIED;
    return true;
  }
  
  public boolean put (String col, Object d) {
    return put(dt.getColumnIndex(col), d);
  }

  public Object get (int ind) {
    // An out-of-range read is logged and returns null instead of throwing.
    if (ind < 0 || ind >= data.length) {
    	Util.logApp("BaseClass", "Invalid column index for table " + dt.name, null, null);
    	System.out.println("Invalid column index for table " + dt.name);
    	return null;
    }
    return data[ind];
  }

  public Object get (String col) {
    return get(dt.getColumnIndex(col));
  }

  public String getStr (int ind) {
    if (ind < 0 || ind >= data.length) {
    	Util.logApp("BaseClass", "Invalid column index for table " + dt.name, null, null);
    	System.out.println("Invalid column index for table " + dt.name);
    	return "";
    }
    // A null value reads as an empty string, as does an out-of-range index.
    return data[ind] == null ? "" : data[ind].toString();
  }

  public String getStr (int ind,String def) {
  	String d = getStr(ind);
    // Falls back to def for both a null and an empty stored value.
    return Util.strEmpty(d)?def:d;  	
  }

  public String getStr (String col) {
    return getStr (dt.getColumnIndex(col));
  }

  public String getStr (String col, String def) {
    return getStr(dt.getColumnIndex(col), def);
  }

  /**
   * Copies the old values into an array sized to the table's current column count; new columns
   * start as null.
   */
  public void addcolumn () {
    Object[] old_data = data;
    data = new Object[dt.getColumnCount()];
    for (int i=0; i < old_data.length; i++) {
      data[i] = old_data[i];
    }
  }

  public DataRowStatus getRowStatus() {
    return rowStatus;
  }

  public void setRowStatus(DataRowStatus status) {
    rowStatus = status;
  }

  /**
   * Marks the row as unchanged; the status is set directly and is not derived from the data.
   */
  public void commit() {
    rowStatus = DataRowStatus.ORG;
  }

}
