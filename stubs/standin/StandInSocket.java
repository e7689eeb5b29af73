package standin;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Part of the kart stand-in: Robolectric's shadow socket, which links each connection to the
 * kart of {@link KartStandIn} and, once closed, lets the next connection take a fresh socket.
 */
@Implements(BluetoothSocket.class)
public class StandInSocket extends ShadowBluetoothSocket {
	@RealObject private BluetoothSocket socket;

	@Implementation
	@Override
	protected void connect() throws IOException {
		super.connect();
		KartStandIn.current.link(socket);
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		super.close();
		ShadowBluetoothDevice.reset();
	}
}
