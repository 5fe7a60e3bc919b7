/*
 * Holds columns in two insertion-ordered maps, one keyed by ID and one by uppercased name, which
 * Add, Insert and Remove keep in step. Iteration, count and index lookup follow the ID map; name
 * lookups use the name map.
 */
package veltefen.common;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class Columns implements Iterable<Column>
{
	LinkedHashMap<Integer, Column> _rows = new LinkedHashMap<Integer, Column>();
	LinkedHashMap<String, Column> _rows2 = new LinkedHashMap<String, Column>();
	
	public void Add(Column column) throws Exception
	{
		String name = column.ColumnName;
		try
		{
			this._rows.put(column.ID, column);
			// On a repeated name the first column keeps the name entry, while the ID map still
			// takes the new one.
			if (!this._rows2.containsKey(name.toUpperCase())) this._rows2.put(name.toUpperCase(), column);
		}
		catch(Exception ex)
		{
			// Reached for failures such as a null name; by then the ID entry is already stored.
			Func.ThrowExp(ex, name);
		}
	} 
	
	/**
	 * Rebuilds both maps, placing the column before the first existing column with a larger
	 * SortId. If no such column exists, it is added at the end.
	 */
	public void Insert(Column column) {
		LinkedHashMap<Integer, Column> xx = new LinkedHashMap<Integer, Column>();
		LinkedHashMap<String, Column> yy = new LinkedHashMap<String, Column>();	
		
		for(Column col: this._rows.values()) {
			// Example: with SortIds 1, 3, 5 and a new column of 4, the order becomes 1, 3, 4, 5;
			// the containsKey check keeps it from being placed twice.
			if ( column.SortId < col.SortId && !xx.containsKey(column.ID) ) {
				xx.put(column.ID, column);
			}
			xx.put(col.ID, col);
		}
		if (!xx.containsKey(column.ID)) xx.put(column.ID, column);
		
		for(Column col2: this._rows2.values()) {
			if ( column.SortId < col2.SortId && !yy.containsKey(column.ColumnName.toUpperCase()) ) {
				yy.put(column.ColumnName.toUpperCase(), column);
			}
			yy.put(col2.ColumnName.toUpperCase(), col2);
		}
		if (!yy.containsKey(column.ColumnName.toUpperCase())) yy.put(column.ColumnName.toUpperCase(), column);
		
		this._rows = xx;
		this._rows2 = yy;	
	}

	public boolean Contains(int id)
	{
		return this._rows.containsKey(id);
	}

	public boolean Contains(String ColumnName)
	{
		// The name is uppercased, as Add stores names uppercased.
		return this._rows2.containsKey(ColumnName.toUpperCase());
	}

	public boolean Contains(Column Column)
	{
		return this._rows.containsValue(Column);
	}

	public int getCount()
	{
		return this._rows.size();
	}

	public Column get(int id)
	{
		// Returns null for an unknown ID.
		return this._rows.containsKey(id) ? this._rows.get(id) : null;
	}

	public Column get(String ColumnName)
	{
		ColumnName = ColumnName.toUpperCase();
		return this._rows2.containsKey(ColumnName) ? this._rows2.get(ColumnName) : null;
	}

	public Column GetByIndex(int index)
	{
		// A negative index throws, and the values are copied into a new array on each call.
		return index < this._rows.size() ? this._rows.values().toArray(new Column[0])[index] : null;
	}

	public void Remove(Column col)
	{
		if (this._rows.containsKey(col.ID)) this._rows.remove(col.ID);
		if (this._rows2.containsKey(col.ColumnName.toUpperCase())) this._rows2.remove(col.ColumnName.toUpperCase());
	}

	public void Remove(String name)
	{
		// An unknown name makes get return null, and nothing is removed.
		Column col = this.get(name);
		if (col != null) this.Remove(col);
	}

	@Override
	public Iterator<Column> iterator()
	{
		return _rows.values().iterator();
	}	
}
