package ch.sysatec.kart.comm;

import ch.sysatec.kart.comm.protocol.Protocol;

/**
 * Callback for {@link CommunicationSetup} to return the
 * result of an attempt to establish a connection to
 * a remote device.
 */
public interface CommunicationSetupListener {
	/**
	 * Indicates that the connection could successfully be
	 * established and the given protocol can be used for
	 * communication with the remote system.
	 * @param protocol Protocol to be used for communication.
	 */
	void communicationSetupSucceeded(final Protocol protocol);

	/**
	 * Indicates that the connection could <b>not</b> be
	 * established for the given parameters. The reason
	 * for the failure is indicated in the given error
	 * string.
	 * @param errorMessage Error message describing the failure.
	 */
	void communicationSetupFailed(final String errorMessage);
}
