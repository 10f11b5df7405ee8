/*
 * LinearLayout that, when tilted, draws its children rotated about its centre by tiltAngle degrees
 * and enlarged so the rotated content still covers the whole view. setEnabled is reused as the
 * switch for tilting, and the canvas matrix in use during a tilted draw is kept in a field.
 */
package uk.co.zenmezo.ac.mixedgui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RotatingLinearLayout extends LinearLayout {
    private boolean tilted;
    private float tiltAngle;
    Matrix matrix;

    public RotatingLinearLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public final float getTiltAngle() { return tiltAngle; }
    public final void setTiltAngle(float angle) { tiltAngle = angle; }

    public final boolean isTilted() { return tilted; }

    @Override
    public void setEnabled(boolean enabled) { tilted = enabled; }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (tilted) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            float width = getWidth();
            float height = getHeight();

            float minDimension = Math.min(width, height);
            double diagonal = Math.sqrt(width*width + height*height);

            // Scaling by the diagonal over the shorter side lets rotated content reach the
            // corners; for 300 by 400 the diagonal is 500 and the scale is about 1.67.
            float scaleFactor = (float) (diagonal / minDimension);

            float halfWidth = width/2f;
            float halfHeight = height/2f;

            // The angle is negated before rotating, and both rotation and scale pivot on the
            // centre.
            canvas.rotate(-tiltAngle, halfWidth, halfHeight);
            canvas.scale(scaleFactor, scaleFactor, halfWidth, halfHeight);
            matrix = canvas.getMatrix();
            super.dispatchDraw(canvas);

            // Restoring drops the rotation and scale so later drawing on this canvas is
            // unaffected.
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }

}
