package ch.sysatec.kart.comm.transport.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import ch.sysatec.kart.R;
import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;

/**
 * This class implements a discovery object for Bluetooth, it
 * allows MAC address to be exchanged between the server and 
 * the client side.
 */
public final class RfCommDiscovery implements Discovery {
	private DiscoveryListener listener;
	private BluetoothAdapter btAdapter;
	private Context context;
	
	/**
	 * Reports matching devices and restarts the scan whenever the adapter comes on.
	 */
	private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// There will be two items in this broadcast, KartServer advertisement and Restart Discovery
		    if (action.equals(BluetoothDevice.ACTION_FOUND)) {
	            // Get the BluetoothDevice object from the Intent
	            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	            // If found device has *kart* and # in its name, we assume its the KartServer #Name#
	            if (device.getName() != null && device.getName().toLowerCase().contains("kart") && device.getName().toLowerCase().contains("#")) {
		            // Only named devices whose name contains "kart" (in any case) and '#' are
		            // reported.
		            if (listener != null)
		            	listener.entityFoundIndication(RfCommDiscovery.this, new RfCommDiscoveryEntity(device));
	            }
		    }
		    else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
		    	// This is where the scan begins after startDiscovery() had to enable the adapter.
		    	// Any later switch to ON while registered also starts a scan.
		    	if( btAdapter.getState() == BluetoothAdapter.STATE_ON ) {
		    		btAdapter.startDiscovery();
		    	}
		    }
		}
	};

	/**
	 * Returns false for null arguments or when there is no adapter. Returns true as soon as
	 * enabling has been requested.
	 */
	public boolean startDiscovery(DiscoveryListener listener, Context context) {
		// Check that listener and context are not null
		if (listener == null || context == null)
			return false;
		
		// Save listener and context for use in case
		// Bluetooth is activated a few seconds later
		this.listener = listener;
		// The same context is used later to unregister the receiver in stopDiscovery().
		this.context = context;
		
		// Call for Bluetooth adapter
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Check whether Bluetooth is supported on this device or not
		if (this.btAdapter == null)
			return false;

		// Register for event that are fired when remote device is found
		// and when Bluetooth adapter state is changed
	    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	    // Registered before enable() is called, so the STATE_ON broadcast cannot be missed.
	    context.registerReceiver(btReceiver, filter);
	    
	    // Check whether the Bluetooth is activated or not
	    if(!btAdapter.isEnabled()) {
		    // Request activation of the Bluetooth adapter
		    btAdapter.enable();
		    // Inform user that Bluetooth has been activated on his behalf
		    Toast.makeText(this.context, R.string.discovery_start_bluetooth, Toast.LENGTH_SHORT).show();
		    
		    // The Bluetooth scan will start later, we give a success return value now
		    return true;
	    } else {
	    	// Bluetooth adapter is ready, begin discovery now
		    return btAdapter.startDiscovery();
	    }
	}

	/**
	 * Call this only after a startDiscovery() that got as far as registering, because it relies on
	 * the stored context and adapter.
	 */
	public void stopDiscovery() {
		// Quickly check for receiver's validity
		if (btReceiver != null) {
			// Disconnect broadcast receiver
			context.unregisterReceiver(btReceiver);
	        
			// Cancelling operation since it is no more needed
			btAdapter.cancelDiscovery();
		}
	}
}
