/*
 * Application-wide holder for a Bluetooth socket and a connected flag, set by ConnectThread.run
 * and read in ConnectThread.onPostExecute. getSocket returns null here; RCWiFi overrides it to
 * open a TCP socket.
 */
package com.e7.airsensmouselite;

import android.app.Application;
import android.bluetooth.BluetoothSocket;

import java.net.Socket;

public class RCBluetooth extends Application {
	BluetoothSocket mmSocket;
	boolean connected;
	
	public void setSocket(BluetoothSocket mmSocket) {
		this.mmSocket = mmSocket;
	}
	
	public Socket getSocket(){
		return null;
	}
	
	public BluetoothSocket getSocketBT(){
		return mmSocket;
	}
	
	public synchronized BluetoothSocket getBtConnection() {
		    return mmSocket;
	}
	
	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}
	
	public boolean getConnected() {
		return connected;
	}
}
