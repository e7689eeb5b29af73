/*
 * Draws the kart dashboard over a background image scaled to fit the view, and turns touches into
 * joystick and menu callbacks. Each setter stores a value and invalidates, so onDraw repaints the
 * battery and speed hands, the distance counter, the steering wheel and the optional tilt warning.
 * onMeasure builds the image-to-view matrix and the joystick zones that both onDraw and onTouch
 * use, so touches before the first measure see empty zones.
 */
package ch.sysatec.kart.sensor;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import ch.sysatec.kart.R;
import ch.sysatec.kart.utils.Limits;

import java.util.Locale;

@SuppressLint("AppCompatCustomView")
public class SensorView extends ImageView implements View.OnTouchListener {

	private static final boolean DRAW_DEBUG = false;

	/**
	 * Joystick area in background-image pixels; onMeasure maps it through the matrix into view
	 * pixels for hit testing.
	 */
	private static final RectF virtualJoystickRect = new RectF(1945.7f, 35.5f, 2185.9f, 1044.5f);

	private float steeringPosition = 0.0f;
	private float speed = 0.0f;
	private float batteryLevel = 0.0f;
	private int distance = 0;
	private boolean showTiltWarning = false;

	/**
	 * View Y where a two-finger menu swipe started, or -1 while no swipe is pending.
	 */
	private int menuGestureStartPosition = -1;

	private SensorViewListener listener;

	private final RectF viewRect = new RectF(0f, 0f, 0f, 0f);
	private final RectF imageRect = new RectF(0f, 0f, 0f, 0f);
	private final Matrix matrix = new Matrix();
	private final RectF virtualJoystickZone = new RectF();
	private final RectF virtualJoystickInnerZone = new RectF();

	private final Paint paint = new Paint();
	private final Bitmap steeringWheel;
	private final Bitmap hand;
	private final Bitmap tiltWarning;

	public SensorView(Context context) {
		super(context);
		paint.setAntiAlias(true);

		steeringWheel = BitmapFactory.decodeResource(getResources(), R.drawable.sensor_wheel);
		hand = BitmapFactory.decodeResource(getResources(), R.drawable.sensor_hand);
		tiltWarning = BitmapFactory.decodeResource(getResources(), R.drawable.sensor_tilt_warning);

		setImageResource(R.drawable.sensor_background);
		setScaleType(ScaleType.CENTER_INSIDE);
		setOnTouchListener(this);
		setBackgroundColor(Color.BLACK);
		setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
	}

	public void setListener(SensorViewListener listener) {
		this.listener = listener;
	}

	public void setSteeringPosition(float normalizedSteeringPosition) {
		this.steeringPosition = normalizedSteeringPosition;
		invalidate();
	}

	public void setBatteryLevel(float normalizedBatteryLevel) {
		this.batteryLevel = normalizedBatteryLevel;
		invalidate();
	}

	public void setSpeed(float normalizedSpeed) {
		this.speed = normalizedSpeed;
		invalidate();
	}

	public void setDistance(int distance) {
		this.distance = distance;
		invalidate();
	}

	public void setShowTiltWarning(boolean showTiltWarning) {
		this.showTiltWarning = showTiltWarning;
		invalidate();
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
	    	viewRect.right = MeasureSpec.getSize(widthMeasureSpec);
	    	viewRect.bottom = MeasureSpec.getSize(heightMeasureSpec);

	    	// The drawable's intrinsic size, as the ImageView fits it (its bounds are set only at
	    	// layout); without a drawable this throws NullPointerException.
	    	imageRect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());

	    	// Largest scale at which the whole image fits the view; a 1000x500 view and a 2000x800
	    	// image give min(0.5, 0.625) = 0.5.
	    	float zoom = Math.min(viewRect.width() / imageRect.width(), viewRect.height() / imageRect.height());

	    	matrix.reset();
			// The pre-operations act on a point first, so an image point is shifted to centre on
			// the origin, then scaled, then moved to the view centre.
			matrix.setTranslate(viewRect.centerX(), viewRect.centerY());	// Put 0,0 in the center
			matrix.preScale(zoom, zoom); 									// Scale the image to fit the view
			matrix.preTranslate(-imageRect.centerX(), -imageRect.centerY());	// Center the image

			matrix.mapRect(virtualJoystickZone, virtualJoystickRect);
	    	virtualJoystickInnerZone.set(virtualJoystickZone);
	    	// Shrinks the zone by 5 image pixels on the left and right and by 100 on the top and
	    	// bottom, so touches near the top or bottom edge already give the full ±1 once
	    	// clamped.
	    	virtualJoystickInnerZone.inset(5f * zoom, 100f * zoom);
		} catch(ArithmeticException e) {
			// Ignore
		} catch(NullPointerException e) {
			// Ignore
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

    	{  	
        	/** The battery hand **/
    		canvas.setMatrix(matrix);
    		canvas.translate(526.4f, 651.3f);
    		// Maps a 0..1 level to -120..+120 degrees: 0 gives -120, 0.5 gives 0 and 1 gives +120.
    		// Each element resets the matrix first, so an earlier translate or rotate does not
    		// carry over.
    		canvas.rotate((batteryLevel*100-50) * 120.0f/50.0f);
    		canvas.drawBitmap(hand, - hand.getWidth() / 2.0f, - hand.getHeight() / 2.0f, paint);
    		
        	/** The speed hand **/
    		canvas.setMatrix(matrix);
    		canvas.translate(784.9f, 649.0f);
    		canvas.rotate((speed*100-50) * 120.0f/50.0f);
    		canvas.drawBitmap(hand, - hand.getWidth() / 2.0f, - hand.getHeight() / 2.0f, paint);
    		
        	/** The distance  **/
    		canvas.setMatrix(matrix);
    		paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(18);
			// Zero-padded to five digits, so 42 reads 00042; the fixed locale keeps the digits the
			// same whatever the device language.
			canvas.drawText(String.format(Locale.ENGLISH, "%05d", distance), 654.2f, 561.9f, paint);

    		
    		/** The steering wheel **/
    		canvas.setMatrix(matrix);
    		canvas.translate(654.3f, 775.3f);
    		// A normalized position of 1 turns the wheel 57.3 degrees, and -1 turns it the same
    		// amount the other way.
    		canvas.rotate(steeringPosition * 57.3f);
    		canvas.drawBitmap(steeringWheel, -steeringWheel.getWidth() / 2.0f, - steeringWheel.getHeight() / 2.0f, paint);
    	}

		if (showTiltWarning) {
			canvas.setMatrix(matrix);
			canvas.drawBitmap(tiltWarning, 0, 0, paint);
		}
    }

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (listener != null) {
			if (event.getPointerCount() == 1) {
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
					PointF p = new PointF(event.getX(), event.getY());

					// Only touches in the outer zone count. Inside it, the inner zone's left edge
					// maps to -1 and its right edge to +1, and the top maps to -1 and the bottom
					// to +1. A touch at the centre gives (0, 0), and anything past the inner edges
					// is clamped to ±1.
					if (virtualJoystickZone.contains(p.x, p.y)) {
						// Transform from [0,1] => [-1,1]
						p.x = Limits.limit(((p.x - virtualJoystickInnerZone.left) * 2.0f / virtualJoystickInnerZone.width()) - 1.0f, -1f, 1f);
						p.y = Limits.limit(((p.y - virtualJoystickInnerZone.top) * 2.0f / virtualJoystickInnerZone.height()) - 1.0f, -1f, 1f);
						listener.virtualJoystickPositionChanged(this, p);
						return true;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Any release or cancelled gesture recenters the joystick, even outside the
					// zone, and cancels a pending menu gesture.
					listener.virtualJoystickPositionChanged(this, new PointF(0, 0));
					menuGestureStartPosition = -1;
					return true;
				}
			} else if (event.getPointerCount() == 2) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// While two fingers move in the top third, the start point keeps following
					// them. A later move more than half the view height below it fires
					// menuRequested once: on a 900-pixel view, a start at 200 needs a move past
					// 650.
					if (event.getY() < viewRect.height() / 3) {
						// Start detecting
						menuGestureStartPosition = (int) event.getY();
					} else if (menuGestureStartPosition >= 0 &&
							event.getY() - menuGestureStartPosition > (viewRect.height() / 2)) {
						listener.menuRequested(this);
						menuGestureStartPosition = -1;
					}
				}
			}
		}

		// Every touch is reported as consumed, even with no listener or no matching gesture.
		return true;
	}
}
