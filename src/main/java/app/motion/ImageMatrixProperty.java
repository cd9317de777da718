/*
 * Animatable image matrix for an ImageView.
 */
package app.motion;

import android.graphics.Matrix;
import android.util.Property;
import android.widget.ImageView;

public class ImageMatrixProperty extends Property<ImageView, Matrix> {
  public final Matrix tempMatrix = new Matrix();

  public ImageMatrixProperty() {
    super(Matrix.class, "imageMatrixProperty");
  }

  @Override
  public Matrix get(ImageView object) {
    // Copies into one reused matrix, so each get overwrites the previous result; callers must copy
    // it to keep it.
    tempMatrix.set(object.getImageMatrix());
    return tempMatrix;
  }

  @Override
  public void set(ImageView object, Matrix value) {
    object.setImageMatrix(value);
  }
}
