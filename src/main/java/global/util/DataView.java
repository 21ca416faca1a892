/*
 * Presents a DataTable through an optional filter and sort without reordering the table itself:
 * filteredRows holds raw indexes of matching rows, and sortOrder holds raw indexes in display
 * order, built from filteredRows when a filter is active. Row accessors translate a view index to
 * a raw index through sortOrder first, else filteredRows. Filter and sort are also kept as strings
 * (currentFilter, currentSortExpression) so that init can rebuild both after the table changes,
 * and every filter call re-sorts with the stored expression.
 */
package global.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.SortedMap;

public class DataView implements Serializable {
	
	private static final long serialVersionUID = -6798678575921778334L;
	DataTable dataSource;
	String name = "";
	/**
	 * Null or empty means unsorted, and view indexes then fall through to filteredRows or map
	 * straight to raw rows.
	 */
	int[] sortOrder = null;
	String currentSortExpression = "";
	String sortingColumn = "";
	boolean sortingOrder = true;
	
	/**
	 * Null means no filter; an empty array means the filter matched nothing, so getRowCount
	 * returns 0.
	 */
	int[] filteredRows = null;
	String currentFilter = "";
	
	public DataView(DataTable dt) {
		dataSource = dt;
		name = dt.getName() + "View";
	}
	
	/**
	 * Rebuilds the filter by parsing currentFilter, so the values passed back are always strings.
	 * A single condition is tested for "!=" before "=", because "a!=b" also contains "=". A
	 * multi-part filter such as "Status=Open AND Type=A" becomes cols {Status, Type} and values
	 * {Open, A}, and only equality is parsed there.
	 */
	public void init(DataTable dt) {
		dataSource = dt;
		name = dt.getName() + "View";
		
		if (!Util.strEmpty(currentFilter)) {
			String[] conditions = currentFilter.split(" AND ");
			
			int count = conditions.length;
			if (count == 1) {
				int ind = currentFilter.indexOf("!=");
				if (ind > 0) {
					this.filterNotEqual(currentFilter.substring(0, ind), currentFilter.substring(ind + 2));
				} else {
					ind = currentFilter.indexOf("=");
					if (ind > 0) {
						this.filter(currentFilter.substring(0, ind), currentFilter.substring(ind + 1));
					} else {
						System.out.print("Invalid dataview filter: " + currentFilter);
					}
				}
			} else {
				String[] cols = new String[count];
				Object[] equal = new Object[count];
				int ind;
				for (int i = 0; i < count; i++) {
					ind = conditions[i].indexOf("=");
					if (ind > 0) {
						cols[i] = conditions[i].substring(0, ind);
						equal[i] = conditions[i].substring(ind + 1);
					} else {
						System.out.print("Invalid dataview filter: " + currentFilter);
						// An unparsable part stops init here, so the sort below is not reapplied
						// either.
						return;
					}
				}
				filter(cols, equal);
			}
		}
		
		// When a filter was rebuilt above, it has already sorted once with this expression.
		if (!Util.strEmpty(currentSortExpression)) {
			sort(currentSortExpression);
		}
	}
	
	public String getName() {
		return name;
	}
	
	public int getRowCount() {
		return isFiltered() ? filteredRows.length : dataSource.getRowCount();
	}
	
	public boolean isAvailable() {
		if (dataSource != null) return true;
		else return false;
	}
	
	public String getSortingColumn() {
		return this.sortingColumn;
	}
	
	public boolean getSortingOrder() {
		return this.sortingOrder;
	}
	
	public String getCurrentSortExpression() {
		return this.currentSortExpression;
	}
	
	public DataRow deleteRow(int index) {
		// sortOrder wins because, once a filter exists, it is built from filteredRows and already
		// maps view positions to raw rows.
		if (this.isSorted()) {
			index = sortOrder[index];
		} else if (this.isFiltered()) {
			index = filteredRows[index];
		}
		DataRow row = dataSource.deleteRow(index);
		// Deleting shifts raw indexes, so filteredRows and sortOrder are rebuilt from the stored
		// strings.
		init(dataSource);
		return row;
	}
	
	public DataRow getRow(int index) {
		if (this.isSorted()) {
			index = sortOrder[index];
		} else if (this.isFiltered()) {
			index = filteredRows[index];
		}
		return dataSource.getRow(index);
	}
	
	public Object getRowData(int index, int col) {
		DataRow row = getRow(index);
		return row.get(col);
	}
	
	public Object getRowData(int index, String col) {
		int ind = dataSource.getColumnIndex(col);
		// An unknown column yields an empty string rather than an exception.
		if (ind < 0) {
			return "";
		}
		return getRow(index).get(ind);
	}
	
	public int getRowRawInd(int index) {
		if (this.isSorted()) {
			index = sortOrder[index];
		} else if (this.isFiltered()) {
			index = filteredRows[index];
		}
		return index;
	}
	
	public int getRowIndexByRawInd(int rawInd) {
		if (this.isSorted()) {
			return getRowIndexByRawInd(rawInd, sortOrder);
		} else if (this.isFiltered()) {
			return getRowIndexByRawInd(rawInd, filteredRows);
		}
		return rawInd;
	}
	
	/**
	 * Linear search of the mapping array; returns -1 when the raw row is not in the view, for
	 * example because the filter excludes it.
	 */
	protected int getRowIndexByRawInd(int rawInd, int[] rows) {
		for (int i = 0; i < rows.length; i++) {
			if (rawInd == rows[i]) {
				return i;
			}
		}
		
		System.out.println("Cannot find raw row index " + rawInd + " in DataView " + name);
		return -1;
	}
	
	public void setRowData(int index, String col, Object newData) {
		if (this.isSorted()) {
			index = sortOrder[index];
		} else if (this.isFiltered()) {
			index = filteredRows[index];
		}
		
		dataSource.setRowData(index, col, newData);
	}
	
	public boolean isSorted() {
		if (sortOrder != null && sortOrder.length > 0) return true;
		else return false;
	}
	
	public boolean isFiltered() {
		if (filteredRows != null) return true;
		else return false;
	}
	
	/**
	 * These lookups hand the table sortOrder only, which is null when the view is unsorted.
	 */
	public boolean checkDataExists(String col, Object equal) {
		return dataSource.checkDataExists(sortOrder, col, equal);
	}
	
	public boolean checkDataExists(String col, Object equal,
									String col2, Object notEqual) {
		return dataSource.checkDataExists(sortOrder, col, equal, col2, notEqual);
	}
	
	public boolean checkDataExists(String[] cols, Object[] equal) {
		return dataSource.checkDataExists(sortOrder, cols, equal);
	}
	
	public SortedMap <Integer, DataRow> selectDataRow(String col, Object equal){
		return dataSource.selectDataRow(sortOrder, col, equal);
	}
	
	public SortedMap <Integer, DataRow> selectDataRow(String[] cols, Object[] equal){
		return dataSource.selectDataRow(sortOrder, cols, equal);
	}
	
	public boolean updateRowField(int row_ind, String col, Object new_val) {
		return this.dataSource.updateRowField(this.getRowRawInd(row_ind), col, new_val);
	}
	
	public void removeFilter() {
		filteredRows = null;
		currentFilter = "";
		// Re-sorting rebuilds sortOrder over the whole table, since the old one held only filtered
		// rows.
		sort(currentSortExpression);
	}
	
	public void filter(String col, Object equal) {
		// Stored as "col=value", the form init parses back.
		String filter = col + "=" + equal.toString();
		SortedMap <Integer, DataRow> rows = dataSource.selectDataRow(col, equal);
		
		filteredRows = new int[rows.size()];
		int i = 0;
		// The map keys are raw row indexes, so filteredRows stays in ascending raw order until
		// sort builds sortOrder from it.
		for (SortedMap.Entry <Integer, DataRow> entry: rows.entrySet()) {
			filteredRows[i++] = entry.getKey().intValue();
		}
		
		currentFilter = filter;
		sort(currentSortExpression);
	}
	
	public void filterNotEqual(String col, Object notEqual) {
		String filter = col + "!=" + notEqual.toString();
		SortedMap <Integer, DataRow> rows = dataSource.selectDataRowNotEqual(col, notEqual);
		
		filteredRows = new int[rows.size()];
		int i = 0;
		for (SortedMap.Entry <Integer, DataRow> entry: rows.entrySet()) {
			filteredRows[i++] = entry.getKey().intValue();
		}
		
		currentFilter = filter;
		sort(currentSortExpression);
	}
	
	public void filter(String[] cols, Object[] equal) {
		String filter = "";
		String and = "";
		for (int j = 0; j < cols.length; j++) {
			// Blank column names are left out of the stored string but still go to selectDataRow
			// with their values.
			if (!Util.strEmpty(cols[j])) {
				filter = filter + and + cols[j] + "=" + equal[j].toString();
				and = " AND ";
			}
		}
		SortedMap <Integer, DataRow> rows = dataSource.selectDataRow(cols, equal);
		
		filteredRows = new int[rows.size()];
		int i = 0;
		for (SortedMap.Entry <Integer, DataRow> entry: rows.entrySet()) {
			filteredRows[i++] = entry.getKey().intValue();
		}
		
		currentFilter = filter;
		sort(currentSortExpression);
	}
	
	public void sort(String sort) {
		sort(sort, false);
	}
	
	/**
	 * Parses an optional " ASC"/" DESC" suffix: "Name DESC" gives column "Name", descending. With
	 * reversing set and the same column already active, the current order flips instead, so
	 * repeated calls toggle Name ASC and Name DESC. An empty expression clears the column and
	 * defaults to ascending.
	 */
	public void sort(String sort, boolean reversing) {
		if (sort == null) sort = "";
		
		if (!Util.strEmpty(sort)) {
			String sortColumn = sort;
			boolean ascending = true;
			if (sortColumn.endsWith(" ASC") || sortColumn.endsWith(" asc")) {
				// sort and sortColumn are the same string at this point, so either length gives
				// the cut.
				sortColumn = sortColumn.substring(0, sort.length() - 4);
				ascending = true;
			} else if (sortColumn.endsWith(" DESC") || sortColumn.endsWith(" desc")) {
				sortColumn = sortColumn.substring(0, sort.length() - 5);
				ascending = false;
			} else {
				ascending = true;
			}
			
			if (sortingColumn.equalsIgnoreCase(sortColumn) && reversing) {
				sortingOrder = !sortingOrder;
			} else {
				sortingOrder = ascending;
			}
			sortingColumn = sortColumn;
		} else {
			sortingColumn = "";
			sortingOrder = true;
		}
		// The expression is normalised to "column ASC" or "column DESC"; with no column it becomes
		// " ASC".
		sort = sortingColumn + (sortingOrder ? " ASC" : " DESC");
		
		StringBuilder expression = new StringBuilder();
		if (isFiltered()) {
			sortOrder = dataSource.sort(filteredRows, sort, expression);
		} else {
			sortOrder = dataSource.sort(sort, expression);
		}
		// If the table returns null, sortOrder is cleared but the previous expression string is
		// kept.
		if (sortOrder != null) {
			currentSortExpression = sort;
		}
	}
	
	/**
	 * Output and binding methods pass sortOrder so the table emits rows in view order.
	 */
	public String print() {
		return dataSource.print(sortOrder);
	}
	
	public String export(String[] header, String[] cols, String[] format, String delimiter, boolean quote) {
		return dataSource.export(sortOrder, header, cols, format, delimiter, quote);
	}
	
	public String printXml() {
		return dataSource.printXml(sortOrder);
	}
	
	public String printJQSource(String[] cols) {
		return dataSource.printJQSource(cols, sortOrder);
	}
	
	public void bindColumn(String col, ArrayList <Object> valueList) {
		dataSource.bindColumn(sortOrder, col, valueList);
	}
	
	public void bindDropDownList(String valueColumn, String textColumn, ArrayList <String> valueList, ArrayList <String> textList) {
		dataSource.bindDropDownList(sortOrder, valueColumn, textColumn, valueList, textList);
	}
	
}
