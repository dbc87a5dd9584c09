/*
 * Adds TCP connection state: setSocket(String, int) stores host and port, getSocket opens a new
 * Socket to them, and getConnected probes the server. Its own mmSocket and connected fields hide
 * the parent's fields of the same names, so inherited methods such as getSocketBT read the
 * parent's copies.
 */
package com.e7.airsensmouselite;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class RCWiFi extends RCBluetooth{
	Socket mmSocket;
	String ip;
	int port;
	
	boolean connected = false;
	
	ArrayList<String> hosts = new ArrayList<String>();
	
	public void setHosts(ArrayList<String> hosts) {
		this.hosts = hosts;
	}
	
	public ArrayList<String> getHosts(){
		return this.hosts;
	}
	
	public void setSocket(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
	
	
	
	public Socket getSocket(){
		try {
			// If opening throws, mmSocket keeps its earlier value and that value is returned.
			mmSocket = new Socket(ip, port);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return mmSocket;
	}
	
	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}
	
	// Probes the server with a short connection attempt
	public boolean getConnected() {
		// Ports outside 1 to 65535 or a missing host skip the probe and return the stored flag.
		// Otherwise it connects with a 3000 ms timeout and closes at once.
		if (ip!=null && !ip.isEmpty() && port>0 && port<=65535)
		{
			try {
				mmSocket= new Socket();
				SocketAddress socketAddress = new InetSocketAddress(ip, port);
				mmSocket.connect(socketAddress, 3000); 

				connected = true;
				mmSocket.close();
			}
			catch (IOException e) {
				System.out.println("Error: "+e);
				connected = false;
				e.printStackTrace();
			}
		}
		
		return connected;
	}
}
