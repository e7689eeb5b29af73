package ch.sysatec.kart.comm.transport;

/**
 * Represents the Transport state
 */
public enum TransportState {
	/**
	 * Transport is Idle, ie. no connection done yet
	 */
	Idle,
	
	/**
	 * Transport is connected to peer
	 */
	Connected,
	
	/**
	 * Transport connection has been lost
	 */
	ConnectionLost;
}
