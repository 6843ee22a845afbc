// Stand-in for the Instabug SDK's AnnotationView: an ImageView the user draws coloured strokes on with a finger.
package com.instabug.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class AnnotationView extends ImageView {

    private final List<Path> paths = new ArrayList<Path>();
    private final List<Paint> paints = new ArrayList<Paint>();
    private int color;

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        changeColor(context.getResources().getIdentifier("ig_blue", "color", context.getPackageName()));
    }

    /** Strokes drawn from now on take this colour resource. */
    public void changeColor(int colorResId) {
        color = getResources().getColor(colorResId);
    }

    public void deleteAnnotations() {
        paths.clear();
        paints.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
            paint.setColor(color);
            Path path = new Path();
            path.moveTo(x, y);
            paths.add(path);
            paints.add(paint);
        } else if (!paths.isEmpty()) {
            paths.get(paths.size() - 1).lineTo(x, y);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }
}
