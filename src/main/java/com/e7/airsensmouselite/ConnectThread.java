/*
 * Connects to a Bluetooth device in the background while a spinner dialog that cannot be dismissed
 * is shown. On success it opens VirtualMouseBT; on failure it shows a "Disconnected" toast.
 * doInBackground creates a socket for each attempt, stores it in mmSocket and calls run(). run()
 * hands that socket to the shared RCBluetooth object and sets its connected flag. onPostExecute
 * decides the outcome only from that flag, so run() sets it on each of its paths.
 */
package com.e7.airsensmouselite;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class ConnectThread extends AsyncTask<Object, Object, Object> {
	
	static final int DASH_ASCII = 45;
	static final int NEW_LINE_ASCII = 10;
	static final int SPACE_ASCII = 32;
	
	public BluetoothSocket mmSocket;
    private final BluetoothDevice mmDevice;
    ProgressDialog progressConnect;
    
    Context currentContext = null;
    
    Parcelable uuidExtra[];
    RCBluetooth rcb;
    
    // Number of connection attempts made so far
    int attempt;
    
    /**
     * getUuids needs API level 15, which this annotation declares for lint; the returned records
     * are kept in uuidExtra.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	public ConnectThread(BluetoothDevice device, RCBluetooth rcb, Context currentContext) {
        mmDevice = device;
        
        attempt = 0;
        
        uuidExtra = mmDevice.getUuids();
        
        this.rcb = rcb;
        this.currentContext = currentContext;
    }
	
	 @Override
	 protected void onPreExecute() {
		progressConnect = new ProgressDialog(this.currentContext);
		progressConnect.setMessage("Connecting ...");
		progressConnect.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressConnect.show();
		// The back key and touches outside cannot close the dialog, so it stays until
		// onPostExecute dismisses it.
		progressConnect.setCancelable(false);
		progressConnect.setCanceledOnTouchOutside(false);
         super.onPreExecute();
     }

     @Override
     protected void onPostExecute(Object result) {
		if (this.rcb.getConnected()) {
			Intent intent = new Intent(this.currentContext, VirtualMouseBT.class);
    	  	this.currentContext.startActivity(intent);
    	  	super.onPostExecute(result);
		      if (progressConnect!= null)
		      {
					if (progressConnect.isShowing())
						{
							progressConnect.dismiss();
						}
					}
		} else {
			if (progressConnect != null && progressConnect.isShowing())
				{
					progressConnect.dismiss();
				}
			// Closes the socket left by the last failed attempt before telling the user.
			this.cancel();
			Toast.makeText(ConnectThread.this.currentContext, "Disconnected", Toast.LENGTH_SHORT).show();
		} 
     }
	 
	@Override
	protected Object doInBackground(Object... params) {
		UUID MY_UUID = null;
	        BluetoothSocket tmp = null;
	        
	        System.out.println("CONNECTION");
	        
	        // Serial Port Profile UUID
	        MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	        
	        // At most 10 attempts. run() bumps attempt on every failure and returns true on the
	        // first successful connect, which ends the loop at once.
	        do {
	        	// From API 10 the sockets are made by reflection. Within the 10-pass limit the
	        	// channel passed is the attempt count, so the passes try the service record and
	        	// then channels 1 through 9. tmp is not reset between passes, so if a reflective
	        	// call throws, mmSocket keeps the previous pass's socket, or null on the first
	        	// pass.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {				
        			// First attempt uses the service record, later ones try RFCOMM channel numbers
        			if (attempt == 0){
        					try {
        						Method m = mmDevice.getClass().getMethod("createRfcommSocketToServiceRecord", new Class[] {UUID.class});
        						tmp = (BluetoothSocket) m.invoke(mmDevice, MY_UUID);
        					} catch (Exception e) {
        						System.out.println("Could not create RFComm to Service Record Connection");
        					} 
        					
        			} else {
        				try {
        					Method m = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
        		            tmp = (BluetoothSocket) m.invoke(mmDevice, attempt);
        				} catch (Exception e) {
        					System.out.println("Could not create RFComm Socket Connection");
        				} 
        			}
				} else {
					// Older API levels
					try 
					{
						// Before API 10 every pass makes the same service-record socket.
						tmp = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);	
					}
					catch (IOException e1) 
					{
						e1.printStackTrace();
					}
				}
	        	
	        	System.out.println("TMP: "+tmp);
	        	// run() reads mmSocket, so it must be assigned before the loop condition is
	        	// evaluated.
	        	mmSocket = tmp;
	        } while(!run() && attempt<10);

        // The result is unused; success or failure reaches onPostExecute through rcb's connected
        // flag.
        return null;
	}

	/**
	 * Returns true only once connect() returns. A null socket or an IOException counts as a failed
	 * attempt and increments attempt, which doInBackground uses both as the cap of 10 and as the
	 * next channel number.
	 */
	public boolean run() {
		System.out.println("INTENTO: "+attempt);
        // The socket is published before connecting, so rcb holds the newest socket whether or not
        // connect succeeds.
        rcb.setSocket(mmSocket);
        
        try {
            // Connect the device through the socket. This will block
            // until it succeeds or throws an exception
        	if(mmSocket!=null) {
	            mmSocket.connect();
	            System.out.println("BIEN");
	            rcb.setConnected(true);
	            return true;
        	} else {
        		attempt++;
	            rcb.setConnected(false);
	            return false;
        	}
        } catch (IOException connectException) {
        	System.out.println("MAL");
        	rcb.setConnected(false);
        	// Closes the failed socket before the next pass creates another.
        	cancel();
        	connectException.printStackTrace();
			System.out.println("NOOOOOOO");
			attempt++;
            return false;
        }
	}

    /** Will cancel an in-progress connection, and close the socket */
    public void cancel() {
        try {
            if (mmSocket != null)
                mmSocket.close();
        } catch (IOException e) {
            Log.e("Program", "close() of connect socket failed", e);
        }
    }
}
