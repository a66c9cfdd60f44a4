package com.mivinex.houseelevation;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image view, scaled to its width, that can be scrolled to a point of its image. */
public class TouchImageView extends ImageView {
	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/** Shows the point (x, y) of the image, in image pixels, at the view's top left corner. */
	public void setScrollPosition(float x, float y) {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0) {
			return;
		}
		float scale = (float) getWidth() / drawable.getIntrinsicWidth();
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(-x * scale, -y * scale);
		setImageMatrix(matrix);
	}
}
