package ch.sysatec.kart.comm.protocol;

/**
 * Defines different states known by a {@link Protocol}.
 */
public enum ProtocolState {
	/**
	 * This state indicates that the protocol is synchronized
	 * with a remote entity. This means that values can be
	 * locally set/updated and that the protocol reliable
	 * provides received information about the remote entity
	 * as long as it is known online as seen by the underlying
	 * transport. Thus, changing to this state indicates that
	 * further register value updates will be transferred to
	 * the remote system.
	 */
	Online,

	/**
	 * This state implicates that a protocol is not linked to a
	 * remote entity and that register values cannot be set to
	 * the remote entity. This state indicates that either the
	 * protocol has not been fully initialized, or that the
	 * protocol lost contact to the remote entity.
	 */
	Offline
};
