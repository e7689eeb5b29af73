package ch.sysatec.kart.telecommand;

import android.os.Bundle;
import android.widget.Toast;

import ch.sysatec.kart.AbstractKartControlActivity;
import ch.sysatec.kart.Kart;

import java.util.Locale;

/**
 * Mobile device remote control
 * 
 * Use the telecommand view to control the kart and display the battery level.
 */
public class TelecommandActivity extends AbstractKartControlActivity implements TelecommandViewListener
{
	private TelecommandView view;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call parent's implementation first
		super.onCreate(savedInstanceState);
		
		// Switch to fullscreen while in telecommand mode
        super.requestFullscreen();
		
		// Instantiate the telecommand view
		view = new TelecommandView(this);
		
		// Register itself as listener to the telecommand view
		view.setListener(this);
		
		// Set the telecommand view as view for this activity. No layout resource
		// needed since view is programmatically instantiated.
		setContentView(view);
	}

    /**
     * The view reports values in the -1 to 1 range; they are forwarded unchanged.
     */
    @Override
    public void driveSpeedChanged(TelecommandView telecommandView, float normalizedDriveSpeed)
    {
        kart.setDriveSpeedNormalized(normalizedDriveSpeed);
    }

    @Override
    public void steeringPositionChanged(TelecommandView telecommandView, float normalizedPosition)
    {
        kart.setSteeringPositionNormalized(normalizedPosition);
    }

	// Unused callbacks
	public void steeringPositionChanged(Kart k, int pos, float posNormalized) {}
	/**
	 * No-ops; this screen only shows battery level.
	 */
	public void steeringPositionReachedChanged(Kart k, boolean reached) {}
	public void sequenceCompleted(Kart k) {}
	
	@Override
	public void batteryVoltageChanged(Kart k, float voltage)
	{
		// Treats voltage as a fraction: 0.6 gives "60 %" with an orange LED.
		view.setLedColor(100*voltage);
		// Locale.ENGLISH keeps the number format the same on every device; %.0f rounds to whole
		// percent.
		view.setText(String.format(Locale.ENGLISH, "%.0f",  (100*voltage))+" %");
	}

	@Override
	public void connectionStatusChanged(Kart k, boolean online)
	{
		// Close activity when disconnected
		if (!online)
		{
			finish();
		}
	}
	
    @Override
	public void message(Kart k, String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}	
}
