package ch.sysatec.kart.comm.transport;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;

import java.nio.ByteBuffer;

/**
 * Represents a transport connection
 */
public interface Transport {
	
	/**
	 * Connects to specified discovery entity.
	 * @param entity Discovery entity
	 */
	public void connect(DiscoveryEntity entity) throws Exception;
	
	/**
	 * Connects to specified connection string.
	 * @param connectionString Connection string
	 * @throws Exception when connection cannot be established
	 */
	public void connect(String connectionString) throws Exception;
	
	/**
	 * Checks whether the Transport is connected or not.
	 * @return True if transport is connected to peer
	 */
	public boolean isConnected();
	
	/**
	 * Disconnects from peer and disposes the transport object
	 */
	public void disconnect();
	
	/**
	 * Sets the transport listener which further allows
	 * to listen on transport events.
	 * @param listener Implementation of TransportListener
	 */
	public void setListener(TransportListener listener);
	
	/**
	 * Writes data to the peer, note that this method will
	 * fail silently if the transport isn't ready or in failure state.<BR>
	 * <BR>
	 * The buffer passed in as argument is assumed to be readable.<BR>
	 * If a call for a write is done, the implementation should call
	 * buffer.flip() to ensure the buffer can be read (ie. setting the
	 * limit to original position and position to zero).
	 * @param buffer The data to write
	 * @return Returns true on success, false otherwise.
	 */
	public boolean write(ByteBuffer buffer);
}
