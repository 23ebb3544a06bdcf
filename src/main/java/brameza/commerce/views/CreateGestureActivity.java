/*
 * Draws and checks a gesture lock. PatternView turns a drag across a 3x3 grid of dots into a
 * string of cell indices and reports it when the finger lifts. onPattern then runs a small state
 * machine on verified and firstPattern. While not verified, it compares the drawing with the kept
 * pattern through SplashPresenter. Once verified, it needs the same pattern of at least four cells
 * twice before saving it and setting gesture_status in prefs. The layout is built in code, with
 * the hint above a grid that takes the remaining height.
 */
package brameza.commerce.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brameza.xuepay.util.DensityUtil;

import brameza.commerce.R;
import brameza.commerce.domian.SplashPresenter;
import brameza.commerce.model.UserMe;
import brameza.commerce.utils.PrefsUtils;

/**
 * Sets the gesture lock: the user draws a 3x3 pattern of at least 4 points twice; the pattern is
 * kept through SplashPresenter and the screen ends with RESULT_OK. Back ends with RESULT_CANCELED.
 * gesture_type 3 checks the kept pattern instead (the right one ends with RESULT_OK, the kept one
 * stays); gesture_type 2 (modify) checks it, then a new one is drawn twice.
 */
public class CreateGestureActivity extends BaseActivity {

    /** Same school code as the settings screens use for the gesture. */
    private static final String SCHOOL_CODE = "9911600";

    private SplashPresenter presenter;
    private String userSno;
    private TextView hintText;
    /**
     * The first drawing of a new pattern. It is null while waiting for that drawing, and set back
     * to null after a mismatch, so the user starts again from the first drawing.
     */
    private String firstPattern;
    /**
     * False while the kept pattern must be checked first; only a gesture_type of 0, or no extra at
     * all, starts straight with drawing.
     */
    private boolean verified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SplashPresenter(this);
        // The pattern is stored and checked per user number of the saved user.
        userSno = UserMe.load().getUserSno();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        hintText = new TextView(this);
        hintText.setPadding(0, DensityUtil.dp2px(32), 0, DensityUtil.dp2px(16));
        hintText.setGravity(android.view.Gravity.CENTER);
        hintText.setTextSize(16);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the grid below has height 0 with weight 1,
        // so it takes all the height left under the hint.
        root.addView(hintText, new LinearLayout.LayoutParams(-1, -2));
        PatternView patternView = new PatternView(this);
        patternView.setOnPatternListener(this::onPattern);
        root.addView(patternView, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        verified = getIntent().getIntExtra("gesture_type", 0) == 0;
        hintText.setText(verified ? R.string.gesture_draw : R.string.gesture_verify);
    }

    /** Called with each pattern drawn: the cell indices 0-8 in the order they were joined. */
    public void onPattern(String cells) {
        if (!verified) {
            // A wrong pattern only updates the hint and leaves the state unchanged, so the next
            // drawing is checked again.
            if (!presenter.checkGesture(SCHOOL_CODE, userSno, cells)) {
                hintText.setText(R.string.gesture_wrong);
            } else if (getIntent().getIntExtra("gesture_type", 0) == 2) {
                verified = true;
                hintText.setText(R.string.gesture_draw);
            } else {
                // Any other type, such as 3, ends after a correct check without touching the kept
                // pattern.
                setResult(Activity.RESULT_OK);
                finish();
            }
        } else if (cells.length() < 4) {
            hintText.setText(R.string.gesture_too_short);
        } else if (firstPattern == null) {
            firstPattern = cells;
            hintText.setText(R.string.gesture_draw_again);
        } else if (firstPattern.equals(cells)) {
            // Saved only when both drawings match exactly, order included: 0125 and 5210 join the
            // same dots but do not match.
            presenter.saveGesture(SCHOOL_CODE, userSno, cells);
            PrefsUtils.putBoolean("gesture_status", true);
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            firstPattern = null;
            hintText.setText(R.string.gesture_mismatch);
        }
    }

    /** A 3x3 grid of dots drawn in code; a drag joins dots and is reported when the finger lifts. */
    public static class PatternView extends View {

        public interface OnPatternListener {
            void onPattern(String cells);
        }

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final StringBuilder cells = new StringBuilder();
        private OnPatternListener listener;
        private float touchX, touchY;

        public PatternView(Context context) {
            super(context);
            paint.setStrokeWidth(DensityUtil.dp2px(4));
        }

        public void setOnPatternListener(OnPatternListener listener) {
            this.listener = listener;
        }

        /**
         * Cells are square and sized to the shorter side, so the grid stays square inside a view
         * that is not.
         */
        private float cellSize() {
            return Math.min(getWidth(), getHeight()) / 3f;
        }

        private float centerX(int cell) {
            // The column is cell % 3 and the row is cell / 3, so cell 5 is column 2, row 1; the
            // first term centres the grid along the longer axis.
            return (getWidth() - 3 * cellSize()) / 2 + (cell % 3 + 0.5f) * cellSize();
        }

        private float centerY(int cell) {
            return (getHeight() - 3 * cellSize()) / 2 + (cell / 3 + 0.5f) * cellSize();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (int i = 0; i < 9; i++) {
                // Dots already joined are drawn in the highlight colour, the others in grey.
                paint.setColor(cells.indexOf(String.valueOf(i)) >= 0 ? 0xFF1E6FD0 : 0xFFB0B0B0);
                canvas.drawCircle(centerX(i), centerY(i), cellSize() / 6, paint);
            }
            paint.setColor(0xFF1E6FD0);
            // Lines join consecutive cells; each cell index is a single digit, since cells run
            // from 0 to 8.
            for (int k = 1; k < cells.length(); k++) {
                int a = cells.charAt(k - 1) - '0', b = cells.charAt(k) - '0';
                canvas.drawLine(centerX(a), centerY(a), centerX(b), centerY(b), paint);
            }
            if (cells.length() > 0) {
                int last = cells.charAt(cells.length() - 1) - '0';
                // A line from the last joined dot follows the finger.
                canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            touchX = event.getX();
            touchY = event.getY();
            for (int i = 0; i < 9; i++) {
                // A touch closer to a dot's centre than a third of the cell size joins that dot. A
                // dot already in the pattern is skipped, so each cell appears at most once.
                if (Math.hypot(touchX - centerX(i), touchY - centerY(i)) < cellSize() / 3 && cells.indexOf(String.valueOf(i)) < 0) {
                    cells.append(i);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                String pattern = cells.toString();
                // Cleared before the listener runs, so the next drag starts empty; a drag that hit
                // no dot reports nothing.
                cells.setLength(0);
                if (listener != null && pattern.length() > 0) {
                    listener.onPattern(pattern);
                }
            }
            invalidate();
            // Returning true keeps the move and up events of the same gesture coming to this view.
            return true;
        }
    }
}
