/*
 * Binds each HomeContentInfo to the single title view of the home_item_content row.
 */
package brameza.commerce.views.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import brameza.commerce.R;
import brameza.commerce.model.HomeContentInfo;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.utils.ThemeUtils;

/**
 * The home screen's news list: one title a row (the English title when the app is in English).
 */
public class HomeAdapter extends BaseQuickAdapter<HomeContentInfo, BaseViewHolder> {

    public HomeAdapter(List<HomeContentInfo> data) {
        super(R.layout.home_item_content, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, HomeContentInfo item) {
        // The English title is used only when the app is in English and the item has one.
        // Otherwise the default title is shown, so a missing English title never leaves the row
        // blank.
        boolean english = ThemeUtils.getInstance().isEnglish() && !StringUtils.isEmpty(item.getEtitle());
        holder.setText(R.id.home_content_title, english ? item.getEtitle() : item.getTitle());
    }
}
