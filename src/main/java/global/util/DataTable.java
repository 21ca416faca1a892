/*
 * Holds an in-memory table made of a named list of column names and a list of DataRow objects,
 * each created through newRow so that it is bound to this table. Column names resolve to positions
 * case-insensitively through getColumnIndex, which most lookups, queries and renderers call, so
 * the column list must be set by setColumns or addColumns before they run. Many methods take an
 * optional int[] of row indexes, such as a sort result, and walk the rows in that sequence instead
 * of list order. Queries return a flag, a count, a row or a map of matching rows. The print and
 * export methods turn rows into plain text, XML, HTML, object-array text or delimited lines.
 */
package global.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Row positions in data are the row indexes that order arrays, filter lists and sort results refer
 * to, so deleting or inserting rows makes arrays computed earlier point at different rows.
 */
public class DataTable implements Serializable{
	private static final long serialVersionUID = -20773015399123044L;
	/**
	 * The name appears in log messages and becomes the root element name in printXml.
	 */
	String name = "";
	/**
	 * The validation ID is only stored and returned by this class.
	 */
	String dataValidationID = "";
	/**
	 * Stays null until setColumns or addColumns runs; getColumnCount reports zero for null, but
	 * containsColumn and getColumnIndex iterate it directly and throw NullPointerException while
	 * it is null.
	 */
	ArrayList<String> columns = null;
	ArrayList<DataRow> data = new ArrayList<DataRow>();
	
	public DataTable() {
		// The default name is "Table" followed by the current time, formatted with this pattern by
		// Util.dateToStr.
		String now = Util.dateToStr(new java.util.Date(), "yyyyMMddhhmmsszzz"); 
		this.name = "Table" + now;
	}
	public DataTable(String tableName) {
		this.name = tableName;
	}
	public DataTable(String tableName, String dvID) {
		this.name = tableName;
		this.dataValidationID = dvID;
	}
	/**
	 * Both lists are emptied rather than replaced, and a null column list stays null.
	 */
	public void clear() {
		if( data!=null)data.clear();
		if( columns!=null)columns.clear();
	}
	/**
	 * Keeps the column names, so the emptied table can be refilled with the same structure.
	 */
	public void clearRows() {
		if( data!=null)data.clear();
	}
	public DataTable setName(String tableName) {
		this.name = tableName;
		return this;
	}
	public DataTable setDataValidationID(String dvID) {
		this.dataValidationID = dvID;
		return this;
	}
	/**
	 * The caller's list object is stored itself, so later changes to that list change this table's
	 * columns; existing rows are not adjusted the way addColumns adjusts them.
	 */
	public DataTable setColumns(ArrayList<String> list) {
		this.columns = list;
		return this;
	}
	/**
	 * Names are split on commas and added as given, with no trimming and no duplicate check: "ID,
	 * Name" adds "ID" and " Name", and getColumnIndex only ever finds the first of two equal
	 * names.
	 */
	public DataTable addColumns(String cols) {
		if( this.columns==null) this.columns = new ArrayList<String>();
		for( String c: cols.split("\\,")) this.columns.add(c);

		if( this.getRowCount()>0) {
			//re-assign table columns to rows
			System.out.println("Adding columns for table " + this.name + ", updating " + this.getRowCount() + " rows");
			// Each existing row receives a single addcolumn call per addColumns call, whatever
			// number of names the string held.
			for( DataRow dr: this.data) dr.addcolumn();
		}
		return this;
	}
	/**
	 * Rows are appended through newRow(Object[]) with no check against the column count, unlike
	 * addRow.
	 */
	public DataTable setData(Object[][] rows) {
		for( int i = 0; i < rows.length; i++) newRow(rows[i]);
		return this;
	}
	/**
	 * The row index goes straight to ArrayList.get, so an out-of-range index throws
	 * IndexOutOfBoundsException.
	 */
	public void setRowData(int index, int col, Object newData ) {
		getRow(index).put(col, newData);
	}
	public void setRowData(int index, String col, Object newData ) {
		getRow(index).put(col, newData);
	}
	public boolean containsColumn(String col) {
		// Case-insensitive like getColumnIndex, but a miss is not logged.
		for( String s: columns) if( s.equalsIgnoreCase(col)) return true;
		return false;
	}
	public String getName() {
		return this.name;
	}
	public String getDataValidationID() {
		return this.dataValidationID;
	}
	/**
	 * Returns the live list, so changes made through it change the table.
	 */
	public ArrayList<DataRow> getData() {
		return this.data;
	}
	public int getColumnCount() {
		return (this.columns==null?0:this.columns.size());
	}
	public ArrayList<String> getColumns() {
		return this.columns;
	}
	/**
	 * Linear, case-insensitive search that returns the first match: with columns [ID, Name],
	 * "name" gives 1. A miss returns -1 and logs the name with the calling function. Empty names
	 * and names starting with "#", such as the "#ROWID#" marker in export, miss silently.
	 */
	public int getColumnIndex(String col) {
		int ind = 0;
		for( String s: columns) {
			if( s.equalsIgnoreCase(col)) return ind;
			ind++;
		}
		if( col.length()>0 && !col.startsWith("#"))
			System.out.println("Cannot find column " + col + " in table " + this.name + "\n" + Util.getFunctionCaller());
		return -1;
	}
	/**
	 * split is a regular expression for String.split, so a pipe separator must be passed as "\\|";
	 * unknown names leave -1 in their slot.
	 */
	public int[] getColumnIndexes(String columns, String split) {
		String[] cols = columns.split(split);
		int[] indexes = new int[cols.length];
		for( int i = 0; i < cols.length; i++) {
			indexes[i] = this.getColumnIndex(cols[i]);
		}
		return indexes;
	}

	public int getRowCount() {
		return (data==null?0:data.size());
	}
	/**
	 * Later rows shift down by one index.
	 */
	public DataRow deleteRow(int index) {
		return data.remove(index);
	}
	public DataRow getRow(int index) {
		return data.get(index);
	}
	/**
	 * No bounds check here, unlike the column-name overload below, which returns null for an index
	 * outside 0..rowCount-1.
	 */
	public Object getRowData(int index, int col) {
		return getRow(index).get(col);
	}
	public Object getRowData(int index, String col) {
		if( index<0 || index >= this.getRowCount()) return null;
		return getRow(index).get(col);
	}
	/**
	 * These overloads read a raw Object[] row. The column must exist, because a -1 index makes the
	 * array access throw.
	 */
	public Object getRowData(Object[] dr, String col) {
		return dr[this.getColumnIndex(col)];
	}
	/**
	 * def replaces only a null cell value.
	 */
	public Object getRowData(Object[] dr, String col, Object def) {
		Object d = dr[this.getColumnIndex(col)];
		return ( d==null?def:d );
	}


	
	/**
	 * Nulls and repeated values are kept, one entry per visited row. A null data list or an
	 * unknown column gives an empty list.
	 */
	public ArrayList<Object> getColumnData(String col, int[] order) {
		ArrayList<Object> list = new ArrayList<Object>();
		if( data == null ) return list;
		int columnIndex = this.getColumnIndex(col);
		if( columnIndex<0 ) return list;
		if( order == null ) {
			for( DataRow dr: data) list.add(dr.get(columnIndex));
		}else {
			for( int i = 0; i < order.length; i++) {				
				// Each order entry must be a valid row index into data.
				list.add(data.get(order[i]).get(columnIndex));
			}
		}
		return list;
	}

	
	
	public int[] sort(String sort) {
		return sort(sort, null);
	}
	public int[] sort(String sort, StringBuilder expression) {
		return sort(null, sort, expression);
	}
	/**
	 * Returns row indexes in sorted sequence, or null for a null data list or an unknown column.
	 * sort is either empty, or exactly " ASC" or " DESC" with the leading space in any case, to
	 * keep or reverse the current sequence. Otherwise it is a column name with an optional "
	 * ASC"/" asc" or " DESC"/" desc" suffix, and a bare name sorts ascending.
	 */
	public int[] sort(int[] filteredRows, String sort, StringBuilder expression) {
		if( data == null ) return null;
		// With filteredRows, only those rows are sorted and the result has the same length.
		int	rowCount = (filteredRows==null?this.getRowCount():filteredRows.length);
		if( Util.strEmpty(sort) || sort.equalsIgnoreCase(" ASC"))	{
			// The caller's array itself is returned, not a copy.
			if( filteredRows != null) return filteredRows;
			int[]	sortOrder = new int[rowCount];
			for( int i = 0; i < rowCount; i++) sortOrder[i] = i;
			return sortOrder;
		}
		if( sort.equalsIgnoreCase(" DESC")) {
			int[]	sortOrder = new int[rowCount];
			if( filteredRows != null) {
				// filteredRows [4, 7, 9] becomes [9, 7, 4].
				for( int i = 0; i < rowCount; i++) sortOrder[i] = filteredRows[rowCount-1-i];
				return sortOrder;
			}
			for( int i = 0; i < rowCount; i++) sortOrder[i] = rowCount-1-i;
			return sortOrder;
		}
		//parse for sort condition
		boolean ascending = true;
		String sortColumn = sort;
		// Only the all-upper or all-lower suffix is stripped: "Amount desc" sorts column "Amount"
		// descending, while "Amount Desc" is looked up whole as a column name.
		if( sortColumn.endsWith(" ASC") || sortColumn.endsWith(" asc") ) {
			sortColumn = sortColumn.substring(0,sort.length()-4);
			ascending = true;
		}else if( sortColumn.endsWith(" DESC") || sortColumn.endsWith(" desc")) {
			sortColumn = sortColumn.substring(0,sort.length()-5);
			ascending = false;
		}
		
		// An unknown column ends the sort with null, before anything is appended to expression.
		int sortColumnIndex = this.getColumnIndex(sortColumn);
		if( sortColumnIndex < 0 ) return null;
		
		//add to sort map
		SortedMap<Object, ArrayList<Integer>> sortMap = new TreeMap<Object, ArrayList<Integer>>();
		// A TreeMap with natural ordering rejects null keys, so rows with a null key are collected
		// here and end up after all keyed rows in both directions.
		ArrayList<Integer> nulls = new ArrayList<Integer>();
		
		if( filteredRows==null) {
			for( int i = 0; i < rowCount; i++) {				
				Object key = data.get(i).get(sortColumnIndex);
				if( key == null ) {
					nulls.add(i);
				}else if( sortMap.containsKey(key) ) {
					ArrayList<Integer> list = sortMap.get(key);
					list.add(i);
				}else {
					ArrayList<Integer> list = new ArrayList<Integer>();
					list.add(i);
					sortMap.put(key, list);
				}
			}
		}else {
			for( int i = 0; i < rowCount; i++) {				
				// filteredRows entries are indexes into data, and those indexes, not positions, go
				// into the result.
				Object key = data.get(filteredRows[i]).get(sortColumnIndex);
				if( key == null ) {
					nulls.add(filteredRows[i]);
				}else if( sortMap.containsKey(key) ) {
					ArrayList<Integer> list = sortMap.get(key);
					list.add(filteredRows[i]);
				}else {
					ArrayList<Integer> list = new ArrayList<Integer>();
					list.add(filteredRows[i]);
					sortMap.put(key, list);
				}
			}
		}
		
		int[]	sortOrder = new int[rowCount];
		if( ascending ) {
			int i = 0;
			for (Map.Entry<Object, ArrayList<Integer>> entry : sortMap.entrySet()) {
				ArrayList<Integer> list = entry.getValue();
				for( Integer ind: list) {
					sortOrder[i] = ind;
					i++;
				}
			}
			for( Integer n: nulls) {
				sortOrder[i] = n;
				i++;
			}
		}else {
			// Descending fills the array from the end: nulls take the last slots, then the keys in
			// ascending order fill backwards. Keys 2, null, 1, 2 on rows 0..3 give [3, 0, 2, 1]
			// here against [2, 0, 3, 1] ascending, so ties come out in reverse scan order.
			int i = rowCount-1;
			for( Integer n: nulls) {
				sortOrder[i] = n;
				i--;
			}
			for (Map.Entry<Object, ArrayList<Integer>> entry : sortMap.entrySet()) {
				ArrayList<Integer> list = entry.getValue();
				for( Integer ind: list) {
					sortOrder[i] = ind;
					i--;
				}
			}
		}
		// The sort text is appended only on this column-sort path; the early returns above leave
		// expression untouched.
		if(expression!=null)expression.append(sort);
		sortMap.clear();
		nulls.clear();
		System.gc();
		return sortOrder;
	}

	/**
	 * Compares each non-null cell's toString with val, so null cells never match; an unknown
	 * column gives an empty list. The returned row indexes, once converted to an int[], can be
	 * passed as filteredRows to sort.
	 */
	public ArrayList<Integer> select(String col, String val, boolean ignoreCase) {
		ArrayList<Integer> filter = new ArrayList<Integer>();
		int colInd = this.getColumnIndex(col);
		if( colInd<0 ) return filter;
		if( ignoreCase ) {
			for( int i = 0; i < this.getRowCount(); i++) {
				if( data.get(i).get(colInd)!=null && data.get(i).get(colInd).toString().equalsIgnoreCase(val) )
					filter.add(i);
			}
		}else {
			for( int i = 0; i < this.getRowCount(); i++) {
				if( data.get(i).get(colInd)!=null && data.get(i).get(colInd).toString().equals(val) )
					filter.add(i);
			}
		}
		return filter;
	}
	
	/**
	 * The caller object needs a public method with this name that takes one Object[], since
	 * getMethod finds only public methods. The method runs once per row with that row's getData
	 * value, and Util.atob turns its result into the keep flag.
	 */
	public ArrayList<Integer> select(Object caller, String method) {
		//method is boolean, with Object[] row is input
		ArrayList<Integer> filter = new ArrayList<Integer>();
		try {
			Class partypes[] = new Class[1];
			partypes[0] = Object[].class;
			Method meth = caller.getClass().getMethod(method, partypes);
			Object arglist[] = new Object[1];
			for( int i = 0; i < this.getRowCount(); i++) {
				// The same argument array is reused for every call, and its single slot is
				// replaced before each row's call.
				arglist[0] = data.get(i).getData();
				if( Util.atob(meth.invoke(caller, arglist)) ) 
					filter.add(i);
			}
		}catch( Exception e) {
			// Any failure, from a missing method to an exception thrown inside it, is logged, and
			// the rows kept so far are returned, so a partial list can come back.
			System.out.println("Cannot select from " + caller + " using " + method + ": " + e.toString());
		}
		return filter;
	}
	//check data equal
	public static boolean dataEqual(Object d1, Object d2) {
		//handle null values
		if( d1==null && d2==null) return true;
		if( d1==null || d2==null) return false;
		//compare values
		if( d1.equals(d2)) return true;
		// When the search value d1 is a String, the cell is compared through its toString, so
		// dataEqual("5", 5) is true. The reverse call dataEqual(5, "5") is false, because
		// Integer.equals rejects a String and d1 is not a String.
		if( d1 instanceof String) return ((String) d1).equals(d2.toString());
		return false;
		
	}
	//check data equal
	public static boolean stringEqual(String d1, Object d2, boolean ignoreCase) {
		//handle null values
		if( d1==null && d2==null) return true;
		// Unlike dataEqual, this always compares text: a non-null cell matches when its toString
		// equals d1, so "5" matches the Integer 5.
		if( d1==null || d2==null) return false;
		//compare values
		if( ignoreCase )
			return d1.equalsIgnoreCase(d2.toString());
		else
			return d1.equals(d2.toString());
	}
	public boolean checkDataExists(String col, Object equal) {
		return checkDataExists(null, col, equal);
	}
	/**
	 * Returns true at the first row, in order's sequence when order is given, whose cell matches
	 * through dataEqual with equal as the first argument. A null equal matches null cells.
	 */
	public boolean checkDataExists(int[] order, String col, Object equal) {
		int colInd = this.getColumnIndex(col);
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) 
				if( dataEqual(equal, data.get(i).get(colInd)) ) return true;
		}else {
			for( int i = 0; i < order.length; i++) 
				if( dataEqual(equal, data.get(order[i]).get(colInd)) ) return true;
		}
		return false;
	}
	public boolean checkDataExists(String col, Object equal, String col2, Object notEqual) {
		return checkDataExists(null, col, equal, col2, notEqual);
	}
	/**
	 * A row must match equal in col and also differ from notEqual in col2. A null notEqual
	 * therefore requires col2 to be non-null.
	 */
	public boolean checkDataExists(int[] order, String col, Object equal,String col2, Object notEqual) {
		int colInd = this.getColumnIndex(col);
		int colInd2 = this.getColumnIndex(col2);
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) 
				if( dataEqual(equal, data.get(i).get(colInd)) && !dataEqual(notEqual, data.get(i).get(colInd2)) ) return true;
		}else {
			for( int i = 0; i < order.length; i++) 
				if( dataEqual(equal, data.get(order[i]).get(colInd)) && !dataEqual(notEqual, data.get(order[i]).get(colInd2)) ) return true;
		}
		return false;
	}
	
	public boolean checkDataExists(String[] cols, Object[] equal) {
		return checkDataExists(null, cols, equal);
	}
	/**
	 * Every listed column must match. cols and equal are parallel, and equal must be at least as
	 * long. Any null in equal returns false before scanning, so the multi-column forms cannot
	 * search for null. An empty cols array never sets found, so no row matches.
	 */
	public boolean checkDataExists(int[] order, String[] cols, Object[] equal) {
		int len = cols.length;
		int[] colInd = new int[len];
		for( int j = 0; j < len; j++) {
			if( equal[j] == null ) return false;
			colInd[j] = this.getColumnIndex(cols[j]);
		}
		boolean found = false;
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) {
				found = false;
				for( int j = 0; j < len; j++) {
					if( dataEqual(equal[j], data.get(i).get(colInd[j]))) 
						found = true;
					else {
						found = false;	//fail at any test, not found
						break;
					}
				}
				if( found ) return true;
			}
		}else {
			for( int i = 0; i < order.length; i++) {
				found = false;
				for( int j = 0; j < len; j++) {
					if( dataEqual(equal[j], data.get(order[i]).get(colInd[j]))) 
						found = true;
					else {
						found = false;	//fail at any test, not found
						break;
					}
				}
				if( found ) return true;
			}
		}
		return false;
	}
	public boolean checkDataExists(String[] cols, Object[] equal, String col2, Object notEqual) {
		return checkDataExists(null, cols, equal, col2, notEqual);
	}
	/**
	 * Same all-columns test as above, plus col2 on the matching row must differ from notEqual.
	 */
	public boolean checkDataExists(int[] order, String[] cols, Object[] equal, String col2, Object notEqual) {
		int len = cols.length;
		int colInd2 = this.getColumnIndex(col2);
		int[] colInd = new int[len];
		for( int j = 0; j < len; j++) {
			if( equal[j] == null ) return false;
			colInd[j] = this.getColumnIndex(cols[j]);
		}
		boolean found = false;
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) {
				found = false;
				for( int j = 0; j < len; j++) {
					if( dataEqual(equal[j], data.get(i).get(colInd[j]))) 
						found = true;
					else {
						found = false;	//fail at any test, not found
						break;
					}
				}
				if( found && !dataEqual(notEqual, data.get(i).get(colInd2)) ) return true;
			}
		}else {
			for( int i = 0; i < order.length; i++) {
				found = false;
				for( int j = 0; j < len; j++) {
					if( dataEqual(equal[j], data.get(order[i]).get(colInd[j]))) 
						found = true;
					else {
						found = false;	//fail at any test, not found
						break;
					}
				}
				if( found && !dataEqual(notEqual, data.get(order[i]).get(colInd2)) ) return true;
			}
		}
		return false;
	}
	
	public int countDataRowExists(String col, Object equal) {
		return countDataRowExists(null, col, equal);
	}
	/**
	 * Uses the same matching as the single-column checkDataExists but counts every match instead
	 * of stopping at the first.
	 */
	public int countDataRowExists(int[] order, String col, Object equal) {
		int count = 0;
		int colInd = this.getColumnIndex(col);
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) 
				if( dataEqual(equal, data.get(i).get(colInd)) ) count++;
		}else {
			for( int i = 0; i < order.length; i++) 
				if( dataEqual(equal, data.get(order[i]).get(colInd)) ) count++;
		}
		return count;
	}

	public int countDataRowExists(String col, Object equal, String col2, Object notEqual) {
		return countDataRowExists(null, col, equal, col2, notEqual);
	}
	public int countDataRowExists(int[] order, String col, Object equal,String col2, Object notEqual) {
		int count = 0;
		int colInd = this.getColumnIndex(col);
		int colInd2 = this.getColumnIndex(col2);
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) 
				if( dataEqual(equal, data.get(i).get(colInd)) && !dataEqual(notEqual, data.get(i).get(colInd2)) ) count++;
		}else {
			for( int i = 0; i < order.length; i++) 
				if( dataEqual(equal, data.get(order[i]).get(colInd)) && !dataEqual(notEqual, data.get(order[i]).get(colInd2)) ) count++;
		}
		return count;
	}
	
	public int countDataRowExists(String[] cols, Object[] equal) {
		return countDataRowExists(null, cols, equal);
	}
	/**
	 * A null in equal returns 0 at once, and an empty cols array counts nothing.
	 */
	public int countDataRowExists(int[] order, String[] cols, Object[] equal) {
		int count = 0;
		int len = cols.length;
		int[] colInd = new int[len];
		for( int j = 0; j < len; j++) {
			if( equal[j] == null ) return 0;
			colInd[j] = this.getColumnIndex(cols[j]);
		}
		boolean found = false;
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) {
				found = false;
				for( int j = 0; j < len; j++) {
					if( dataEqual(equal[j], data.get(i).get(colInd[j]))) 
						found = true;
					else {
						found = false;	//fail at any test, not found
						break;
					}
				}
				if( found ) count++;
			}
		}else {
			for( int i = 0; i < order.length; i++) {
				found = false;
				for( int j = 0; j < len; j++) {
					if( dataEqual(equal[j], data.get(order[i]).get(colInd[j]))) 
						found = true;
					else {
						found = false;	//fail at any test, not found
						break;
					}
				}
				if( found ) count++;
			}
		}
		return count;
	}

	public SortedMap<Integer, DataRow> selectDataRow(String col, Object equal){
		return selectDataRow(null, col, equal, false);
	}
	public SortedMap<Integer, DataRow> selectDataRow(String col, Object equal, boolean first_only){
		return selectDataRow(null, col, equal, first_only);
	}
	public SortedMap<Integer, DataRow> selectDataRow(int[] order, String col, Object equal){
		return selectDataRow(order, col, equal, false);
	}
	/**
	 * Keys are positions in the walk, not always row indexes. Without order they equal row
	 * indexes, but with order the key is the position i in order while the value is row order[i].
	 * For order [5, 2] and a match on row 2, the entry is 1 -> row 2. first_only returns after the
	 * first match.
	 */
	public SortedMap<Integer, DataRow> selectDataRow(int[] order, String col, Object equal, boolean first_only){
		SortedMap<Integer, DataRow> selectRows = new TreeMap<Integer, DataRow>();
		int colInd = this.getColumnIndex(col);
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) 
				if( dataEqual(equal, data.get(i).get(colInd)) ) {
					selectRows.put(i, data.get(i));
					if( first_only ) return selectRows;
				}
		}else {
			for( int i = 0; i < order.length; i++) 
				if( dataEqual(equal, data.get(order[i]).get(colInd)) ) {
					selectRows.put(i, data.get(order[i]));
					if( first_only ) return selectRows;
				}
		}
		return selectRows;
	}
	
	public SortedMap<Integer, DataRow> selectDataRow(String col, String equal, boolean ignoreCase){
		return selectDataRow(null, col, equal, ignoreCase);
	}
	/**
	 * Matches through stringEqual on the cell's toString, with optional case folding. There is no
	 * first_only option, so the whole table or order is scanned.
	 */
	public SortedMap<Integer, DataRow> selectDataRow(int[] order, String col, String equal, boolean ignoreCase){
		SortedMap<Integer, DataRow> selectRows = new TreeMap<Integer, DataRow>();
		int colInd = this.getColumnIndex(col);
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) 
				if( stringEqual(equal, data.get(i).get(colInd), ignoreCase) ) {
					selectRows.put(i, data.get(i));
				}
		}else {
			for( int i = 0; i < order.length; i++) 
				if( stringEqual(equal, data.get(order[i]).get(colInd),ignoreCase) ) {
					selectRows.put(i, data.get(order[i]));
				}
		}
		return selectRows;
	}

	public SortedMap<Integer, DataRow> selectDataRowNotEqual(String col, Object notEqual){
		return selectDataRowNotEqual(null, col, notEqual);
	}
	/**
	 * With a null notEqual, every row whose cell is non-null is selected.
	 */
	public SortedMap<Integer, DataRow> selectDataRowNotEqual(int[] order, String col, Object notEqual){
		SortedMap<Integer, DataRow> selectRows = new TreeMap<Integer, DataRow>();
		int colInd = this.getColumnIndex(col);
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) 
				if( !dataEqual(notEqual, data.get(i).get(colInd)) ) {
					selectRows.put(i, data.get(i));
				}
		}else {
			for( int i = 0; i < order.length; i++) 
				if( !dataEqual(notEqual, data.get(order[i]).get(colInd)) ) {
					selectRows.put(i, data.get(order[i]));
				}
		}
		return selectRows;
	}

	public SortedMap<Integer, DataRow> selectDataRow(String[] cols, Object[] equal){
		return selectDataRow(null, cols, equal, false);
	}
	public SortedMap<Integer, DataRow> selectDataRow(String[] cols, Object[] equal, boolean first_only){
		return selectDataRow(null, cols, equal, first_only);
	}
	public SortedMap<Integer, DataRow> selectDataRow(int[] order, String[] cols, Object[] equal){
		return selectDataRow(order, cols, equal, false);
	}
	/**
	 * A null in equal returns an empty map before any scan.
	 */
	public SortedMap<Integer, DataRow> selectDataRow(int[] order, String[] cols, Object[] equal, boolean first_only){
		SortedMap<Integer, DataRow> selectRows = new TreeMap<Integer, DataRow>();
		int len = cols.length;
		int[] colInd = new int[len];
		for( int j = 0; j < len; j++) {
			if( equal[j] == null ) return selectRows;
			colInd[j] = this.getColumnIndex(cols[j]);
		}
		boolean found = false;
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) {
				found = false;
				for( int j = 0; j < len; j++) {
					if( dataEqual(equal[j], data.get(i).get(colInd[j]))) 
						found = true;
					else {
						found = false;	//fail at any test, not found
						break;
					}
				}
				if( found ) {
					selectRows.put(i, data.get(i));
					if( first_only ) return selectRows;
				}
			}
		}else {
			for( int i = 0; i < order.length; i++) {
				found = false;
				for( int j = 0; j < len; j++) {
					if( dataEqual(equal[j], data.get(order[i]).get(colInd[j]))) 
						found = true;
					else {
						found = false;	//fail at any test, not found
						break;
					}
				}
				if( found ) {
					selectRows.put(i, data.get(order[i]));
					if( first_only ) return selectRows;
				}
			}
		}
		return selectRows;
	}


	/**
	 * Scans the whole table without first_only and returns the row with the lowest index, or null
	 * if no row matches.
	 */
	public DataRow selectDataFirstRow( String col, Object equal) {
		SortedMap<Integer, DataRow> dr = this.selectDataRow(col, equal); 
		if( dr.size()<1 ) return null;
		return dr.get(dr.firstKey());
	}
	public DataRow selectDataFirstRow( String col, String equal, boolean ignoreCase) {
		SortedMap<Integer, DataRow> dr = this.selectDataRow(col, equal, ignoreCase); 
		if( dr.size()<1 ) return null;
		return dr.get(dr.firstKey());
	}
	public DataRow selectDataFirstRow( String[] cols, Object[] equal) {
		SortedMap<Integer, DataRow> dr = this.selectDataRow(cols, equal); 
		if( dr.size()<1 ) return null;
		return dr.get(dr.firstKey());
	}

	/**
	 * Returns the row index of the first match, or -1; without an order, the map key is the row
	 * index.
	 */
	public int findFirstData( String check_col, Object equal ) {
		SortedMap<Integer, DataRow> rows = this.selectDataRow(check_col, equal, true);
		if( rows.size()<1 ) return -1;
		return rows.firstKey();
	}

	/**
	 * def comes back when value_col is unknown, which is checked before any scan, when no row
	 * matches, or when the matched cell is null.
	 */
	public Object findFirstData( String check_col, Object equal, String value_col, Object def) {
		int col = this.getColumnIndex(value_col);
		if( col<0 ) return def;
		SortedMap<Integer, DataRow> rows = this.selectDataRow(check_col, equal, true);
		if( rows.size()<1) return def;
		Object d = rows.get(rows.firstKey()).get(col);
		return (d==null?def:d);
	}
	public String findFirstDataStr( String check_col, Object equal, String value_col, String def) {
		// With a null def and no match, the result is "" rather than null.
		Object d = findFirstData(check_col, equal, value_col, def);
		return (d==null?"":d.toString());
	}
	public Object findFirstData( String[] cols, Object[] equal, String value_col, Object def) {
		int col = this.getColumnIndex(value_col);
		if( col<0 ) return def;
		SortedMap<Integer, DataRow> rows = this.selectDataRow(cols, equal, true);
		if( rows.size()<1) return def;
		Object d = rows.get(rows.firstKey()).get(col);
		return (d==null?def:d);
	}
	public boolean updateRowField( int row_ind, String col, Object new_val ) {
		// Only an index past the end is caught here; a negative index reaches ArrayList.get and
		// throws. The result is also false when put returns false.
		if( row_ind>=data.size() ) return false;
		if( !data.get(row_ind).put(col, new_val) ) return false;
		return true;
	}
	//create a table copy
	public DataTable copy( String new_name ) {
		// Column names go into a new list, but cell values are copied as references, so mutable
		// cell objects are shared between both tables. The source column list must be non-null.
		DataTable dt = new DataTable(new_name);
		ArrayList<String> list = new ArrayList<String>();
		for( String col: this.columns ) list.add(col);
		dt.setColumns(list);
		int l = list.size();
		for( DataRow row: this.data) {
			DataRow new_row = dt.newRow();
			// Cells are copied by position for each copied column.
			for( int i = 0; i < l; i++) new_row.put(i, row.get(i));
		}
		return dt;
	}
	
	//create an empty table with the same columns
	public DataTable copyStructure( String new_name ) {
		// Produces a table with a new list holding the same column names and no rows.
		DataTable dt = new DataTable(new_name);
		ArrayList<String> list = new ArrayList<String>();
		for( String col: this.columns ) list.add(col);
		dt.setColumns(list);
		return dt;
	}
	//create a new data row for insertion
	public DataRow newRow() {
		// The row is appended before any data is set and is built with this table, so the caller
		// fills it afterwards.
		DataRow dr = new DataRow(this);
		data.add(dr);
		return dr;
	}
	public DataRow newRow(Object[] d) {
		DataRow dr = newRow();
		dr.set(d);
		return dr;
	}
	
	public DataTable addRow(Object[] row) {
		// A size mismatch is only logged; the row is dropped and the same table is returned, so
		// callers cannot tell from the result.
		if( row.length!= this.getColumnCount()) {
			System.out.println("Cannot add row to table, size not matched");
			return this;
		}
		newRow(row);
		return this;
	}

	public DataTable importRows(DataTable dt) {
		DataRow dr;
		DataRow dr2;
		// Cells are copied by position, not by column name, for as many positions as this table
		// has columns, so the source must list its columns in the same sequence. Importing a table
		// into itself throws ConcurrentModificationException once it holds rows, because newRow
		// grows the list being iterated.
		int l = this.getColumnCount();
		for( Iterator<DataRow> it = dt.getData().iterator(); it.hasNext(); ) {
			dr2 = it.next();
			dr = this.newRow();
			for( int i = 0; i < l; i++) dr.put(i, dr2.get(i));
		}
		return this;
	}
	//print data table for debug
	public String print() {
		return print(null);
	}
	//print data table for debug
	public String print( int[] order ) {
		// The output is a line of column names followed by one line per row, with cells joined by
		// " | " and nulls printed as empty.
		String out = "";
		String pipe = " | ";
		String p = "";
		int columnCount = this.getColumnCount();
		for( int i = 0; i < columnCount; i++) {
			out += p + columns.get(i);
			p = pipe;
		}
		
		if( order == null ) {
			for( int i = 0; i < this.getRowCount(); i++) {
				p = "";
				out += "\n";
				for( int j = 0; j < columnCount; j++) {
					out += p + (data.get(i).get(j)==null?"":data.get(i).get(j).toString());
					p = pipe;
				}
			}
		}else {
			for( int i = 0; i < order.length; i++) {
				p = "";
				out += "\n";
				for( int j = 0; j < columnCount; j++) {
					out += p + (data.get(order[i]).get(j)==null?"":data.get(order[i]).get(j).toString());
					p = pipe;
				}
			}
		}
		return out;
	}
	public String export(ArrayList<String> header, ArrayList<String> cols,
			ArrayList<String> format, String delimiter, boolean quote ) {
		// header's size sets how many columns are exported, so cols and format need at least that
		// many entries, and none of the three lists may be null.
		int l = header.size();
		String[] header_ = new String[l];
		String[] cols_ = new String[l];
		String[] format_ = new String[l];
		for( int i = 0; i < l; i++) {
			header_[i] = header.get(i);
			cols_[i] = cols.get(i);
			format_[i] = format.get(i);
		}
		return export(null, header_, cols_, format_, delimiter, quote);
	}
	public String export(String[] header, String[] cols,
			String[] format, String delimiter, boolean quote ) {
		return export(null, header, cols, format, delimiter, quote);
	}
	/**
	 * Only columns found in the table and the "#ROWID#" marker are emitted. header, cols and
	 * format are parallel arrays, and header or format may be null. Every row line ends with a
	 * newline, including the last.
	 */
	public String export(int[] order, String[] header, String[] cols,
			String[] format, String delimiter, boolean quote ) {
		int columnCount = cols.length;
		int[] colIndex = new int[columnCount];
		String p = "";
		StringBuffer out = new StringBuffer();		

		for( int i = 0; i < columnCount; i++) {
			colIndex[i] = getColumnIndex(cols[i]);
			// The delimiter goes before each emitted column after the first, so header and data
			// lines stay aligned when unknown columns are skipped.
			if( colIndex[i]>=0 || cols[i].equals("#ROWID#") ) {
				if( header != null ) out.append(p + (header[i]==null?"":(quote?Util.doubleQuoteCSV(header[i]):header[i])));
				p = delimiter;
			}
		}
		if( header != null ) out.append("\n");
		
		String s;
		if( order == null ) {
			for( int i = 0; i < this.getRowCount(); i++) {
				p = "";
				for( int j = 0; j < columnCount; j++) {
					s = "";
					if( cols[j].equals("#ROWID#") ) {
						// The row number is 1-based and written directly, without format or
						// quoting.
						s = i+1 + "";
					}else if( colIndex[j]<0 ) {
						continue;
					}else {
						Object o = data.get(i).get(colIndex[j]);
						if( o==null ) {
							s = "";
						}else if( (format != null && !Util.strEmpty(format[j])) ) {
							// format[j] is a String.format pattern applied to the raw cell, so
							// "%.2f" turns 3.14159 into "3.14".
							s = String.format(format[j], o);
						}else {
							if( o instanceof java.util.Date) 
								s = Util.quote(Util.dateToStr((java.util.Date)o, "yyyy-MM-dd"));
							else if( o instanceof java.sql.Date) 
								s = Util.quote(Util.dateToStr((java.sql.Date)o, "yyyy-MM-dd"));
							else
								s = o.toString();
							if( quote && o instanceof String) s = Util.doubleQuoteCSV(s);
						}
					}
					out.append(p + s);
					p = delimiter;
				}
				out.append("\n");
			}
		}else {
			for( int i = 0; i < order.length; i++) {
				p = "";
				for( int j = 0; j < columnCount; j++) {
					s = "";
					if( colIndex[j]<0 && !cols[j].equals("#ROWID#") ) continue;
					// Here "#ROWID#" is the 1-based position in order, not the row index, and it
					// goes through the same format and quoting steps as any cell.
					Object o = colIndex[j]<0 ? (Object)(i+1) : data.get(order[i]).get(colIndex[j]);
					if( o==null ) {
						s = "";
					}else if( (format != null && !Util.strEmpty(format[j])) ) {
						s = String.format(format[j], o);
					}else {
						if( o instanceof java.util.Date) 
							s = Util.quote(Util.dateToStr((java.util.Date)o, "yyyy-MM-dd"));
						else if( o instanceof java.sql.Date) 
							s = Util.quote(Util.dateToStr((java.sql.Date)o, "yyyy-MM-dd"));
						else
							s = o.toString();
						if( quote && o instanceof String) s = Util.doubleQuote(s);
					}
					out.append(p + s);
					p = delimiter;
				}
				out.append("\n");
			}
		}
		return out.toString();
	}

	public String xxdumpBigTable(String headers, String folder, String file) {
		try {
			
			// The path is joined with a backslash, and the file is opened in append mode, so
			// repeated calls add to an existing file.
			File logFile = new File(folder + "\\" + file);
			

			if( !logFile.exists() ){
				logFile.createNewFile();
			}
			FileOutputStream oFile = new FileOutputStream(logFile,true);
			// headers is written as one line only when non-empty. Rows follow as comma-joined
			// toString values with nulls empty and no quoting, encoded with the platform default
			// charset.
			String buffer = headers + (Util.strEmpty(headers)?"":"\n");
			oFile.write(buffer.getBytes());
			int num_col = this.getColumnCount();
			String comma = "";
			for( int i = 0; i < this.getRowCount(); i++) {
				comma = "";
				buffer = "";
				DataRow d = this.data.get(i);
				for( int j = 0; j < num_col; j++) {
					buffer += comma + (d.get(j) == null ? "" : d.get(j).toString());
					comma = ",";
				}
				buffer += "\n";
				oFile.write(buffer.getBytes());
			}
			oFile.flush();
			oFile.close();
		}catch( Exception ex ) {
			return "Cannot dump data. Error, " + ex.toString();
		}
		System.out.println("dump data to file:" + folder + "/" + file);
		// An empty string means success; failures return a message instead of throwing.
		return "";
	}

	public String printXml() {
		return printXml(null);
	}
	/**
	 * The table name is the root element, each row becomes a tableRow element, and each column
	 * name is used as an element name inside it; cell text comes from Util.toString.
	 */
	public String printXml( int[] order ) {
		StringBuilder out = new StringBuilder();
		out.append("<" + name + ">");
		int columnCount = this.getColumnCount();
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) {
				out.append("\n\t<tableRow>");
				for( int j = 0; j < columnCount; j++) {
					out.append("\n\t\t<" + columns.get(j) + ">" + Util.toString(data.get(i).get(j), null) + "</" + columns.get(j) + ">");
				}
				out.append("\n\t</tableRow>");
			}
		}else {
			for( int i = 0; i < order.length; i++) {
				out.append("\n\t<tableRow>");
				for( int j = 0; j < columnCount; j++) {
					out.append("\n\t\t<" + columns.get(j) + ">" + Util.toString(data.get(order[i]).get(j), null) + "</" + columns.get(j) + ">");
				}
				out.append("\n\t</tableRow>");
			}
		}		
		out.append("\n</" + name + ">");
		return out.toString();
	}
	public String printJQSource(String[] cols) {
		return printJQSource(cols, null);
	}
	/**
	 * Emits an array of objects whose keys are unquoted and spelled as in cols, with values passed
	 * through Util.quote and dates formatted as "dd MMM yyyy". Unknown columns are skipped, and a
	 * comma precedes every row and cell after the first.
	 */
	public String printJQSource(String[] cols, int[] order) {
		int columnCount = cols.length;
		int[] colIndex = new int[cols.length];
		for( int i = 0; i < colIndex.length; i++) colIndex[i] = getColumnIndex(cols[i]); 

		StringBuilder out = new StringBuilder();
		Object o;
		out.append("[");
		String cRow = "";
		String cCell = "";
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) {
				out.append("\n" + cRow + "{");
				cCell = "";
				for( int j = 0; j < columnCount; j++) {
					if( colIndex[j]<0 ) continue;
					o = data.get(i).get(colIndex[j]);
					if( o instanceof java.util.Date) 
						out.append(cCell + cols[j] + ":" + Util.quote(Util.dateToStr((java.util.Date)o, "dd MMM yyyy")));
					else if( o instanceof java.sql.Date) 
						out.append(cCell + cols[j] + ":" + Util.quote(Util.dateToStr((java.sql.Date)o, "dd MMM yyyy")));
					else
						out.append(cCell + cols[j] + ":" + Util.quote(Util.toString(o, null)));
					cCell = ",";
				}
				out.append("}");
				cRow = ",";
			}
		}else {
			for( int i = 0; i < order.length; i++) {
				out.append("\n" + cRow + "{");
				cCell = "";
				for( int j = 0; j < columnCount; j++) {
					if( colIndex[j]<0 ) continue;
					o = data.get(order[i]).get(colIndex[j]);
					if( o instanceof java.util.Date) 
						out.append(cCell + cols[j] + ":" + Util.quote(Util.dateToStr((java.util.Date)o, "dd MMM yyyy")));
					else if( o instanceof java.sql.Date) 
						out.append(cCell + cols[j] + ":" + Util.quote(Util.dateToStr((java.sql.Date)o, "dd MMM yyyy")));
					else
						out.append(cCell + cols[j] + ":" + Util.quote(Util.toString(o, null)));
					cCell = ",";
				}
				out.append("}");
				cRow = ",";
			}
		}		
		out.append("]");
		return out.toString();
	}
	public String printHTMLTable() {
		return printHTMLTable(null, "");
	}
	public String printHTMLTable(String header) {
		return printHTMLTable(null, header);
	}
	public String printHTMLTable(int[] order) {
		return printHTMLTable(order, "");
	}
	/**
	 * An empty header uses the column names. "NOHEADER" leaves the header row empty but still
	 * emits its tr tags. Any other text is split on pipes into header cells, as in "Id|Name". Null
	 * cells show as the escaped text <NULL>.
	 */
	public String printHTMLTable( int[] order, String header) {
		StringBuilder out = new StringBuilder();
		out.append("<table>");
		int columnCount = this.getColumnCount();

		DataRow dr;
		//headers

		out.append("\n\t<tr>");
		if( Util.strEmpty(header) ) {
			for( int j = 0; j < columnCount; j++) {
				out.append("\t\t<td><b>" + columns.get(j) + "</b></td>");
			}
		}else if( header.equals("NOHEADER") ) {
			//nothing
		}else {
			for( String cell: header.split("\\|")) out.append("\t\t<td><b>"+ cell + "</b></td>");
		}
		out.append("\n\t</tr>");
		
		if( order==null ) {
			for( int i = 0; i < this.getRowCount(); i++) {
				dr = this.data.get(i);
				out.append("\n\t<tr>");
				for( int j = 0; j < columnCount; j++) {
					out.append("\t\t<td>" + (dr.get(j)==null?"&lt;NULL&gt;":dr.get(j).toString()) + "</td>");
				}
				out.append("\n\t</tr>");
			}
		}else {
			for( int i = 0; i < order.length; i++) {
				dr = this.data.get(order[i]);
				out.append("\n\t<tr>");
				for( int j = 0; j < columnCount; j++) {
					out.append("\t\t<td>" + (dr.get(j)==null?"&lt;NULL&gt;":dr.get(j).toString()) + "</td>");
				}
				out.append("\n\t</tr>");
			}
		}		
		out.append("\n</table>");
		return out.toString();
	}
	public String printHTMLTable(int top_lines) {
		return printHTMLTable(top_lines, "");
	}
	public String printHTMLTable( int top_lines, String header) {
		StringBuilder out = new StringBuilder();
		out.append("<table>");
		int columnCount = this.getColumnCount();
		DataRow dr;
		//headers
		out.append("\n\t<tr>");
		if( Util.strEmpty(header) ) {
			for( int j = 0; j < columnCount; j++) {
				out.append("\t\t<td><b>" + columns.get(j) + "</b></td>");
			}
		}else if( header.equals("NOHEADER") ) {
			//nothing
		}else {
			for( String cell: header.split("\\|")) out.append("\t\t<td><b>"+ cell + "</b></td>");
		}
		out.append("\n\t</tr>");

		// At most top_lines rows are printed in table order; zero or a negative count prints only
		// the header row.
		for( int i = 0; i < this.getRowCount() && i < top_lines; i++) {
			dr = this.data.get(i);
			out.append("\n\t<tr>");
			for( int j = 0; j < columnCount; j++) {
				out.append("\t\t<td>" + (dr.get(j)==null?"&lt;NULL&gt;":dr.get(j).toString()) + "</td>");
			}
			out.append("\n\t</tr>");
		}
		out.append("\n</table>");
		return out.toString();
	}
	/**
	 * dr's cells are read by position up to this table's column count, so dr must share this
	 * table's column layout.
	 */
	public String printHTMLRow(DataRow dr, String header) {
		StringBuilder out = new StringBuilder();
		out.append("<table>");
		int columnCount = this.getColumnCount();
		//headers
		out.append("\n\t<tr>");
		if( Util.strEmpty(header) ) {
			for( int j = 0; j < columnCount; j++) {
				out.append("\t\t<td><b>" + columns.get(j) + "</b></td>");
			}
		}else if( header.equals("NOHEADER") ) {
			//nothing
		}else {
			for( String cell: header.split("\\|")) out.append("\t\t<td><b>"+ cell + "</b></td>");
		}
		out.append("\n\t</tr>");

		out.append("\n\t<tr>");
		for( int j = 0; j < columnCount; j++) {
			out.append("\t\t<td>" + (dr.get(j)==null?"&lt;NULL&gt;":dr.get(j).toString()) + "</td>");
		}
		out.append("\n\t</tr>");
		out.append("\n</table>");
		return out.toString();
	}
	protected void bindColumn( String col, ArrayList<Object> valueList) {
		bindColumn(null, col, valueList);
	}
	/**
	 * Adds each distinct value of col that is not already in valueList, in first-appearance
	 * sequence. contains uses equals, so values the caller placed in the list beforehand are
	 * skipped too, and null is added at most once.
	 */
	protected void bindColumn( int[] order, String col, ArrayList<Object> valueList) {
		if( data==null ) return;
		int valueColumnIndex = getColumnIndex(col);
		if( valueColumnIndex<0 ) return;
		
		if( order == null ) {
			Object v;
			for( DataRow d: data) {
				v = d.get(valueColumnIndex);
				if( !valueList.contains(v) ) {
					valueList.add(v);				}
			}
		}else {
			Object v;
			for( int i = 0; i < order.length; i++) {				
				v = data.get(order[i]).get(valueColumnIndex);
				if( !valueList.contains(v) ) {
					valueList.add(v);
				}
			}
		}
	}
	/**
	 * Values are compared as strings from getStr. The text of the first row carrying each new
	 * value goes into textList, so the two lists stay index-aligned only when they were aligned on
	 * entry.
	 */
	protected void bindDropDownList( int[] order, String valueColumn, String textColumn, ArrayList<String> valueList, ArrayList<String> textList) {
		if( data==null ) return;
		int valueColumnIndex = getColumnIndex(valueColumn);
		int textColumnIndex = getColumnIndex(textColumn);
		if( valueColumnIndex<0 || textColumnIndex<0 ) return;
		
		if( order == null ) {
			String v;
			for( DataRow d: data) {
				v = d.getStr(valueColumnIndex);
				if( !valueList.contains(v) ) {
					valueList.add(v);
					textList.add(d.getStr(textColumnIndex));
				}
			}
		}else {
			String v;
			for( int i = 0; i < order.length; i++) {				
				v = data.get(order[i]).getStr(valueColumnIndex);
				if( !valueList.contains(v) ) {
					valueList.add(v);
					textList.add(data.get(order[i]).getStr(textColumnIndex));
				}
			}
		}
	}
}
