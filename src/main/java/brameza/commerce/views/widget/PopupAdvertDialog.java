/*
 * index is the dialog's only state. It starts at 0, the close button advances it and redraws, and
 * the image click reads the advert at the current index. showAdvert loads the image with Glide and
 * sets DESCRIBE as the image's content description. A tap on an advert with a link opens
 * WebMessageActivity on the host activity and dismisses the dialog; a tap without a link does
 * nothing.
 */
package brameza.commerce.views.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import brameza.commerce.R;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.model.AdvertInfo;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.views.WebMessageActivity;

/**
 * The home screen's popup adverts, one at a time in the given order: the image (base URL + PATH +
 * NAME, as the banners build it) opens the advert's link (PARAM1) when it has one; close shows the
 * next advert, the last one closes the dialog.
 */
public class PopupAdvertDialog extends Dialog {

    private final Activity activity;
    private final List<AdvertInfo> adverts;
    private int index;
    private ImageView imageView;

    /**
     * adverts must hold at least one item, because onCreate shows index 0 at once.
     */
    public PopupAdvertDialog(Activity activity, List<AdvertInfo> adverts) {
        super(activity);
        this.activity = activity;
        this.adverts = adverts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is requested before setContentView, because Android needs window features requested
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home_popup_advert);
        imageView = (ImageView) findViewById(R.id.popup_advert_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = adverts.get(index).PARAM1;
                if (!StringUtils.isEmpty(link)) {
                    Intent intent = new Intent(activity, WebMessageActivity.class);
                    intent.putExtra("url", link);
                    activity.startActivity(intent);
                    dismiss();
                }
            }
        });
        findViewById(R.id.popup_advert_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index is incremented before the comparison. With three adverts, closes at index
                // 0 and 1 show adverts 1 and 2. The close at index 2 makes index 3, which is not
                // below 3, so the dialog is dismissed.
                if (++index < adverts.size()) {
                    showAdvert();
                } else {
                    dismiss();
                }
            }
        });
        showAdvert();
    }

    private void showAdvert() {
        AdvertInfo advert = adverts.get(index);
        // The parts are joined with nothing between them. For example, PATH "/img/" and NAME
        // "a.png" give the base URL followed by "/img/a.png".
        Glide.with(activity).load(ApiConfig.getBaseUrl() + advert.PATH + advert.NAME).into(imageView);
        imageView.setContentDescription(advert.DESCRIBE);
    }
}
