// Stand-in for ConvenientBanner (not served by any registry): a tap on the page at that position.
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}
