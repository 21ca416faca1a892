/*
 * Groups named DataTable objects in two parallel lists, tableNames and tables, which every add and
 * remove keeps in step so that a name's index is also its table's index. getTable finds a name
 * ignoring case, while containTable, addTable and removeTable match names exactly. Removing or
 * clearing calls clear on each DataTable that is dropped.
 */
package global.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 *
 * <p>Title: DataSet</p>
 *
 * <p>Description: Manage DataSet like a general DataSet but implement custom DataTable() </p>
 *
 *
 */

public class DataSet implements Serializable{
	private static final long serialVersionUID = -2948761535048028436L;
	String name   = "";
  ArrayList<String> tableNames = new ArrayList<String>();
  ArrayList<DataTable> tables = new ArrayList<DataTable>();

  public DataSet () {
  	// The default name is "Table" followed by the current time in the pattern yyyyMMddhhmmsszzz.
  	String now = Util.dateToStr(new Date(), "yyyyMMddhhmmsszzz");
    name = "Table" + now;
  }

  public DataSet (String name) {
    this.name = name;
  }

  public void clear () {
    for (DataTable dt: tables) {
      dt.clear();
    }
    tableNames.clear();
    tables.clear();
  }

  public void setName (String name) {
    this.name = name;
  }

  public String getName () {
    return name;
  }

  public DataTable getTable (String table) {
    int ind = getTableIndex(table);
    return ind < 0 ? null : tables.get(ind);
  }

  protected int getTableIndex (String table) {
    int i = 0;
    for (String v : tableNames) {
      if (v.equalsIgnoreCase(table)) return i;
      i++;
    }
    // A missing table is reported on the console and signalled by -1, which getTable turns into
    // null.
    System.out.println("Cannot find table "+ table +" in DataSet " + name);
    return -1;
  }

  public boolean containTable (String table) {
    return tableNames.contains(table);
  }

  public void addTable (String table) {
    // An existing table with the same name is cleared and removed, then a new empty DataTable is
    // appended at the end.
    if (tableNames.contains(table)) removeTable(table);
    tableNames.add(table);
    tables.add(new DataTable(table));
  }
  
  public void addTable (DataTable table) {
    String tn = table.getName();
    if (tableNames.contains(tn)) {
      // Adding the same instance again does nothing; a different table with that name replaces the
      // old one, which is cleared, and the new one goes to the end of both lists.
      if (tables.get(tableNames.indexOf(tn)) == table) return;
      removeTable(tn);
    }
    tableNames.add(tn);
    tables.add(table);
  }

  public void removeTable (DataTable table) {
    removeTable(table.getName());
  }

  public void removeTable (String table) {
    if (tableNames.contains(table)) {
      int ind = tableNames.indexOf(table);
      DataTable dt = tables.get(ind);
      dt.clear();
      tableNames.remove(ind);
      tables.remove(ind);
    }
  }

  /**
   * Wraps each table's own printXml output, one table per line, in an element named after the
   * dataset.
   */
  public String printXml(){
    String xml = "<" + name + ">";
    for (DataTable dt : tables){
      xml = xml + "\n" + dt.printXml();
    }
    xml = xml + "\n</" + name + ">";
    return xml;
  }

}
