/*
 * An ImageView that draws its image as usual on every pass and then paints a fixed line of red
 * text over it; each constructor also decodes an icon bitmap and opens a TwistDb for the given
 * context.
 */
package com.torletor.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvadex.R;

public class CustomView extends ImageView {

  private Bitmap bitmap;
  private TwistDb twistDb;
  public CustomView(Context context) {
    super(context);
    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_my_events);
    twistDb = new TwistDb(context);
  }

  public CustomView(Context context, AttributeSet attrs){
    super(context, attrs);
    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_my_events);
    twistDb = new TwistDb(context);
  }

  public CustomView(Context context, AttributeSet attrs, int defStyle){
    super(context, attrs, defStyle);
    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_my_events);
    twistDb = new TwistDb(context);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // The text is drawn after super.onDraw so it sits over the image, in red at 12 pixels;
    // drawText treats its y argument as the text baseline.
    Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG);
    paint.setColor(0xffff0000);
    paint.setTextSize(12);
    System.out.println("Drawing text");
    canvas.drawText("Hello World in custom view", 0, 0, paint);
  }
}
