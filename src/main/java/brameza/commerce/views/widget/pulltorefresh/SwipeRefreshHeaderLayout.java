/*
 * A bare FrameLayout subclass whose type alone lets SwipeToLoadLayout find the header child and
 * reorder it.
 */
package brameza.commerce.views.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The header of a SwipeToLoadLayout; the layout draws its own pull indicator, so this is a plain
 * container.
 */
public class SwipeRefreshHeaderLayout extends FrameLayout {

    public SwipeRefreshHeaderLayout(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor when the header appears in XML.
     */
    public SwipeRefreshHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
