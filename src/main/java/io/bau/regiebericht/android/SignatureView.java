package io.bau.regiebericht.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import io.bau.regiebericht.android.database.SQLiteAdapter;

/**
 * Draws finger strokes into an offscreen bitmap that is exported as bytes.
 */
public class SignatureView extends View
{
  private Bitmap bitmap;
  private Canvas bitmapCanvas;
  private final RectF dirtyRect;
  private Paint paint;
  private Path path;
  private ArrayList<SignaturePoint> points;
  private float strokeWidth;
  private float velocity;
  private float lastX;
  private float lastY;

  public SignatureView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    this.velocity = 0.0F;
    this.strokeWidth = 4.0F;
    this.paint = new Paint();
    this.path = new Path();
    this.dirtyRect = new RectF();
    this.paint.setAntiAlias(true);
    this.paint.setColor(-16777216);
    this.paint.setStyle(Paint.Style.STROKE);
    this.paint.setStrokeJoin(Paint.Join.ROUND);
    this.paint.setStrokeCap(Paint.Cap.ROUND);
    this.paint.setStrokeWidth(4.0F);
    this.points = new ArrayList<>();
    // This does nothing here, because the bitmap canvas does not exist until the first onDraw.
    clear();
  }

  private void drawSegment(StrokeSegment paramStrokeSegment, float startWidth, float endWidth)
  {
    paramStrokeSegment.draw(this.bitmapCanvas, this.paint, startWidth, endWidth);
    invalidate();
  }

  public float calculateWidth(float velocity)
  {
    // Constant width, so every segment is 4 px wide whatever the velocity.
    return 4.0F;
  }

  public void clear()
  {
    if (this.bitmapCanvas != null)
    {
      Paint localPaint = new Paint();
      localPaint.setARGB(255, 255, 255, 255);
      this.bitmapCanvas.drawPaint(localPaint);
      invalidate();
    }
  }

  public void addPoint(SignaturePoint paramSignaturePoint)
  {
    this.points.add(paramSignaturePoint);
    // Needs an earlier point in the list, such as the ACTION_DOWN point. Otherwise the index is -1
    // and get throws.
    SignaturePoint previousPoint = (SignaturePoint)this.points.get(-2 + this.points.size());
    StrokeSegment localStrokeSegment = new StrokeSegment(this, previousPoint, paramSignaturePoint);
    // smooth the velocity with the previous value
    float newVelocity = (0.5F * paramSignaturePoint.velocityFrom(previousPoint)) + (0.5F * this.velocity);
    float newWidth = calculateWidth(newVelocity);
    drawSegment(localStrokeSegment, this.strokeWidth, newWidth);
    this.velocity = newVelocity;
    this.strokeWidth = newWidth;
  }

  public byte[] getByteArray()
  {
    return SQLiteAdapter.bitmapToByteArray(this.bitmap);
  }

  @Override
  protected void onDraw(Canvas paramCanvas)
  {
    if (this.bitmap == null)
    {
      // Created lazily at the view's size at first draw. A zero width or height makes createBitmap
      // throw.
      this.bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
      this.bitmapCanvas = new Canvas(this.bitmap);
      Paint localPaint = new Paint();
      localPaint.setARGB(255, 255, 255, 255);
      this.bitmapCanvas.drawPaint(localPaint);
      invalidate();
    }
    paramCanvas.drawBitmap(this.bitmap, 0.0F, 0.0F, this.paint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    float x = paramMotionEvent.getX();
    float y = paramMotionEvent.getY();
    boolean handled;
    switch (paramMotionEvent.getAction())
    {
    // Action codes are 0 for down, 1 for up and 2 for move. Other actions are not consumed.
    case 0:
      this.points.add(new SignaturePoint(this, x, y, paramMotionEvent.getEventTime()));
      handled = true;
      break;
    case 1:
      // A tap without movement has only the down point, so a dot is drawn instead of a segment.
      if (this.points.size() == 1)
      {
        this.bitmapCanvas.drawPoint(x, y, this.paint);
        invalidate();
      }
      else
      {
        addPoint(new SignaturePoint(this, x, y, paramMotionEvent.getEventTime()));
      }
      // Per-stroke state is reset so the next stroke starts without smoothing history.
      this.points.clear();
      this.velocity = 0.0F;
      this.strokeWidth = 4.0F;
      this.lastX = x;
      this.lastY = y;
      handled = true;
      break;
    case 2:
      addPoint(new SignaturePoint(this, x, y, paramMotionEvent.getEventTime()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled;
  }
}
