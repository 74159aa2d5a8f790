package com.milerel.kclientlibv50;

import android.bluetooth.BluetoothAdapter;
import android.database.sqlite.SQLiteDatabase;

import java.util.Scanner;
import java.util.UUID;

/** The data the runtime has loaded and shares. */
public class CDadosCarregados {
	public enum DBType {
		ODBC,
		OLEDB
	}

	/** The device's default Bluetooth adapter (null when it has none). */
	public static BluetoothAdapter m_defaultBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/** The serial port profile (SPP). */
	public static final UUID BT_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** Separates the items of an action's parameter, such as a control's events. */
	public static final String SEP_ACTION_PARAM = ";";
	/** 2: in landscape, positions and sizes set at run time are scaled from portrait. */
	public static int m_rotationMode = 0;
	/** The project database (SQLite). */
	public static SQLiteDatabase m_dbcProject = null;

	/** Creates the project tables (project.sql) with the prefix in a new project database. */
	public static void CreateProjectTables(SQLiteDatabase database, String prefix) {
		Scanner statements = new Scanner(CDadosCarregados.class.getResourceAsStream("project.sql"), "UTF-8").useDelimiter(";");
		while (statements.hasNext()) {
			String sql = statements.next().replaceAll("(?m)^--.*$", "").trim();	//Without its comment lines.
			if (!sql.equals(""))
				database.execSQL(sql.replace("PREFIX_", prefix));
		}
		statements.close();
	}
}
