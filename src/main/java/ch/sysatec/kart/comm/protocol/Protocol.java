package ch.sysatec.kart.comm.protocol;

import ch.sysatec.kart.KartControlRegister;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportListener;

/**
 * <p>This interface defines a protocol for communication with remote
 * devices. It is used by the {@link ch.sysatec.kart.comm.CommunicationSetup} class
 * to model different types of protocols and to communicate with
 * the remote devices of different types. A protocol runs on top of a
 * {@link ch.sysatec.kart.comm.transport.Transport}, from which all data
 * are sent.</p>
 * <p>The protocol follows a strict state model, similar to the notion
 * of a "state image" in a PLC. Value changes are not instantaneous
 * and processed immediately, but sent cyclically in a packet. We
 * thus define setter and getter methods for all values in the protocol:
 * {@link #setRegisterValue(KartControlRegister, int)} allows to set
 * the cached local value of a register which is transferred on the
 * next packet sent by the protocol. In a reverse way, the remote's state
 * image is cached locally and is fetched using an initially provided
 * callback.</p>
 * <p>A protocol is also connected closely to a {@link ch.sysatec.kart.comm.transport.Transport},
 * and it must receive an instance of the correct transport upon initialization.
 * A protocol then reacts to incoming data by registering itself as a {@link ch.sysatec.kart.comm.transport.TransportListener}
 * to the transport to get incoming data.</p>
 */
public interface Protocol extends TransportListener {
	//
	// Operations
	//


	/**
	 * This method is called before a Protocol is used.
	 * It lets the Protocol innitialize TransportLayers related
	 * thinks.
	 */
	void initialize(final Transport transport, final ProtocolListener listener);


	/**
	 * Changes the value of a register that will be transferred
	 * to the remote system. Depending on the underlying protocol
	 * implemetation, data are not sent immediately but packages
	 * all values that have been changed using this method as state
	 * image and sends it as whole when possible. Thus delays may
	 * occur before values given to this method arrive at the remote's
	 * state image.
	 * @param input Input register of a kart.
	 * @param value New integer value of the register.
	 */
	void setRegisterValue(final KartControlRegister input, final int value);


	/**
	 * Checks if the protocol is ready to be used to
	 * communicate with the remote entity.
	 * @return true if the protocol is ready.
	 */
	boolean isReady();


	/**
	 * Disposes a protocol instance that is not used anymore.
	 * This must be called before creating a new protocol instance
	 * for the same transport (the $Protocol$ instance will hold
	 * references to the transport and thus not be garbage collected
	 * automatically. This method frees these references. The instances
	 * won't work correctly anymore after calling this method
	 */
	void dispose();
}
