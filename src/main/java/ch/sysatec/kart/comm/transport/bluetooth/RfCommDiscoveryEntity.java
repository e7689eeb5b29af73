package ch.sysatec.kart.comm.transport.bluetooth;

import android.bluetooth.BluetoothDevice;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.kartv1.KartV1Protocol;
import ch.sysatec.kart.comm.transport.Transport;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a discovery entity used
 * for connectionless discovery. The discovered entity
 * fills up this object which could be used thereafter
 * to select and establish the connection.
 * This class is not instanciated by user.
 */
public final class RfCommDiscoveryEntity implements DiscoveryEntity {
	
	/**
	 * The MAC address identifies the entity; the name is only for display.
	 */
	private final String deviceAddress;
	private final String deviceName;
	
	public RfCommDiscoveryEntity(BluetoothDevice device) {
		this.deviceAddress = device.getAddress();
		this.deviceName = device.getName();
	}
	
	/**
	 * Package-private. The address serves as the connection string for RfCommTransport.connect().
	 */
	String getDeviceAddress() {
		return deviceAddress;
	}
	
	public String getFriendlyName() {
		return deviceName;
	}

	public String getDescription() {
		return "Bluetooth "+deviceAddress;
	}
	
	/**
	 * The result is "RFCOM:" followed by the MAC address.
	 */
	public String getUuid() {
		return "RFCOM:"+deviceAddress;
	}

	public Class<? extends Transport> getTransportImplementation() {
		return RfCommTransport.class;
	}

	/**
	 * A new single-element list is built on every call.
	 */
	public List<Class<? extends Protocol>> getSupportedProtocols() {
		List<Class<? extends Protocol>> supportedProtocols =
			new ArrayList<Class<? extends Protocol>>(1);
		supportedProtocols.add(KartV1Protocol.class);
		return supportedProtocols;
	}

	/**
	 * This overloads Object.equals rather than overriding it, so collections do not use it. Only
	 * the address is compared.
	 */
	public boolean equals(DiscoveryEntity entity) {
		return (getClass()==entity.getClass() &&
				deviceAddress.equals(
					((RfCommDiscoveryEntity)entity).deviceAddress));
	}
	
}
