// Stand-in for ConvenientBanner (not served by any registry): one page of the banner; initView finds the
// page's views, updateUI shows an item.
package com.bigkoo.convenientbanner.holder;

import android.view.View;

public abstract class Holder<T> {
    public Holder(View itemView) {
        initView(itemView);
    }

    protected abstract void initView(View itemView);

    public abstract void updateUI(T data);
}
