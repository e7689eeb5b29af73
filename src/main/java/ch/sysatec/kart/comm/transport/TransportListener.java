package ch.sysatec.kart.comm.transport;

import java.nio.ByteBuffer;

/**
 * The callback listener for a transport
 */
public interface TransportListener {

	/**
	 * Error notification indication
	 * @param transport Transport object who produced the error
	 * @param message Error message describing the problem
	 */
	public void errorIndication(Transport transport, String message);
	
	/**
	 * State change indication
	 * @param transport Transport object managing the state change
	 * @param state Current state of the Transport
	 */
	public void stateChangeIndication(Transport transport, TransportState state);
	
	/**
	 * Data received indication
	 * @param transport Transport object who received data
	 * @param data Data received, this class assume that the flip()
	 * 		method has already been called on buffer, ie. data.position=0
	 * 		and limit=size.
	 */
	public void dataIndication(Transport transport, ByteBuffer data);
}
