package ch.sysatec.kart.comm;

import android.content.Context;
import android.os.AsyncTask;

import ch.sysatec.kart.comm.discovery.Discovery;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.discovery.DiscoveryListener;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.bluetooth.RfCommDiscovery;

import java.util.LinkedList;
import java.util.List;

/**
 * Main entry point to establish a connection to remote devices
 */
public final class CommunicationSetup {
	//
	// Attributes
	//

	private static final List<Discovery> discoveries = new LinkedList<Discovery>();
	private static boolean discoveryInProgress = false;

	//
	// Operations
	//

	/**
	 * Starts a discovery to detect remote devices.
	 * Results are returned by calling either
	 * {@link DiscoveryListener#entityFoundIndication(Discovery, DiscoveryEntity)}
	 * or {@link DiscoveryListener#errorIndication(Discovery, String)}.
	 * The caller must stop the discovery by calling {@link #stopDiscovery()}
	 * before starting a new one.
	 * @param listener Listener receiving informations about found remote devices.
	 * @param context Context of the running activity.
	 * @return true if discovery could be started, otherwise false.
	 */
	public static boolean startDiscovery(final DiscoveryListener listener, final Context context) {
		// No listener means nobody can be told about a failure, so this case returns false
		// silently.
		if (listener == null)
			return false;
		// A second start while one runs is refused. The error carries a null discovery because no
		// single discovery is at fault.
		if (discoveryInProgress) {
			listener.errorIndication(null, "Can not start discovery until a running has stopped.");
			return false;
		}

		/**
		 * Initialize the list of discoveries the first time {@link #startDiscovery(DiscoveryListener, Context)}
		 * is called. After that, the instance of discoveries are reused for every discovery.
		 */
		if (discoveries.isEmpty()) {
			// Created only on the first call; later starts reuse the same instances, so a
			// Discovery must support being started again after stopDiscovery().
			discoveries.add(new RfCommDiscovery());
		}

		for (Discovery discovery : discoveries) {
			if (!discovery.startDiscovery(listener, context)) {
				String error = String.format("Could not start discovery %s !", discovery.getClass().getSimpleName());
				listener.errorIndication(discovery, error);
				// Keeps the flag false so the caller can retry startDiscovery() without calling
				// stopDiscovery() first.
				discoveryInProgress = false;
				return false;
			}
		}
		discoveryInProgress = true;
		return true;
	}

	/**
	 * Stops a running discovery.
	 */
	public static void stopDiscovery() {
		if (!discoveryInProgress)
			return;
		for (Discovery discovery : discoveries) {
			discovery.stopDiscovery();
		}
		discoveryInProgress = false;
	}


	/**
	 * Attempts to establish a connection and a protocol instance for the given remote device.
	 * Upon success or failure, the result is returned to the given listener, from which the
	 * created protocol instance can be taken later on.
	 * @param entity Remote device to connect to.
	 * @param listener Listener receiving the callbacks of the created protocol.
	 * @param communicationSetupListener Listener receiving the result of the connect
	 *                                   attempt and the protocol instance.
	 */
	public static void connect(final DiscoveryEntity entity, final ProtocolListener listener, final CommunicationSetupListener communicationSetupListener) {
		if (communicationSetupListener == null)
			return;

		if (listener == null) {
			communicationSetupListener.communicationSetupFailed("Missing protocol listener!");
			return;
		}

		if (entity.getTransportImplementation() == null) {
			communicationSetupListener.communicationSetupFailed("Entity does not define a transport!");
			return;
		}

		if (entity.getSupportedProtocols().isEmpty()) {
			communicationSetupListener.communicationSetupFailed("Entity does not support any protocol!");
			return;
		}

		// TODO: how to ask user for the protocol?
		final int protocolIndex = 0;

		// Connecting can block, so transport creation and connect run in doInBackground off the UI
		// thread. onProgressUpdate and onPostExecute run back on the UI thread.
		new AsyncTask<Object, String, Object[]>() {
			CommunicationSetupListener asyncCommunicationSetupListener;

			@Override
			protected Object[] doInBackground(Object... params) {
				DiscoveryEntity entity = (DiscoveryEntity)params[0];
				ProtocolListener listener = (ProtocolListener)params[1];
				// Must be assigned before any publishProgress call below, because onProgressUpdate
				// reads it to report the failure.
				asyncCommunicationSetupListener = (CommunicationSetupListener)params[2];
				int protocolIndex = (Integer)params[3];

				// Initialize a transport
				Transport transport;
				try {
					transport = entity.getTransportImplementation().newInstance();
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(e.getMessage());
					return null;
				}

				// Establish a connection
				try {
					transport.connect(entity);
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(e.getMessage());
					return null;
				}

				// Initialize a protocol
				Protocol protocol;
				try {
					// protocolIndex is always 0 here, which selects the most preferred protocol in
					// the entity's ordered list.
					protocol = entity.getSupportedProtocols().get(protocolIndex).newInstance();
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress("Unable to create a protocol instance!");
					// The transport is already connected at this point, so it is released. Earlier
					// failures have no open connection to release.
					transport.disconnect();
					return null;
				}

				// The element order protocol, transport, listener must match the casts in
				// onPostExecute.
				return new Object[] {protocol, transport, listener};
			}

			@Override
			protected void onProgressUpdate(String... msg) {
				asyncCommunicationSetupListener.communicationSetupFailed(msg[0]);
			}

			@Override
			protected void onPostExecute(Object[] params) {
				// null means a failure was already reported through onProgressUpdate, so nothing
				// more is sent.
				if (params != null) {
					Protocol protocol = (Protocol)params[0];
					Transport transport = (Transport)params[1];
                    ProtocolListener listener = (ProtocolListener)params[2];
					// Incoming transport data is routed to the protocol before initialize runs and
					// before success is reported.
					transport.setListener(protocol);
					protocol.initialize(transport, listener);
					asyncCommunicationSetupListener.communicationSetupSucceeded(protocol);
				}
			}
		}.execute(entity, listener, communicationSetupListener, protocolIndex);
	}
}
