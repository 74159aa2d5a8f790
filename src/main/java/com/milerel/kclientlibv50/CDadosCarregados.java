package com.milerel.kclientlibv50;

import android.bluetooth.BluetoothAdapter;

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
}
