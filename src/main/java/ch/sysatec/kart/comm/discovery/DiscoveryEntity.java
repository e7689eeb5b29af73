package ch.sysatec.kart.comm.discovery;

import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.transport.Transport;

import java.io.Serializable;
import java.util.List;

/**
 * A remote device discovered by {@link ch.sysatec.kart.comm.CommunicationSetup#startDiscovery(DiscoveryListener, android.content.Context)}
 * and passed to {@link DiscoveryListener#entityFoundIndication(Discovery, DiscoveryEntity)}.
 * This interface must be implemented by all transport types to define the essential properties of a remote
 * device, independently from the actual transport type.
 */
public interface DiscoveryEntity extends Serializable {
	/**
	 * Gets a friendly name of the discovered remote device.
	 * @return Friendly name of the remote device.
	 */
	String getFriendlyName();

	/**
	 * Gets the address of the remote device.
	 * @return Address of remote device.
	 */
	String getUuid();

	/**
	 * Gets a textual description about this remote device, its capabilities, etc.
	 * Can also be an empty string if no description is available or needed.
	 * @return Description of the remote device or an empty string if none is available.
	 */
	String getDescription();

	/**
	 * Gets the transport implementation class used by this entity.
	 * The returned class should have a default constructor with no arguments.
	 * @return Class of the transport implementation to be used with this entity.
	 */
	Class<? extends Transport> getTransportImplementation();

	/**
	 * Gets the list of protocols that are supported by this remote device.
	 * The list is ordered by preference of protocols if multiple protocols are supported
	 * (first = most preferred, last = least preferred protocol class).
	 * @return List of supported protocols, ordered by preference of protocols if multiple protocols are supported (first = most preferred, last = least preferred protocol class).
	 */
	List<Class<? extends Protocol>> getSupportedProtocols();

	/**
	 * Checks if this entity is equal to the given entity.
	 * @param other Entity to check.
	 * @return true if the given entity is equal to this one, otherwise false.
	 */
	boolean equals(final DiscoveryEntity other);
}
