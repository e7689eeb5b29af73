package ch.sysatec.kart.comm.discovery;

import android.content.Context;

/**
 * <p>This interface defines a type of discovery, to
 * discover remote devices through a specific transport
 * type.</p><p>
 * See also {@link DiscoveryListener}.</p>
 */
public interface Discovery {
	//
	// Operations
	//

	/**
	 * Starts a discovery to detect remote devices.
	 * Results are returned by calling either
	 * {@link DiscoveryListener#entityFoundIndication(Discovery, DiscoveryEntity)}
	 * or {@link DiscoveryListener#errorIndication(Discovery, String)}.
	 * @param listener Listener receiving entities that were found.
	 * @param context Context of the running activity.
	 * @return true when discovery could be started, otherwise false.
	 */
	boolean startDiscovery(DiscoveryListener listener, Context context);

	/**
	 * Stops a running discovery.
	 */
	void stopDiscovery();
}
