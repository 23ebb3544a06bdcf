package brameza.commerce.views;

import android.app.Activity;
import android.os.Bundle;

import brameza.commerce.R;

/**
 * Checks the gesture lock. gesture_type 3: the right pattern ends with RESULT_OK (the caller then
 * clears it). gesture_type 2 (modify): the right pattern, then a new one drawn twice as in
 * CreateGestureActivity. Back ends with RESULT_CANCELED.
 */
public class GestureLoginActivity extends CreateGestureActivity {

    private boolean verified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hintText.setText(R.string.gesture_verify);
    }

    @Override
    public void onPattern(String cells) {
        if (verified) {
            super.onPattern(cells);
        } else if (!presenter.checkGesture(SCHOOL_CODE, userSno, cells)) {
            hintText.setText(R.string.gesture_wrong);
        } else if (getIntent().getIntExtra("gesture_type", 3) == 2) {
            verified = true;
            hintText.setText(R.string.gesture_draw);
        } else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
