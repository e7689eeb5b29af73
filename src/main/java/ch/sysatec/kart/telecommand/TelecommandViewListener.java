package ch.sysatec.kart.telecommand;

/**
 * Implemented by TelecommandActivity. Because touch zones exclude their bottom and right edges,
 * drive speed arrives in (-1, 1] and steering in [-1, 1).
 */
public interface TelecommandViewListener
{
    /**
     * Fired when the telecommand drive speed was changed (i.e. by user)
     * @param source TelecommandView component which fired the event
     * @param normalizedDriveSpeed New drive speed [-1,1] scale
     */
	public void driveSpeedChanged(TelecommandView source, float normalizedDriveSpeed);

    /**
     * Fired when the telecommand steering position was changed (i.e. by user)
     * @param source TelecommandView component which fired the event
     * @param normalizedPosition New steering position [-1,1] scale
     */
	public void steeringPositionChanged(TelecommandView source, float normalizedPosition);
}
