/*
 * Drawing view that paints finger strokes into an offscreen bitmap and copies that bitmap to the
 * screen in each `onDraw`. A touch-down starts the point list, each move adds a point, and
 * `addPoint` draws a `StrokeSegment` from the previous point with a velocity-smoothed width. A
 * touch-up either draws a dot or closes the stroke, then resets the per-stroke state.
 * `getByteArray` converts the accumulated bitmap through `SQLiteAdapter`.
 */
package io.bau.regiebericht.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import io.bau.regiebericht.android.database.SQLiteAdapter;

public class SignatureView extends View
{
  /**
   * Null until the first `onDraw`, so `clear` does nothing before then and `getByteArray` hands
   * null to the converter.
   */
  private Bitmap bitmap;
  private Canvas bitmapCanvas;
  private final RectF dirtyRect;
  private Paint paint;
  private Path path;
  /**
   * Points of the current stroke only; emptied on each touch-up.
   */
  private ArrayList<SignaturePoint> points;
  private float strokeWidth;
  private float velocity;
  private float lastX;
  private float lastY;

  public SignatureView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.velocity = 0.0F;
    this.strokeWidth = 4.0F;
    this.paint = new Paint();
    this.path = new Path();
    this.dirtyRect = new RectF();
    this.paint.setAntiAlias(true);
    this.paint.setColor(Color.BLACK);
    this.paint.setStyle(Paint.Style.STROKE);
    this.paint.setStrokeJoin(Paint.Join.ROUND);
    this.paint.setStrokeCap(Paint.Cap.ROUND);
    this.paint.setStrokeWidth(4.0F);
    this.points = new ArrayList<>();
    clear();
  }

  private void drawSegment(StrokeSegment segment, float startWidth, float endWidth)
  {
    segment.draw(this.bitmapCanvas, this.paint, startWidth, endWidth);
    invalidate();
  }

  /**
   * Returns 4 for every velocity, so each segment in this class is drawn with start and end width
   * 4.
   */
  public float calculateWidth(float velocity)
  {
    return 4.0F;
  }

  public void clear()
  {
    if (this.bitmapCanvas != null)
    {
      Paint background = new Paint();
      background.setARGB(255, 255, 255, 255);
      this.bitmapCanvas.drawPaint(background);
      invalidate();
    }
  }

  public void addPoint(SignaturePoint point)
  {
    this.points.add(point);
    // Precondition: a point from `ACTION_DOWN` is already in the list; with an empty list the
    // index would be -1 and `get` would throw.
    SignaturePoint previousPoint = this.points.get(this.points.size() - 2);
    StrokeSegment segment = new StrokeSegment(this, previousPoint, point);
    // smooth the velocity with the previous value
    float newVelocity = (0.5F * point.velocityFrom(previousPoint)) + (0.5F * this.velocity);
    float newWidth = calculateWidth(newVelocity);
    drawSegment(segment, this.strokeWidth, newWidth);
    this.velocity = newVelocity;
    this.strokeWidth = newWidth;
  }

  public byte[] getByteArray()
  {
    return SQLiteAdapter.bitmapToByteArray(this.bitmap);
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    if (this.bitmap == null)
    {
      // Sized from the view at its first draw; the bitmap keeps that size afterwards.
      this.bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
      this.bitmapCanvas = new Canvas(this.bitmap);
      Paint background = new Paint();
      background.setARGB(255, 255, 255, 255);
      this.bitmapCanvas.drawPaint(background);
      // Requests one more draw so the freshly whitened bitmap reaches the screen.
      invalidate();
    }
    canvas.drawBitmap(this.bitmap, 0.0F, 0.0F, this.paint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    float x = event.getX();
    float y = event.getY();
    boolean handled;
    switch (event.getAction())
    {
    // Other actions are not consumed.
    case MotionEvent.ACTION_DOWN:
      this.points.add(new SignaturePoint(this, x, y, event.getEventTime()));
      handled = true;
      break;
    case MotionEvent.ACTION_UP:
      // One point means a down and an up with no move, so a single dot is drawn instead of a
      // segment.
      if (this.points.size() == 1)
      {
        this.bitmapCanvas.drawPoint(x, y, this.paint);
        invalidate();
      }
      else
      {
        addPoint(new SignaturePoint(this, x, y, event.getEventTime()));
      }
      // Resetting velocity and width makes the next stroke start from a standstill at width 4.
      this.points.clear();
      this.velocity = 0.0F;
      this.strokeWidth = 4.0F;
      this.lastX = x;
      this.lastY = y;
      handled = true;
      break;
    case MotionEvent.ACTION_MOVE:
      addPoint(new SignaturePoint(this, x, y, event.getEventTime()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled;
  }
}
