package ch.sysatec.kart.comm.transport.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportListener;
import ch.sysatec.kart.comm.transport.TransportState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * This class implements the RFCOMM transport protocol.<BR>
 * Using this transport will create a connection to a remote
 * device.<BR>
 * Is not meant to be instanciated directly by user.
 */
public final class RfCommTransport implements Transport {
	
	private TransportState state;
	private TransportListener listener = null;
	
	private BluetoothAdapter btAdapter;
	private BluetoothDevice btDevice;
	private BluetoothSocket btSocket;
	private InputStream btInput;
	private OutputStream btOutput;
	/**
	 * Loops until disconnect() clears btInput. A Thread can be started only once, so each instance
	 * supports a single connect().
	 */
	private final Thread btReader = new Thread() {
		@Override
		public void run() {
			byte buffer[] = new byte[128];
			int bytesReadCount;
			ByteBuffer outputBuffer;
			
			while (btInput != null) {
				try {
					bytesReadCount = btInput.read(buffer);
					// The kart closed the stream: handled like a read error.
					if (bytesReadCount < 0)
						throw new IOException("Connection closed by the device");
					// Each chunk gets its own buffer sized to the bytes read, so the 128-byte
					// array can be reused for the next read.
					outputBuffer = ByteBuffer.allocate(bytesReadCount);
					outputBuffer.put(buffer, 0, bytesReadCount);
					((Buffer) outputBuffer).flip(); // Prepare the buffer to be read
					
					if (listener != null)
						listener.dataIndication(RfCommTransport.this, outputBuffer);
				} catch (IOException e) {
					// Callbacks are not called if disconnect()
					// method is called
					if (btInput != null) {
						// Alert the listener
						if (listener != null)
							listener.errorIndication(RfCommTransport.this, e.getMessage());
						
						// Display the stack trace
						e.printStackTrace();
					}
					
					// Force the disconnection
					disconnect();
				}
			}
		}
	};
	
	/**
	 * The connection string must be a Bluetooth MAC address, and the adapter must already be
	 * enabled.
	 */
	public void connect(String connectionString) throws Exception {
		
		// Check if we've any adapter bound to this transport,
		// use default one if we've none.
		if(btAdapter == null)
			btAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Check if adapter is enabled
		if (btAdapter == null || !btAdapter.isEnabled())
			throw new IOException("Bluetooth adapter is deactivated, please enable it to find Bluetooth devices.");
		
		// Resolve the bluetooth device
		btDevice = btAdapter.getRemoteDevice(connectionString);
		
		// Check if device is already bonded
		if(btDevice.getBondState()!=BluetoothDevice.BOND_BONDED){
			// Get the Java representation of the Android class BluetoothDevice
			Class<?> BluetoothDevice_java = Class.forName("android.bluetooth.BluetoothDevice");
			
			// Lookup the createBond method of BluetoothDevice
			Method createBondMethod = BluetoothDevice_java.getMethod("createBond");
			
			// Call createBond "manually" through reflection
			Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
			// Blocks the caller, polling every 250 ms until bonding ends, bonded or not.
			if(returnValue.booleanValue()) {
				// Wait for pairing complete
				do Thread.sleep(250); while(btDevice.getBondState()==BluetoothDevice.BOND_BONDING);
			} else {
				throw new IOException("Unable to pair with device!");
			}
		}
		
		// Fail if device pairing has failed
		if(btDevice.getBondState()!=BluetoothDevice.BOND_BONDED) {
			btDevice = null;
			throw new IOException("Unable to pair with device!");
		}
		
		// Connect to the device using the serial port profile UUID
		btSocket = btDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// The UUID above is the standard Serial Port Profile one. connect() blocks until the link
		// is up or an exception is thrown.
		btSocket.connect();
		// Both streams must be set before btReader starts, otherwise its loop ends immediately.
		btInput = btSocket.getInputStream();
		btOutput = btSocket.getOutputStream();
		
		// Start reader
		btReader.start();
	}
	
	public void connect(DiscoveryEntity entity) throws Exception {
		// Connect using the MAC address
		connect(((RfCommDiscoveryEntity)entity).getDeviceAddress());
	}
	
	
	public boolean isConnected() {
		return btSocket != null && (btSocket.isConnected());
	}

	/**
	 * btInput is cleared before the socket is closed. The reader's resulting IOException then
	 * skips the error callback and its loop ends.
	 */
	public void disconnect() {
		// Return immediately if we've already disconnected the Transport
		if (btSocket == null)
			return;
		
		// Clean up object
		btInput = null;
		btOutput = null;
		try {
			// Close socket
			btSocket.close();
		} catch (IOException rde) {
			// Print error to logcat only
			rde.printStackTrace();
		}
		btSocket = null;
		btDevice = null;
		
		// Change state
		setState(TransportState.ConnectionLost);
		listener = null;
	}

	public void setListener(TransportListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The buffer must be in write mode, with its position at the end of the data. A protocol frame
	 * at position 5 flips to five readable bytes.
	 */
	public boolean write(ByteBuffer buffer) {
		// Check if Transport is connected
		if (btSocket == null || btOutput == null || !btSocket.isConnected())
			return false;
		
		try {
			// We must flip the buffer to read it
			((Buffer) buffer).flip();
			// Build byte array to send using RFCOMM
			byte[] outputBytes = new byte[buffer.remaining()];
			buffer.get(outputBytes);
			
			// Send bytes using Bluetooth transport
			btOutput.write(outputBytes);
			return true;
		} catch (Exception e) {
			// Print error to logcat
			e.printStackTrace();
			// A failed send is not reported: its caller is still sending, and the report would
			// dispose the protocol under it.
			listener = null;
			// Disconnect, it'll set to ConnectionLost state
			disconnect();
			// Any send failure closes the connection and moves the state to ConnectionLost.
			return false;
		}
	}
	
	/**
	 * The initial state is null, so the first setState() always counts as a change.
	 */
	private void setState(TransportState state) {
		if (state != this.state) {
			this.state = state;
			if (listener!=null)
				listener.stateChangeIndication(this, state);
		}
	}

}
