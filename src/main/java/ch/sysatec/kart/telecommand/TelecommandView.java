package ch.sysatec.kart.telecommand;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import ch.sysatec.kart.R;

/**
 * Custom view for a kart remote control.
 * 
 * <p>
 * Remote control display drive speed and steering controls, status LED and
 * information string.
 * </p>
 * 
 * <p>
 * Drive speed and steering control changes are reported to a
 * {@link TelecommandViewListener} ({@link #setListener(TelecommandViewListener)})
 * </p>
 *
 */
@SuppressLint("AppCompatCustomView")
public class TelecommandView extends ImageView implements View.OnTouchListener
{
	// Control definitions
    private Point ctrlLeft = new Point();
	private final Rect ctrlZoneLeft = new Rect();
	/**
	 * Control centre offsets in dp from the horizontal middle and the bottom edge, converted with
	 * mScale in onMeasure.
	 */
	private static final int CTRL_X = 163 - 12;
	private static final int CTRL_Y = 170 - 14;
	/**
	 * Half-size of each touch zone in raw pixels; unlike CTRL_X and CTRL_Y, it is not scaled by
	 * mScale.
	 */
	private static final int CTRL_WIDTH = 160;
    private static final int CTRL_HEIGHT = 160;
    private Point stickLeft = new Point();


    private Point ctrlRight = new Point();
    private final Rect ctrlZoneRight = new Rect();
    private Point stickRight = new Point();
    
    /**
     * Pixels per dp. It stays 0 until the first onMeasure, so drawing before that uses zero-size
     * offsets.
     */
    private float mScale;
	
	// Images for display
	private Bitmap stick, redLed, greenLed, orangeLed;
	private Point ledPos = new Point();
	private Point textPos = new Point();
		
	// Graphics
	private Paint paint;
	private static final boolean DRAW_DEBUG = false;

	// Events
	private TelecommandViewListener listener;

	// State
	public enum LedColor
    {
        RED, ORANGE, GREEN
    }

	private LedColor ledColor;
	private String infoText;

	public TelecommandView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TelecommandView(Context context)
	{
		super(context);
		init();
	}

	public TelecommandView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		// Instantiates the drawing tool
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		// Default values
		setLedColor(LedColor.RED);
		// onDraw switches on ledColor and draws infoText, so both need values before the first
		// draw.
		setText("0 %");
		  
        // Load background
        this.setImageResource(R.drawable.telecommand_radiocontrol);
        this.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.setAdjustViewBounds(true);
		   
        setOnTouchListener(this);
        setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
        
        Resources r = this.getResources();
        stick = BitmapFactory.decodeResource(r, R.drawable.telecommand_stick);
        redLed = BitmapFactory.decodeResource(r, R.drawable.telecommand_ledred);
        greenLed = BitmapFactory.decodeResource(r, R.drawable.telecommand_ledgreen);
        orangeLed = BitmapFactory.decodeResource(r, R.drawable.telecommand_ledamber);
	}

	/**
	 * Set the listener for the telecommand events (drive speed and steering
	 * position changes).
	 */
	/* package */ void setListener(TelecommandViewListener listener)
	{
		this.listener = listener;
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        //Take the full size given by the parent and place the controls accordingly
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int xMid = Math.round(w/2.0f);


        //Overlay Controls onto backgroud
        //Right control
        mScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        // Right control centre sits 151 dp right of the middle and 156 dp above the bottom; its
        // zone spans 160 px each way.
        ctrlRight.x = Math.round(xMid + mScale*CTRL_X);
        ctrlRight.y = Math.round(h - mScale*CTRL_Y);
        stickRight.x = ctrlRight.x;
        stickRight.y = ctrlRight.y;
        ctrlZoneRight.left = ctrlRight.x-CTRL_WIDTH;
        ctrlZoneRight.right = ctrlRight.x+CTRL_WIDTH;
        ctrlZoneRight.top = ctrlRight.y-CTRL_HEIGHT;
        ctrlZoneRight.bottom = ctrlRight.y+CTRL_HEIGHT;

        //Left control
        ctrlLeft.x = Math.round(xMid - mScale*CTRL_X);
        ctrlLeft.y = Math.round(h - mScale*CTRL_Y);
        stickLeft.x = ctrlLeft.x;
        stickLeft.y = ctrlLeft.y;
        ctrlZoneLeft.left = ctrlLeft.x-CTRL_WIDTH;
        ctrlZoneLeft.right = ctrlLeft.x+CTRL_WIDTH;
        ctrlZoneLeft.top = ctrlLeft.y-CTRL_HEIGHT;
        ctrlZoneLeft.bottom = ctrlLeft.y+CTRL_HEIGHT;

        //Text and Leds
        ledPos.x = xMid;
        ledPos.y = Math.round(50*mScale);
        textPos.x = xMid;
        textPos.y = Math.round(88*mScale);

        paint.setTextSize(12*mScale);

        //Save measurement and call super
        setMeasuredDimension(w, h);
        // Control positions come from the spec sizes w and h, not from the size that
        // super.onMeasure settles on.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        //Loop over the touch events in order to handle multi-touch
        for( int idx=0; idx<event.getPointerCount(); idx++ )
        {
            //Get a pair of touch coordinates and compute their relative position in the control zones
            final float x = Math.round(event.getX(idx));
            final float y = Math.round(event.getY(idx));
            float xRelative = (x - ctrlZoneRight.left) / ctrlZoneRight.width();
            // Uses the left zone's top and height for both controls. This works only because both
            // zones share the same y and CTRL_HEIGHT; yRelative is 0 at the top and near 1 at the
            // bottom.
            float yRelative = (y - ctrlZoneLeft.top) / ctrlZoneLeft.height();

            //Compute the new stick position
            if (ctrlZoneLeft.contains((int)x, (int)y))
            {
                //Inside left control: store the stick new coordinate and fire the event listener
                stickLeft.y = Math.round((ctrlLeft.y - CTRL_HEIGHT) + 2*CTRL_HEIGHT*yRelative);
                if (listener != null)
                {
                    //Drive speed goes from 1 (top) to -1 (bottom)
                    listener.driveSpeedChanged(this, (-2 * yRelative + 1));
                }
            }
            else if (ctrlZoneRight.contains((int)x, (int)y))
            {
                //Inside right control: store the stick new coordinate and fire the event listener
                stickRight.x = Math.round((ctrlRight.x - CTRL_WIDTH) + 2*CTRL_WIDTH*xRelative);
                if (listener != null)
                {
                    //Steering position goes from -1 (left) to 1 (right)
                    listener.steeringPositionChanged(this, (2 * xRelative - 1));
                }
            }
        }

        //Show the change
		invalidate();

		// Returning true consumes the down event, so the following move events keep arriving.
		return true;
	}
	
    @Override
    public void onDraw( Canvas c )
    {
		super.onDraw(c);
		
		//Draw touch points
		paint.setColor(Color.LTGRAY);
        c.drawCircle(ctrlLeft.x, ctrlLeft.y, 10*mScale, paint);
        c.drawCircle(ctrlRight.x, ctrlRight.y, 10*mScale, paint);
    	
    	// Draw sticks
    	drawCenterBitmap(c, stickRight, stick);
    	drawCenterBitmap(c, stickLeft, stick);
    	
    	// Draw text and led
    	paint.setColor(Color.WHITE);
		drawCenterText(c, textPos, infoText);


        // ledColor must never be null; init sets it to RED.
        switch( ledColor )
        {
        case RED:
            drawCenterBitmap(c, ledPos, redLed);
            break;
            
        case ORANGE:
            drawCenterBitmap(c, ledPos, orangeLed);
            break;
            
        case GREEN:
            drawCenterBitmap(c, ledPos, greenLed);
            break;
        }
    }
    
    // State
    public void setLedColor( LedColor color )
    {
		ledColor = color;
		invalidate();
    }
    
    public void setLedColor( float batteryLevel )
    {
    	// Bands are level above 10 and up to 70 for orange, above 70 for green, and red for 10 or
    	// less.
    	if( batteryLevel > 10 && batteryLevel <= 70 )
    	{
            setLedColor(LedColor.ORANGE);
    	}
    	else if( batteryLevel > 70 )
    	{
            setLedColor(LedColor.GREEN);
    	}
    	else
    	{
            setLedColor(LedColor.RED);
    	}
    }
    
    public void setText( String text )
    {
    	infoText = text;
		invalidate();
    }

    // Drawing
    private void drawCenterBitmap(Canvas c, Point p, Bitmap b)
    {
        // Shifts by half the bitmap size so that p is the bitmap's centre, not its top-left
        // corner.
        c.drawBitmap(b, p.x-b.getWidth()/2, p.y-b.getHeight()/2, paint);
    }

    private void drawCenterRectangle(Canvas c, Point p, int height, int width)
    {
        c.drawRect(p.x - width, p.y - height, p.x + width, p.y + height, paint);
    }

    private void drawCenterText(Canvas c, Point p, String text)
    {
		paint.setTextAlign(Paint.Align.CENTER);
		c.drawText(text, p.x, p.y, paint);
		// Restores the default alignment so later text drawn with this shared paint is not
		// centred.
		paint.setTextAlign(Paint.Align.LEFT);
    } 
}
