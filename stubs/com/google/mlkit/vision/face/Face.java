// Stand-in for ML Kit's com.google.mlkit.vision.face.Face (face-detection is not served): a face
// that the stand-in detector found, its box in the upright image. The cascade measures no head
// angles: they stay 0.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleX() {
        return 0f;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }
}
