/*
 * Draws the kart dashboard and turns touches inside its joystick area into normalized positions. A
 * background image is scaled to fit the view. Onto it go a battery hand, a speed hand, a distance
 * counter and a rotating steering wheel. All of these are placed in background-image pixel
 * coordinates through one matrix that onMeasure computes. The same matrix maps the joystick
 * rectangle into view coordinates for touch handling. Setters only store a value and invalidate,
 * so the next onDraw shows it. Touches are mapped to -1..1 on both axes and sent to the listener.
 */
package ch.sysatec.kart.xyjoystick;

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
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import ch.sysatec.kart.R;
import ch.sysatec.kart.utils.Limits;

import java.util.Locale;

@SuppressLint("AppCompatCustomView")
public class XYJoystickView extends ImageView implements View.OnTouchListener {
    private static final boolean DRAW_DEBUG = false;

    private XYJoystickViewListener listener;
    private float steeringPosition = 0;
    private float speed = 0;
    private float batteryLevel = 0;
    private int distance = 0;

    private final Bitmap steeringWheel;
    private final Bitmap hand;

    private final Rect viewRect = new Rect(0, 0, 0, 0);
    private final Rect imageRect = new Rect(0, 0, 0, 0);
    private final Matrix matrix = new Matrix();

    private final RectF virtualJoystickZone = new RectF();
    private final RectF virtualJoystickInnerZone = new RectF();
    private final Paint paint = new Paint();

    /**
     * Joystick area in background-image pixels (720 by 720); it is never used directly for
     * touches, only after mapping through the matrix.
     */
    private static final RectF virtualJoystickRect = new RectF(1455.9f, 271.4f, 2175.9f, 991.4f);

    public XYJoystickView(Context context) {
        super(context);
        paint.setAntiAlias(true);

        steeringWheel = BitmapFactory.decodeResource(getResources(), R.drawable.xyjoystick_wheel);
        hand = BitmapFactory.decodeResource(getResources(), R.drawable.xyjoystick_hand);

        setImageResource(R.drawable.xyjoystick_background);
        setScaleType(ScaleType.CENTER_INSIDE);
        setOnTouchListener(this);
        setBackgroundColor(Color.BLACK);
        setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));
    }

    public void setListener(XYJoystickViewListener listener) { this.listener = listener; }


    public void setSteeringPosition(float steeringPosition) {
        this.steeringPosition = steeringPosition;
        invalidate();
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
        invalidate();
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        invalidate();
    }

    public void setDistance(int distance) {
        this.distance = distance;
        invalidate();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // A missing drawable throws here, leaving the previous matrix and zones in use.
        try {
            viewRect.right = MeasureSpec.getSize(widthMeasureSpec);
            viewRect.bottom = MeasureSpec.getSize(heightMeasureSpec);

            imageRect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());

            // Fit factor for the whole image, e.g. a 2000x1000 image in a 1000x800 view gives
            // min(0.5, 0.8) = 0.5.
            float scale = Math.min((float) viewRect.width() / imageRect.width(), (float) viewRect.height() / imageRect.height());
            matrix.reset();
            // With the pre-operations, each point is mapped as viewCentre + scale * (point -
            // imageCentre), so image coordinates land centred and uniformly scaled in the view.
            matrix.setTranslate(viewRect.centerX(), viewRect.centerY());
            matrix.preScale(scale, scale);
            matrix.preTranslate(-imageRect.centerX(), -imageRect.centerY());

            matrix.mapRect(virtualJoystickZone, virtualJoystickRect);
            virtualJoystickInnerZone.set(virtualJoystickZone);

            float inset = 100.0f;
            // The inner zone is 100 image pixels smaller on each side, scaled; touches in that
            // outer band still hit the zone but clamp to plus or minus 1.
            virtualJoystickInnerZone.inset(inset * scale, inset * scale);
        }
        catch (ArithmeticException | NullPointerException ignored) {}
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Battery hand
        canvas.setMatrix(matrix);
        canvas.translate(526.4f, 651.3f);
        // The angle works out to 120 * (2 * level - 1): level 0 gives -120 degrees, 0.5 gives 0,
        // and 1 gives +120.
        canvas.rotate(120.0f * (2 * batteryLevel * 50 - 50) / 50);
        canvas.drawBitmap(hand, -hand.getWidth() / 2.0f, -hand.getHeight() / 2.0f, paint);

        // Speed hand
        canvas.setMatrix(matrix);
        canvas.translate(784.9f, 649.0f);
        // Same mapping as the battery hand; the activity feeds a smoothed value between 0 and 1.
        canvas.rotate(120.0f * (2 * speed * 50 - 50) / 50);
        canvas.drawBitmap(hand, -hand.getWidth() / 2.0f, -hand.getHeight() / 2.0f, paint);

        // Distance
        canvas.setMatrix(matrix);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // The size is in image units, since the matrix scales the text with the rest of the
        // dashboard.
        paint.setTextSize(18.0f);
        // Zero-padded to five digits, e.g. 42 becomes 00042; values above 99999 print wider; the
        // English locale keeps ASCII digits.
        String distanceText = String.format(Locale.ENGLISH, "%05d", distance);
        canvas.drawText(distanceText, 654.2f, 561.9f, paint);

        // Steering wheel
        canvas.setMatrix(matrix);
        canvas.translate(654.3f, 775.3f);
        // 57.3 is about the number of degrees per radian, so a steering position of 1 turns the
        // wheel about 57 degrees.
        canvas.rotate(steeringPosition * 57.3f);
        canvas.drawBitmap(steeringWheel, -steeringWheel.getWidth() / 2.0f, -steeringWheel.getHeight() / 2.0f, paint);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Without a listener, touches are not consumed.
        if (listener == null) { return false; }

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            PointF viewPos = new PointF(motionEvent.getX(), motionEvent.getY());

            if (virtualJoystickZone.contains(viewPos.x, viewPos.y)) {
                // The inner zone's left edge maps to -1 and its right edge to +1, clamped; e.g.
                // with left 100 and width 400, a touch at x=300 gives 200*2/400 - 1 = 0.
                viewPos.x = Limits.limit((viewPos.x - virtualJoystickInnerZone.left) * 2 / virtualJoystickInnerZone.width() - 1, -1.0f, 1.0f).floatValue();
                viewPos.y = Limits.limit((viewPos.y - virtualJoystickInnerZone.top) * 2 / virtualJoystickInnerZone.height() - 1, -1.0f, 1.0f).floatValue();
                listener.virtualJoystickPositionChanged(this, viewPos);
                return true;
            }
        }

        // Release or a cancelled gesture always reports the centre, whether or not the touch
        // started in the zone.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            if (listener != null) { listener.virtualJoystickPositionChanged(this, new PointF(0, 0)); }
            return true;
        }

        return false;
    }
}
