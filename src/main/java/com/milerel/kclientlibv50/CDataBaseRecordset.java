package com.milerel.kclientlibv50;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** The rows of a query on a database, read one at a time. */
public class CDataBaseRecordset {
	final SQLiteDatabase m_database;
	Cursor m_cursor = null;

	public CDataBaseRecordset(SQLiteDatabase database) {
		m_database = database;
	}

	/** Runs the query with its parameters bound to the ?s; false on an error. */
	public boolean Execute(String sql, String... args) {
		try {
			m_cursor = m_database.rawQuery(sql, args);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public int GetRecordCount() {
		return m_cursor.getCount();
	}

	public void MoveFirst() {
		m_cursor.moveToFirst();
	}

	public void MoveNext() {
		m_cursor.moveToNext();
	}

	public boolean IsEOF() {
		return m_cursor.isAfterLast();
	}

	/** The field's text; "" for NULL. */
	public String GetFieldValueString(int field) {
		String value = m_cursor.getString(field);
		return value == null ? "" : value;
	}

	public void FreeMemory() {
		if (m_cursor != null)
			m_cursor.close();
		m_cursor = null;
	}
}
