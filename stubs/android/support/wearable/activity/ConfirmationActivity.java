// Stand-in for the Wearable UI library's ConfirmationActivity: shows a mark for the animation type
// and EXTRA_MESSAGE, then finishes after a short delay.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int OPEN_ON_PHONE_ANIMATION = 2;

    private static final long DISPLAY_MS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        // Any animation type other than OPEN_ON_PHONE_ANIMATION, including an unknown one, shows
        // the tick; the library's activity plays an animation instead of showing this text.
        String mark = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION) == OPEN_ON_PHONE_ANIMATION
                ? "Opened on phone" : "\u2713";
        text.setText(mark + "\n" + getIntent().getStringExtra(EXTRA_MESSAGE));
        setContentView(text);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DISPLAY_MS);
    }
}
