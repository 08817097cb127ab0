/*
 * Serializable thumbnail rectangle in screen pixels, sent as an intent extra, from which
 * PreviewImage starts its opening animation.
 */
package cn.vallatro.model;

import java.io.Serializable;

public class ImageBDInfo implements Serializable {
    public float x;
    public float y;
    public float width;
    public float height;

    @Override
    public String toString() {
        return "ImageBDInfo{" +
                "x=" + x +
                ", y=" + y +
                ", width=" + width +
                ", height=" + height +
                '}';
    }
}
