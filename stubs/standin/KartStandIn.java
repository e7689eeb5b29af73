package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import ch.sysatec.kart.KartControlRegister;
import ch.sysatec.kart.KartStatusRegister;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the robot kart and the Bluetooth world around the phone, built on Robolectric's
 * Bluetooth shadows. It is not the kart's firmware: it keeps the 16 control registers that the app
 * writes in KartV1 frames (0x55, address, 16-bit value big-endian, 0xAA) and answers with the few
 * status frames that follow from them.
 *
 * In range: the karts "Kart#1" and "KART#2", which let the app bond and connect over RFCOMM, and
 * one other device, "Phone". One kart is linked at a time, through the shadow socket that
 * {@link StandInSocket} hands to it.
 */
public final class KartStandIn {
	public static final String KART_1 = "00:11:22:33:44:01";
	public static final String KART_2 = "00:11:22:33:44:02";
	public static final String PHONE = "00:11:22:33:44:03";

	/* The stand-in that the next connection links to. */
	static volatile KartStandIn current;

	private final List<BluetoothDevice> devices = new ArrayList<>();
	private final int[] control = new int[16];
	private final List<Integer> program = new ArrayList<>();
	private boolean loading = false;
	private int hallCounter = 0;
	/* When the running program ends (System.nanoTime), 0 while none runs. */
	private long sequenceEnd = 0;
	private volatile int batteryMillivolts = 24000;
	/* The streams of the linked connection: the kart's frames to the app, and the app's to it. */
	private volatile OutputStream toApp;
	private volatile InputStream fromApp;

	public KartStandIn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device(adapter, KART_1, "Kart#1", true);
		device(adapter, KART_2, "KART#2", true);
		device(adapter, PHONE, "Phone", false);
		// A fresh socket for the first connection
		ShadowBluetoothDevice.reset();
		current = this;
	}

	private void device(BluetoothAdapter adapter, String address, String name, boolean kart) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
		shadowOf(device).setCreatedBond(kart);
		devices.add(device);
	}

	/**
	 * Announces every device in range with ACTION_FOUND, if the app is scanning.
	 */
	public void announce(Context context) {
		if (!BluetoothAdapter.getDefaultAdapter().isDiscovering())
			return;
		for (BluetoothDevice device : devices)
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/**
	 * The battery voltage reported on the next connection.
	 */
	public void setBatteryMillivolts(int millivolts) {
		batteryMillivolts = millivolts;
	}

	/**
	 * @return the value the kart holds in a control register, as an unsigned 16-bit value.
	 */
	public synchronized int control(KartControlRegister register) {
		return control[register.getAddress()];
	}

	/**
	 * @return the program words received since the last SequenceControlRegister 1.
	 */
	public synchronized List<Integer> program() {
		return new ArrayList<>(program);
	}

	/**
	 * Switches the kart off: the linked connection's stream to the app ends.
	 */
	public void switchOff() throws IOException {
		toApp.close();
	}

	/**
	 * The kart stops taking frames: the app's next send on the linked connection fails.
	 */
	public void stopListening() throws IOException {
		fromApp.close();
	}

	/**
	 * Serves one connection on its own device thread, which ends when the app closes the socket.
	 */
	void link(BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = shadowOf(socket);
		toApp = shadow.getInputStreamFeeder();
		fromApp = shadow.getOutputStreamSink();
		Thread thread = new Thread(() -> serve(socket, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder()), "kart");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(BluetoothSocket socket, InputStream in, OutputStream out) {
		byte[] frame = new byte[5];
		int length = 0;
		boolean greeted = false;
		try {
			while (socket.isConnected()) {
				synchronized (this) {
					if (sequenceEnd != 0 && System.nanoTime() >= sequenceEnd) {
						sequenceEnd = 0;
						status(out, KartStatusRegister.SequenceStatus, 0);
					}
				}
				if (in.available() == 0) {
					Thread.sleep(2);
					continue;
				}
				byte b = (byte) in.read();
				if (length == 0 && b != 0x55)
					continue;
				frame[length++] = b;
				if (length < 5)
					continue;
				length = 0;
				if (frame[4] != (byte) 0xAA)
					continue;
				// The first frame tells that the app listens: the kart reports its battery
				if (!greeted) {
					greeted = true;
					status(out, KartStatusRegister.BatteryVoltageLevel, batteryMillivolts);
				}
				receive(out, frame[1], ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF));
			}
		} catch (IOException | InterruptedException e) {
			// The app is gone: the link ends
		}
	}

	/**
	 * Stores a control register and answers it.
	 */
	private synchronized void receive(OutputStream out, int address, int value) throws IOException {
		int previous = control[address];
		control[address] = value;
		if (address == KartControlRegister.DriveSpeed.getAddress()) {
			hallCounter += Math.abs((short) value);
			status(out, KartStatusRegister.HallSensorCounter1, hallCounter);
		} else if (address == KartControlRegister.SteeringPosition.getAddress()) {
			status(out, KartStatusRegister.SteeringPosition, value);
			status(out, KartStatusRegister.SteeringStatus, 2);
		} else if (address == KartControlRegister.HardwareSettings.getAddress()) {
			// RestartSlaves: the steering resets to 0, then goes back to its control position
			if ((value & 0x10) != 0)
				status(out, KartStatusRegister.SteeringPosition, 0);
			else if ((previous & 0x10) != 0)
				status(out, KartStatusRegister.SteeringPosition, control[KartControlRegister.SteeringPosition.getAddress()]);
		} else if (address == KartControlRegister.SequenceFifoRegister.getAddress()) {
			if (loading)
				program.add(value);
		} else if (address == KartControlRegister.SequenceControlRegister.getAddress()) {
			if (value == 1) {
				program.clear();
				loading = true;
			} else if (value == 2) {
				// Runs for the sum of its RUN_FOR times (operand x 10 ms), at once without any
				loading = false;
				status(out, KartStatusRegister.SequenceStatus, 1);
				long runFor = 0;
				for (int word : program)
					if ((word >> 12) == 0x9)
						runFor += (word & 0xFFF) * 10;
				sequenceEnd = System.nanoTime() + runFor * 1000000L;
			} else if (value == 0) {
				sequenceEnd = 0;
				status(out, KartStatusRegister.SequenceStatus, 0);
			}
		}
	}

	private static void status(OutputStream out, KartStatusRegister register, int value) throws IOException {
		out.write(new byte[] {0x55, (byte) register.getAddress(), (byte) (value >> 8), (byte) value, (byte) 0xAA});
		out.flush();
	}
}
