package com.e7.airsensmouselite;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Lists the paired Bluetooth devices by name. Choosing one connects to it through ConnectThread.
 */
public class ConnectScreenBluetooth extends ListActivity {
	private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null)
			devices.addAll(adapter.getBondedDevices());
		if (devices.isEmpty())
			Toast.makeText(this, "No paired Bluetooth device", Toast.LENGTH_SHORT).show();
		ArrayList<String> names = new ArrayList<String>();
		for (BluetoothDevice device : devices)
			names.add(device.getName());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// RCWiFi's getConnected probes the last Wi-Fi address while one is set; forget it, so that
		// ConnectThread reads the Bluetooth flag.
		((RCWiFi) getApplication()).setSocket(null, 0);
		new ConnectThread(devices.get(position), (RCBluetooth) getApplication(), this).execute();
	}
}
