package ch.sysatec.kart.minimalistic;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import ch.sysatec.kart.AbstractKartControlActivity;
import ch.sysatec.kart.Kart;
import ch.sysatec.kart.R;

/**
 * This activity shows a minimalist example of using the Kart library.
 */
public class MinimalisticKartControlActivity extends AbstractKartControlActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener {
	
	private TextView steeringPosition;
	private TextView batteryVoltage;
	private View view;
	
	/** 
	 * Called as the activity is starting.
	 * @param Bundle savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.minimal_layout);
		
		// Root view whose subviews are enabled or disabled together in onResume and
		// connectionStatusChanged.
		view = findViewById(R.id.BasicLayout);
		
		steeringPosition = (TextView) findViewById(R.id.PositionTextView);
		batteryVoltage = (TextView) findViewById(R.id.BatteryVoltage);
		
		// We create some shortcuts to the buttons we need to react on
		Button speedUpButton = (Button) findViewById(R.id.FasterButton);
		speedUpButton.setOnClickListener(this);

		Button speedDownButton = (Button) findViewById(R.id.SlowerButton);
		speedDownButton.setOnClickListener(this);

		CheckBox led1Checkbox = (CheckBox) findViewById(R.id.Led1);
		led1Checkbox.setOnCheckedChangeListener(this);			
		
		CheckBox led2Checkbox = (CheckBox) findViewById(R.id.Led2);
		led2Checkbox.setOnCheckedChangeListener(this);			
		
		CheckBox led3Checkbox = (CheckBox) findViewById(R.id.Led3);
		led3Checkbox.setOnCheckedChangeListener(this);			
		
		CheckBox led4Checkbox = (CheckBox) findViewById(R.id.Led4);
		led4Checkbox.setOnCheckedChangeListener(this);			
		
		Button leftButton = (Button) findViewById(R.id.LeftButton);
		leftButton.setOnTouchListener(this);
		
		Button rightButton = (Button) findViewById(R.id.RightButton);
		rightButton.setOnTouchListener(this);
		
		// We need to create a setup button to change kart settings
		findViewById(R.id.settings).setOnClickListener(this);
	}
	
    /**
     * This method is called as the activity is gaining focus, do things needed to gain focus here
     */    
    @Override
    public void onResume() {
    	super.onResume();
    	// The controls stay disabled until the kart is online
		setEnabledForAllSubviews(view, false);
    }

    /**
     * This method is called as the activity is losing focus, do clean up here if possible
     */
    @Override
    public void onPause() {
		super.onPause();
    }
	
    /**
     * This method is called as the app is saving its status
     * @param bundle will contain the data to save the activity
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
    	super.onSaveInstanceState(bundle);
    }
	
	// Kart callback methods
	@Override
	public void steeringPositionChanged(Kart kart, int absolutePosition, float normalizedPosition) {
		// Shows the raw absolute position; the normalized value is not used here.
		steeringPosition.setText(String.valueOf(absolutePosition));
	}

	@Override
	public void steeringPositionReachedChanged(Kart kart, boolean reached) {
		// Green once the kart reports the target steering position reached, red while it is still
		// on the way.
		steeringPosition.setTextColor(reached ? Color.GREEN : Color.RED);
	}


	@Override
	public void batteryVoltageChanged(Kart kart, float levelInPercent) {
        // levelInPercent is a fraction, so 0.8734 becomes "87.34 %"; "%%" prints a literal percent
        // sign.
        final String level = String.format("%.2f %%", 100f * levelInPercent );
        batteryVoltage.setText(level);
	}

	@Override
	public void sequenceCompleted(Kart kart) {
		// Nothing interesting there
	}
	
    /**
     * Handle the online/offline events
     * @param kart
     * @param connected
     */
    @Override
    public void connectionStatusChanged(Kart kart, boolean connected) {
        // The controls are only enabled while the kart is online
        setEnabledForAllSubviews(view, connected);
        // Losing the connection closes this screen, so it never stays open while offline.
        if(!connected)
        	finish();
    }
	
    /**
     * Show messages received from the kart
     * @param kart
     * @param message
     */
    @Override
	public void message(Kart kart, String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

    /**
     * Handle the click events
     * @param view
     */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.FasterButton) {
			kart.increaseDriveSpeed();
		} else if (id == R.id.SlowerButton) {
			kart.decreaseDriveSpeed();
		} else if (id == R.id.settings) {
			showKartSetupPopup();
		}
	}

    /**
     * Handle the leds
     * @param buttonView
     * @param isChecked
     */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		
		int id = buttonView.getId();
		if (id == R.id.Led1) {
			// Checkbox numbers are 1-based and kart LED indices are 0-based, so Led1 drives index
			// 0.
			kart.setLed(1-1,isChecked);
		} else if (id == R.id.Led2) {
			kart.setLed(2-1,isChecked);
		} else if (id == R.id.Led3) {
			kart.setLed(3-1,isChecked);
		} else if (id == R.id.Led4) {
			kart.setLed(4-1,isChecked);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		
		if (id == R.id.LeftButton) {
			// Steering follows the button only while it is held: a press steers fully left and a
			// release recenters. Other actions, such as moves, leave the position as it is.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				kart.setSteeringPositionNormalized(-1.0f);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				kart.setSteeringPositionNormalized(0.0f);
			}
			// Returning true consumes the event, so the button's own touch and click handling does
			// not run.
			return true;
		} else if (id == R.id.RightButton) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				kart.setSteeringPositionNormalized(+1.0f);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				kart.setSteeringPositionNormalized(0.0f);
			}
			return true;
		}
		
		// Other views fall back to their default touch handling.
		return false;
	}
	
}
