package ch.sysatec.kart.comm.protocol;

import ch.sysatec.kart.KartStatusRegister;

/**
 * <p>Callback receiver for classes implementing the {@link Protocol}
 * interface.</p>
 * <p>There are three possible callbacks by a protocol implementation:<br/>
 * <ol><li>The definite status (state) of a protocol can be indicated
 * using {@link #stateChangeIndication(Protocol, ProtocolState)}. The currently
 * known states by the protocol are defined in a separate {@link ProtocolState}
 * enumeration, as exact protocol states can vary a lot.</li>
 * <li>If data are received from a remote entity, {@link #registerValueIndication(Protocol, KartStatusRegister, int)}
 * is called with the remote's register type and the updated value.</li>
 * <li>If for any reason the protocol cannot correctly communicate anymore with a remote entity,
 * {@link #errorIndication(Protocol, String)} is called with an attached error message.</li></ol></p>
 */
public interface ProtocolListener {
	/**
	 * Callback to indicate that new data were received
	 * from the remote entity.
	 * @param source Instance of the protocol that produced the indication.
	 * @param output Type of register updated with a new value.
	 * @param value New value of the updated register.
	 */
	void registerValueIndication(final Protocol source, final KartStatusRegister output, final int value);

	/**
	 * Indicates a new state known state of the protocol. See {@link ProtocolState}
	 * for a list of defined states by this library.
	 * @param source Instance of the protocol that produced the indication.
	 * @param newState The new state, out of the defined provided {@link ProtocolState} values.
	 */
	void stateChangeIndication(final Protocol source, final ProtocolState newState);

	/**
	 * Indicates that the protocol could not correctly communicate with the
	 * remote entity due to incorrect data or other errors.
	 * @param source Instance of the protocol that produced the indication.
	 * @param error String describing the error.
	 */
	void errorIndication(final Protocol source, final String error);
}
