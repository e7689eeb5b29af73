/*
 * Base screen for remote-controlling one kart. onCreate reads the discovered kart from the intent
 * extras and applies any setup saved for it. Each onResume connects and registers this activity as
 * the kart's listener, and each onPause undoes that. Subclasses can call requestFullscreen,
 * setEnabledForAllSubviews and showKartSetupPopup. The popup edits kart.setup() live and can save
 * it under the same file name that onCreate loads.
 */
package ch.sysatec.kart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import ch.sysatec.kart.comm.discovery.DiscoveryEntity;

/**
 * Kart events reach subclasses through the KartListener methods, because this class registers
 * itself as the listener while resumed.
 */
public abstract class AbstractKartControlActivity
		extends Activity
		implements KartListener
{

	static final String INTENT_CATEGORY = "ch.sysatec.kart.RCA";

	/**
	 * Key under which the launching intent must put the DiscoveryEntity; onCreate reads it back
	 * with bundle.get.
	 */
	static final String EXTRAS_ENTITY = "KART_COMMUNICATION_ENTITY";

	/**
	 * One Kart per activity instance; its setup is both what onCreate loads into and what the
	 * popup edits and saves.
	 */
	protected final Kart kart = new Kart();

	/**
	 * Set only in onCreate; if it is missing the activity finishes there, so onResume never runs
	 * with it null.
	 */
	private DiscoveryEntity entity;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Keeps the display awake while this window is visible, so the screen does not dim during
		// driving.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final Bundle bundle = getIntent().getExtras();
		// With no extras at all there is nothing to connect to; return stops the lookup below from
		// using the null bundle.
		if (bundle == null)
		{
			Toast.makeText(this, "No Kart entity!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// bundle.get returns Object, so the cast relies on the sender having stored a
		// DiscoveryEntity under this key.
		entity = (DiscoveryEntity) bundle.get(EXTRAS_ENTITY);
		if (entity == null)
		{
			Toast.makeText(this, "Invalid Kart entity!", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// The file name is the kart's uuid plus ".kartsetup", the same name saveDefault writes, so
		// each kart gets back its own saved setup; null leaves the Kart's defaults in place.
		final KartSetup persistentSetup = KartSetup.load(entity.getUuid() + ".kartsetup", this);
		if (persistentSetup != null)
		{
			kart.setup().apply(persistentSetup);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Connects again on every resume, since onPause always disconnects.
		kart.connect(entity);
		kart.addKartListener(this);
		// Steering is reset after connecting and registering, so the reset is sent on the new
		// connection.
		kart.resetSteering();
	}

	@Override
	protected void onPause()
	{
		// Teardown mirrors onResume: detach the listener, then disconnect, so the screen does not
		// take its own disconnect for a lost connection and close.
		kart.removeKartListener(this);
		kart.disconnect();
		super.onPause();
	}

	protected void requestFullscreen()
	{
		// Immersive sticky mode hides the status and navigation bars; a swipe shows them briefly,
		// then they hide again.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * Walks the view tree depth-first; focusability follows the enabled state so disabled controls
	 * cannot take focus either.
	 */
	protected static void setEnabledForAllSubviews(final View view, final boolean enabled)
	{
		view.setEnabled(enabled);
		view.setFocusable(enabled);
		if (view instanceof ViewGroup)
		{
			final ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++)
			{
				setEnabledForAllSubviews(vg.getChildAt(i), enabled);
			}
		}
	}

	/**
	 * No OK or Cancel: every control writes straight into kart.setup() as it changes, so edits
	 * take effect at once and stay after the dialog closes; they reach the file only through
	 * saveDefault.
	 */
	protected void showKartSetupPopup()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final LayoutInflater inflater = getLayoutInflater();
		final View setupView = inflater.inflate(R.layout.kart_setup_popup, null);
		builder.setView(setupView);

		final SeekBar driveMaxSpeed = (SeekBar) setupView.findViewById(R.id.driveMaxSpeed);
		driveMaxSpeed.setProgress(kart.setup().driveMaxSpeed());
		// The listener is attached after setProgress, so showing the stored value does not write
		// it back; any later change, by the user or by code, is written, since fromUser is
		// ignored.
		driveMaxSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
			{
				kart.setup().driveMaxSpeed(progress);
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar)
			{
			}
		});

		final EditText drivePwmPeriod = (EditText) setupView.findViewById(R.id.drivePwmPeriod);
		drivePwmPeriod.setText(String.valueOf(kart.setup().drivePwmPeriod()));
		drivePwmPeriod.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
			{
				// Only the Done key commits the typed value; other actions return false and keep
				// their default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					try
					{
						// Integer.valueOf throws NumberFormatException for text such as "" or
						// "12a", which the catch below handles.
						kart.setup().drivePwmPeriod(Integer.valueOf(drivePwmPeriod.getText().toString()));
					}
					catch (NumberFormatException e)
					{
						// An empty or invalid entry keeps the current value, shown again.
						drivePwmPeriod.setText(String.valueOf(kart.setup().drivePwmPeriod()));
					}

					// Hide keyboard
					final InputMethodManager inputManager =
							(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				else
				{
					return false;
				}
			}
		});

		final Switch inverseDriveMotorDirection = (Switch) setupView.findViewById(R.id.inverseDriveMotorDirection);
		inverseDriveMotorDirection
				.setChecked(kart.setup().hardwareSettings().contains(KartHardwareSettings.InverseDriveMotorDirection));
		inverseDriveMotorDirection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				// Reads the switch itself rather than isChecked; both hold the new state at this
				// point.
				if (inverseDriveMotorDirection.isChecked())
				{
					kart.setup().setHwSetting(KartHardwareSettings.InverseDriveMotorDirection);
				}
				else
				{
					kart.setup().clearHwSetting(KartHardwareSettings.InverseDriveMotorDirection);
				}
			}
		});

		// The view with id steeringMaxPosition drives the center position. It starts at half of
		// steeringMaxPosition, for example 400 gives 200, not at the stored center.
		final SeekBar steeringCenterPosition = (SeekBar) setupView.findViewById(R.id.steeringMaxPosition);
		steeringCenterPosition.setProgress(kart.setup().steeringMaxPosition() / 2);
		steeringCenterPosition.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
			{
				kart.setup().steeringCenterPosition(progress);
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar)
			{
			}
		});

		final EditText steeringStepPeriod = (EditText) setupView.findViewById(R.id.steeringStepPeriod);
		steeringStepPeriod.setText(String.valueOf(kart.setup().steeringStepPeriod()));
		steeringStepPeriod.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					try
					{
						// Same commit rule as the PWM period field: only the Done action parses
						// and stores the value.
						kart.setup().steeringStepPeriod(Integer.valueOf(steeringStepPeriod.getText().toString()));
					}
					catch (NumberFormatException e)
					{
						// An empty or invalid entry keeps the current value, shown again.
						steeringStepPeriod.setText(String.valueOf(kart.setup().steeringStepPeriod()));
					}

					// Hide keyboard
					final InputMethodManager inputManager =
							(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				else
				{
					return false;
				}
			}
		});

		final Switch inverseSteeringDirection = (Switch) setupView.findViewById(R.id.inverseSteeringDirection);
		inverseSteeringDirection
				.setChecked(kart.setup().hardwareSettings().contains(KartHardwareSettings.InverseSteeringDirection));
		inverseSteeringDirection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				if (inverseSteeringDirection.isChecked())
				{
					kart.setup().setHwSetting(KartHardwareSettings.InverseSteeringDirection);
				}
				else
				{
					kart.setup().clearHwSetting(KartHardwareSettings.InverseSteeringDirection);
				}
			}
		});

		final Switch inverseSteeringEndContactPosition =
				(Switch) setupView.findViewById(R.id.inverseSteeringEndContactPosition);
		inverseSteeringEndContactPosition
				.setChecked(kart.setup().hardwareSettings().contains(KartHardwareSettings.InverseSteeringEndContactPosition));
		inverseSteeringEndContactPosition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				if (inverseSteeringEndContactPosition.isChecked())
				{
					kart.setup().setHwSetting(KartHardwareSettings.InverseSteeringEndContactPosition);
				}
				else
				{
					kart.setup().clearHwSetting(KartHardwareSettings.InverseSteeringEndContactPosition);
				}
			}
		});

		setupView.findViewById(R.id.resetSteering).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Lets the user re-run the steering reset from the dialog without leaving the
				// screen.
				kart.resetSteering();
			}
		});

		setupView.findViewById(R.id.saveDefault).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// AbstractKartControlActivity.this is needed because this here is the click
				// listener; it writes the setup onCreate will load next time.
				kart.setup().save(entity.getUuid() + ".kartsetup", AbstractKartControlActivity.this);
			}
		});

		// The dialog is not kept; it lives until the user dismisses it.
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
}
