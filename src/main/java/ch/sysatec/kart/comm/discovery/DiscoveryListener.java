package ch.sysatec.kart.comm.discovery;

/**
 * <p>Sink for {@link Discovery} classes, retrieving information
 * about devices discovered by an ongoing discovery process.</p>
 * <p>This interface is used by {@link ch.sysatec.kart.comm.CommunicationSetup} methods
 * and should not be used directly.</p>
 */
public interface DiscoveryListener {
	/**
	 * Callback from an ongoing discovery that accepts
	 * discovered devices for a specific discovery type/
	 * @param discovery Discovery source.
	 * @param remoteEntity Remote device discovered by the discovery process.
	 */
	void entityFoundIndication(final Discovery discovery, final DiscoveryEntity remoteEntity);

	/**
	 * Callback from an ongoing discovery that indicates
	 * that a failure occurred during the discovery process.
	 * @param discovery Discovery source.
	 * @param errorString Error message.
	 */
	void errorIndication(final Discovery discovery, final String errorString);
}
