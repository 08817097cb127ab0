/*
 * Full-screen image browser: onCreate reads the image list and thumbnail rectangle from the
 * intent, builds a black FrameLayout with one FIT_CENTER ImageView, shows the starting image and
 * animates it out of the rectangle. After that, touches pass to one GestureDetector. Its flings
 * call show with a neighbouring position, and its confirmed tap finishes the activity. show alone
 * changes index, and only after checking the position against data.
 */
package cn.vallatro.dwcorephoto;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.vallatro.model.ImageBDInfo;
import cn.vallatro.model.ImageInfo;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Shows the images in "data" full screen, starting at "index" and opening from the
 * thumbnail's bounds in "bdinfo"; a swipe moves to the next or previous image, a tap closes.
 */
public class PreviewImage extends Activity {
    private ArrayList<ImageInfo> data;
    private int index;
    private ImageView imageView;
    private GestureDetector detector;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are required: show reads data.size() and openFrom reads every field of
        // bdInfo without a null check.
        data = (ArrayList<ImageInfo>) getIntent().getSerializableExtra("data");
        ImageBDInfo bdInfo = (ImageBDInfo) getIntent().getSerializableExtra("bdinfo");

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layout.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A tap is confirmed only once the double-tap timeout passes without a second tap,
                // so finishing comes a moment after the tap.
                finish();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float dx = e2.getX() - e1.getX();
                // Mostly vertical flings are ignored. For dx = -300 and dy = 0 the fling counts,
                // and a negative dx moves to index + 1.
                if (Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                show(dx < 0 ? index + 1 : index - 1);
                return true;
            }
        });

        show(getIntent().getIntExtra("index", 0));
        openFrom(bdInfo);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    private void show(int position) {
        // Out-of-range positions are dropped, so flinging past either end changes nothing. A bad
        // starting index leaves index at 0 with no image loaded.
        if (position < 0 || position >= data.size()) {
            return;
        }
        index = position;
        // Universal Image Loader loads asynchronously and sets the drawable later, and it must
        // have been initialised with a configuration before this call.
        ImageLoader.getInstance().displayImage(data.get(index).url, imageView);
    }

    /** Grows the image from the thumbnail's bounds to the whole screen. */
    private void openFrom(ImageBDInfo bdInfo) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // With the pivot at the top-left corner, the translation puts that corner at the
        // thumbnail's (x, y) and scaling shrinks toward it. A 200 px wide thumbnail on a 1080 px
        // wide screen starts at scaleX of about 0.185.
        imageView.setPivotX(0);
        imageView.setPivotY(0);
        imageView.setTranslationX(bdInfo.x);
        imageView.setTranslationY(bdInfo.y);
        imageView.setScaleX(bdInfo.width / metrics.widthPixels);
        imageView.setScaleY(bdInfo.height / metrics.heightPixels);
        imageView.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(300).start();
    }
}
