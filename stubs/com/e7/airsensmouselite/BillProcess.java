/*
 * Stand-in for the billing service, which is not rebuilt. Every item answers unpaid and a purchase
 * leaves it unowned; only a test's own call to setPurchased marks an item owned.
 */
package com.e7.airsensmouselite;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

public class BillProcess {
	private static final Set<String> owned = new HashSet<String>();

	public BillProcess(Context context) {
	}

	/** For tests only. */
	static void setPurchased(String productId, boolean purchased) {
		if (purchased)
			owned.add(productId);
		else
			owned.remove(productId);
	}

	public boolean isPurchased(String productId) {
		return owned.contains(productId);
	}

	public void purchase(Activity activity, String productId) {
		Toast.makeText(activity, "Billing is not available", Toast.LENGTH_SHORT).show();
	}

	public void release() {
	}
}
