// Stand-in for ConvenientBanner (not served by any registry): makes the holder of each page from its layout.
package com.bigkoo.convenientbanner.holder;

import android.view.View;

public interface CBViewHolderCreator {
    Holder createHolder(View itemView);

    int getLayoutId();
}
