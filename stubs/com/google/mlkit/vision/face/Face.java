// Stand-in for ML Kit's com.google.mlkit.vision.face.Face (face-detection is not served). The plain
// stand-in detector finds none, so nothing sets these.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private Rect boundingBox;
    private float headEulerAngleX;
    private float headEulerAngleY;

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }
}
