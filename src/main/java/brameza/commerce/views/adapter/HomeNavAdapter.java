/*
 * Binds each AppBean to a grid cell built from the layout the caller passes, setting the cell's
 * name text and icon.
 */
package brameza.commerce.views.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import brameza.commerce.R;
import brameza.commerce.model.AppBean;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.utils.ThemeUtils;

/**
 * The home screen's app grid: icon and name of each app, the English name when the app is in English
 * (the "All" entry has its own icon).
 */
public class HomeNavAdapter extends BaseQuickAdapter<AppBean, BaseViewHolder> {

    public HomeNavAdapter(int layoutResId, List<AppBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, AppBean item) {
        // The English name is used only when the app is in English and the item has one; otherwise
        // appname is shown.
        boolean english = ThemeUtils.getInstance().isEnglish() && !StringUtils.isEmpty(item.getEname());
        holder.setText(R.id.home_nav_text, english ? item.getEname() : item.getAppname());
        ImageView icon = (ImageView) holder.getView(R.id.home_nav_icon);
        // An image ID of 0 draws the default nav icon. The icon is set on every bind, so a
        // recycled cell never keeps the previous item's icon.
        icon.setImageResource(item.getImageUrlId() != 0 ? item.getImageUrlId() : R.drawable.home_nav_default);
    }
}
