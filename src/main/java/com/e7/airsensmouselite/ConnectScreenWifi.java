package com.e7.airsensmouselite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Takes the computer's address and port, probes them through RCWiFi and opens the mouse screen
 * over Wi-Fi once the probe answers.
 */
public class ConnectScreenWifi extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connectwifi);

		final EditText ip = (EditText) findViewById(R.id.ip);
		final EditText port = (EditText) findViewById(R.id.port);

		findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RCWiFi rcw = (RCWiFi) getApplication();
				String p = port.getText().toString();
				// A stale flag from an earlier connection must not stand for this address.
				rcw.setConnected(false);
				rcw.setSocket(ip.getText().toString(), p.isEmpty() ? 0 : Integer.parseInt(p));
				if (rcw.getConnected()) {
					Intent intent = new Intent(ConnectScreenWifi.this, VirtualMouseBT.class);
					intent.putExtra("wifi", true);
					startActivity(intent);
				} else {
					Toast.makeText(ConnectScreenWifi.this, "Disconnected", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
