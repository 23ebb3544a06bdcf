/*
 * A title bar view that inflates its own layout into itself, holding a left image button and a
 * title text. The button carries TitleBarButton.Left as its tag, so a listener shared with other
 * views can tell which view was tapped.
 */
package brameza.commerce.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import brameza.commerce.R;

/**
 * A screen's title bar: a back button on the left and the title. A tapped button reaches the
 * listener with its TitleBarButton as the view's tag.
 */
public class TitleBar extends RelativeLayout {

    public enum TitleBarButton {
        Left, Right
    }

    private final ImageButton leftButton;
    private final TextView titleText;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.component_title_bar, this, true);
        leftButton = findViewById(R.id.title_bar_left_btn);
        titleText = findViewById(R.id.title_bar_title_text);
        // A click listener reads this tag to know that the left button was pressed.
        leftButton.setTag(TitleBarButton.Left);
        // The default colour is applied only when the layout attributes gave no background, so a
        // background set in XML takes precedence.
        if (getBackground() == null) {
            setBackgroundResource(R.color.utils_title_bar_bg);
        }
    }

    public void setTitle(int resId) {
        titleText.setText(resId);
    }

    public void setLeftBtnVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE, so the button takes no space when hidden.
        leftButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLeftBtnImg(int resId) {
        leftButton.setImageResource(resId);
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        // Only the left button receives this listener.
        leftButton.setOnClickListener(listener);
    }
}
