/*
 * Drives the home screen: a pull-to-refresh, paged content list whose header holds a four-column
 * app-shortcut grid, the two latest messages and an image banner, under a title bar with menu
 * shortcuts. onCreateView binds the views, registers with EventBus and AppConfigManager, then
 * refreshAll reloads configuration, banner, the first content page and the message header. Results
 * come back through request callbacks, through onResult, or as EventBus events run on the main
 * thread, and they overwrite shared fields such as contentItems, pageIndex and bannerUrls. Menu
 * taps check AuthController feature flags and the login type before opening payment, scan, card or
 * login screens.
 */
package brameza.commerce.views.newhome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindDimen;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;
import com.brameza.xuepay.cordova.MyCordovaWebViewActivity;
import com.brameza.xuepay.entity.RspMessageJPsh;
import com.brameza.xuepay.util.ConfigManagerImpl;

import io.reactivex.disposables.CompositeDisposable;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import brameza.commerce.R;
import brameza.commerce.api.ApiConfig;
import brameza.commerce.application.AnalyticsUtils;
import brameza.commerce.model.AdvertInfo;
import brameza.commerce.model.AppBean;
import brameza.commerce.model.HomeContentInfo;
import brameza.commerce.model.ReminderBean;
import brameza.commerce.model.SchoolProfileModel;
import brameza.commerce.model.UserMe;
import brameza.commerce.model.ViewConfig;
import brameza.commerce.net.AccountManager;
import brameza.commerce.net.AppConfigManager;
import brameza.commerce.net.AuthController;
import brameza.commerce.net.LoginController;
import brameza.commerce.net.ResponseCallback;
import brameza.commerce.net.SettingsController;
import brameza.commerce.utils.CacheUtils;
import brameza.commerce.utils.DateUtils;
import brameza.commerce.utils.NetworkUtils;
import brameza.commerce.utils.PermissionUtil;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.StringUtils;
import brameza.commerce.utils.ThemeUtils;
import brameza.commerce.utils.ToastUtils;
import brameza.commerce.views.BaseFragment;
import brameza.commerce.views.HomeMsgActivity;
import brameza.commerce.views.MainActivity;
import brameza.commerce.views.NewAuthcodePayActivity;
import brameza.commerce.views.NewScanQrcodePayActivity;
import brameza.commerce.views.ScanQrCodeForChongQingGongShangActivity;
import brameza.commerce.views.ScanQrcodePayActivity;
import brameza.commerce.views.SystemSettingActivity;
import brameza.commerce.views.WebLoginActivity;
import brameza.commerce.views.WebMessageActivity;
import brameza.commerce.views.WebOpenBeanAppActivity;
import brameza.commerce.views.WebOpenPaymentActivity;
import brameza.commerce.views.adapter.HomeAdapter;
import brameza.commerce.views.adapter.HomeNavAdapter;
import brameza.commerce.views.auth_code.AuthCodeActivity;
import brameza.commerce.views.offlineqrcode.OfflineQrCodeActivity;
import brameza.commerce.views.offlineqrcode.OfflineQrCodeManager;
import brameza.commerce.views.widget.PopupAdvertDialog;
import brameza.commerce.views.widget.ReminderDialog;
import brameza.karics.library.zxing.android.CaptureActivity;

/**
 * As a ResponseCallback, this fragment receives AppConfigManager refresh results in onResult
 * between registerListener in onCreateView and unregisterListener in onDestroyView. Its own
 * network requests use anonymous callbacks instead.
 */
public final class HomeFragment3 extends BaseFragment implements ResponseCallback {

    /**
     * The main list. Its adapter carries headerView as a header row, so the grid, messages and
     * banner scroll together with the content items.
     */
    @BindView(R.id.content_view)
    RecyclerView contentView;
    @BindString(R.string.nav_all_text)
    String navAllText;
    private Unbinder unbinder;
    /**
     * Inflated with a null parent because the adapter, not a layout, attaches it. The views below
     * are looked up inside it, not in the fragment root.
     */
    private View headerView;
    /**
     * A four-column grid of app shortcuts. onResult replaces its adapter whenever the app list
     * reloads, and onMenu4Clicked reads that adapter's data.
     */
    private RecyclerView headerRecyclerView;
    /**
     * Shown only when loadMessageHeader gets at least two message rows. Tapping it switches the
     * host to another tab.
     */
    private RelativeLayout messageLayout;
    private TextView firstTextView;
    private TextView secondTextView;
    private TextView firstTimeView;
    private TextView secondTimeView;
    private TextView moreView;
    private ConvenientBanner bannerView;
    @BindView(R.id.title_container_view)
    View titleContainerView;
    @BindView(R.id.title_text_view)
    TextView titleTextView;
    @BindView(R.id.title_icon_view)
    ImageView titleIconView;
    @BindDimen(R.dimen.card_divider_height)
    int cardDividerHeight;
    @BindColor(R.color.card_divider_color)
    int cardDividerColor;
    @BindDimen(R.dimen.line_divider_height)
    int lineDividerHeight;
    @BindColor(R.color.line_divider_color)
    int lineDividerColor;
    @BindDimen(R.dimen.line_divider_left)
    int lineDividerLeft;
    @BindView(R.id.refresh_view)
    SmartRefreshLayout refreshView;
    @BindView(R.id.menu_container_view)
    ViewGroup menuContainerView;
    @BindView(R.id.menu1_view)
    View menu1View;
    @BindView(R.id.menu2_view)
    View menu2View;
    @BindView(R.id.menu3_view)
    View menu3View;
    @BindView(R.id.menu4_view)
    View menu4View;
    @BindView(R.id.home_person)
    ImageView homePerson;
    @BindView(R.id.home_pickcard)
    ImageView homePickcard;
    @BindView(R.id.home_settings)
    ImageView homeSettings;
    @BindView(R.id.language_view)
    ImageView languageView;
    private HomeAdapter contentAdapter;
    /**
     * Backs contentAdapter. reloadFirstPage and loadNextPage clear and append to this same list in
     * place, followed by notifyDataSetChanged, so it stays the list the adapter was built with.
     * The item click handler indexes it by the clicked position.
     */
    private List<HomeContentInfo> contentItems;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The fields loading, dataLoaded and initialized are set only in the constructor.
     */
    private boolean loading;
    private boolean dataLoaded;
    private boolean initialized;
    /**
     * The next page number to request from loadMessages. reloadFirstPage resets it to 1 and leaves
     * it at 2 after the first page. loadNextPage and the news events advance it by one.
     */
    private int pageIndex;
    /**
     * Set in setupMenus from ThemeUtils, or forced to true when feature 4 is off.
     * onLanguageChanged reads it to pick the other language.
     */
    private boolean isEnglish;
    /**
     * The image URLs the banner currently shows, replaced by each banner event. The banner's click
     * handler maps a page position to a URL through this list.
     */
    List<String> bannerUrls;
    List<AdvertInfo> advertItems;
    /**
     * Set from NewMessageEvent. While it is empty, onHomePickcard does nothing for a logged-in
     * user.
     */
    String messageUrl;
    /**
     * Rebuilt by showAdverts on each call. It holds the adverts left after the once-per-id and
     * cache-flag filters.
     */
    List<AdvertInfo> popupAdverts;
    /**
     * The largest PARAM2 value seen in any advert feed so far. The code only raises it, and the
     * constructor starts it at 0.
     */
    private long latestAdvertParam;
    /**
     * Read from preferences each time the view is created.
     */
    private String userClass;
    boolean hasNewMessage;
    /**
     * Written asynchronously by checkAuthorized's token check.
     */
    boolean authorized;

    /**
     * Posting this event, including as a sticky event, makes onReceivedEvent run showAdverts.
     */
    public static class AdvertRefreshEvent {

    }

    /**
     * Posting this event makes refreshHome reload everything, just as a pull-to-refresh does.
     */
    public static class HomeRefreshEvent {

    }

    /**
     * Sets the starting state. pageIndex starts at 1 so the first load asks for page 1, and
     * messageUrl starts empty so the pick-card button is inert until a NewMessageEvent arrives.
     */
    public HomeFragment3() {
        loading = false;
        dataLoaded = false;
        initialized = false;
        contentItems = new ArrayList<>();
        pageIndex = 1;
        isEnglish = false;
        bannerUrls = new ArrayList<>();
        advertItems = new ArrayList<>();
        messageUrl = "";
        popupAdverts = new ArrayList<>();
        latestAdvertParam = 0;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The order of steps matters. ButterKnife binds before any bound view is used. EventBus
     * registers before refreshAll, so the BannerSyncEvent that postSuperMenu posts from this
     * thread reaches onBannerLoaded. The header views exist before setupContentList adds
     * headerView to the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.home_fragment_new, container, false);
        userClass = PrefsUtils.getString("user_Class");
        unbinder = ButterKnife.bind(this, rootView);
        // Registering also delivers any pending sticky ConfigChangedEvent or AdvertRefreshEvent at
        // once, so onConfig or onReceivedEvent can run here, before the header views below are
        // looked up.
        EventBus.getDefault().register(this);
        headerView = View.inflate(getActivity(), R.layout.home_item_header, null);
        headerRecyclerView = headerView.findViewById(R.id.recycleview);
        messageLayout = headerView.findViewById(R.id.msg);
        firstTextView = headerView.findViewById(R.id.text1);
        secondTextView = headerView.findViewById(R.id.text2);
        firstTimeView = headerView.findViewById(R.id.time1);
        secondTimeView = headerView.findViewById(R.id.time2);
        moreView = headerView.findViewById(R.id.more);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(HomeMsgActivity.class);
            }
        });
        // The host activity must implement FragmentHost, or this cast throws ClassCastException
        // when the view is tapped.
        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentHost) getActivity()).switchTab(0, 2, "");
            }
        });
        // Four columns, so every four app shortcuts fill one row of the header grid.
        headerRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        bannerView = headerView.findViewById(R.id.convenientBanner);

        // applyTitleColor and applyTitleLogo style the title bar. setupMenus sets the four
        // shortcut labels and visibility. setupContentList builds the list and its refresh
        // listener.
        applyTitleColor();
        applyTitleLogo();
        setupMenus();
        setupContentList();

        refreshAll();
        // From here on, AppConfigManager refresh results arrive in onResult. onDestroyView
        // unregisters this listener.
        AppConfigManager.getInstance().registerListener(this);
        // Offline codes load only if the network is up at this moment; they are not retried later
        // from this method.
        loadOfflineCodes();
        requestDefaultSchool();
        return rootView;
    }

    private void requestDefaultSchool() {
        if ("9911600".equals("9910059")) {
            LoginController.getInstance().loadHomeAdverts("9910059");
        }
    }

    /**
     * Fetches offline QR codes for the account stored in UserMe when a network connection is
     * available. With no network it does nothing.
     */
    private void loadOfflineCodes() {
        Context context = getContext();
        if (NetworkUtils.isNetworkAvailable(context)) {
            OfflineQrCodeManager.getInstance().loadCodes(UserMe.load().getAccount());
        }
    }

    /**
     * autoRefresh shows the refresh indicator and calls the onRefresh listener set in
     * setupContentList, so refreshAll runs again once the view is laid out. The finishRefresh
     * calls in the callbacks close the indicator.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshView.autoRefresh();
    }

    /**
     * Both subscriptions are removed before unbinding. Otherwise an event or config result
     * arriving later would write to views whose bindings are released.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        AppConfigManager.getInstance().unregisterListener(this);
        unbinder.unbind();
    }

    /**
     * Colours the title bar from the app config's title background colour. A null or empty value
     * leaves the layout's colour. Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"
     * and throws IllegalArgumentException for other text, which is not caught here.
     */
    private void applyTitleColor() {
        ViewConfig viewConfig = AppConfigManager.getInstance().config.getViewconfig();
        if (viewConfig.getTitle_backgroundcolor() != null && !viewConfig.getTitle_backgroundcolor().isEmpty()) {
            titleContainerView.setBackgroundColor(Color.parseColor(viewConfig.getTitle_backgroundcolor()));
        }
    }

    /**
     * Chooses between an image and text for the title from the school config. If the stored title
     * logo contains "://", it is treated as an image URL and loaded by Glide into the icon view;
     * otherwise it is shown as text. Any exception while reading the school config is printed, and
     * the title views keep their previous state.
     */
    private void applyTitleLogo() {
        if ("9911600".equals("9910070")) {
            titleIconView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
            titleIconView.setImageResource(R.drawable.home_toolbar_title_tufe);
            titleIconView.setOnClickListener(view -> ((FragmentHost) getActivity()).switchTab(0, 1, ""));
            homePerson.setImageResource(R.drawable.user_icon_tjufe);
            homeSettings.setImageResource(R.drawable.quit_icon_tjufe);
        } else {
            if ("9911600".equals("9910059")) {
                homePickcard.setVisibility(View.VISIBLE);
            }
            try {
                ViewConfig config = SchoolProfileModel.getSchoolConfig().viewconfig;
                if (config != null && config.getTitlelogo().contains("://")) {
                    titleIconView.setVisibility(View.VISIBLE);
                    titleTextView.setVisibility(View.GONE);
                    Glide.with(getActivity()).load(config.getTitlelogo()).into(titleIconView);
                } else {
                    titleIconView.setVisibility(View.GONE);
                    titleTextView.setVisibility(View.VISIBLE);
                    titleTextView.setText(config.getTitlelogo());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isDefaultSchool() {
        return "9911600".equals("9911600");
    }

    /**
     * Runs from onCreateView, onResume and onMenu, so labels and visibility follow the latest
     * AuthController flags. It sets icons and labels first and then visibility. With feature 4 on:
     * menu1 shows with feature 1, menus 2 and 3 with feature 2, and menu4 when feature 1 or 2 is
     * on and the function is open. With feature 4 off, all four are hidden and the language is
     * treated as English.
     */
    private void setupMenus() {
        if (isChongqingGongShang()) {
            setMenuItem(menu2View, R.drawable.pay_icon_new, R.string.title_qrCode_for_ChongQingGongShang);
            setMenuItem(menu4View, R.drawable.ic_kabao_cqgs, R.string.title_card_package_for_ChongQingGongShang);
            menu1View.setVisibility(View.GONE);
            menu2View.setVisibility(View.VISIBLE);
            menu3View.setVisibility(View.GONE);
            menu4View.setVisibility(View.VISIBLE);
        } else {

            setMenuItem(menu1View, R.drawable.aut_icon_new, R.string.title_authCode_Old);

            // The first matching case sets the payment menu label: feature 1 first, then the
            // card-package school check, then the default-school label, else the generic QR code
            // label.
            if (AuthController.isFeature1Enabled()) {
                setMenuItem(menu2View, R.drawable.pay_icon_new, R.string.title_paymentCode);
            } else if (ScanQrcodePayActivity.isCardPackageSchool()) {
                setMenuItem(menu2View, R.drawable.pay_icon, R.string.title_card_package_for_ynysxy);
            } else if (isDefaultSchool()) {
                setMenuItem(menu2View, R.drawable.pay_icon, R.string.title_paymentCode);
            } else {
                setMenuItem(menu2View, R.drawable.pay_icon, R.string.title_qrCode);
            }

            setMenuItem(menu3View, R.drawable.scan_icon_new, R.string.title_scan_qr);
            setMenuItem(menu4View, R.drawable.cardvou_icon_new, R.string.title_card_package);

            if (AuthController.isFeature4Enabled()) {
                menu1View.setVisibility(AuthController.isFeature1Enabled() ? View.VISIBLE : View.GONE);
                menu2View.setVisibility(AuthController.isFeature2Enabled() ? View.VISIBLE : View.GONE);
                menu3View.setVisibility(AuthController.isFeature2Enabled() ? View.VISIBLE : View.GONE);
                menu4View.setVisibility((AuthController.isFeature1Enabled() || AuthController.isFeature2Enabled()) && AuthController.isFunctionOpen() ? View.VISIBLE : View.GONE);
                // The language toggle appears only with feature 6 when feature 4 is on.
                languageView.setVisibility(AuthController.isFeature6Enabled() ? View.VISIBLE : View.GONE);
                isEnglish = ThemeUtils.getInstance().isEnglish();
                if ("9911600".equals("9910335")) {
                    languageView.setVisibility(View.VISIBLE);
                }
            } else {
                menu1View.setVisibility(View.GONE);
                menu2View.setVisibility(View.GONE);
                menu3View.setVisibility(View.GONE);
                menu4View.setVisibility(View.GONE);
                isEnglish = true;
                languageView.setVisibility(View.GONE);
            }
            // The selected state marks English, and onLanguageChanged later reads isEnglish to
            // flip it.
            languageView.setSelected(isEnglish);
        }
    }

    /**
     * Adds the header before setAdapter so the header is in place on the first layout.
     * Pull-to-refresh reloads everything, while load-more fetches the page in pageIndex.
     */
    private void setupContentList() {
        contentAdapter = new HomeAdapter(contentItems);
        contentView.setLayoutManager(new LinearLayoutManager(getActivity()));
        contentAdapter.addHeaderView(headerView);
        contentView.setAdapter(contentAdapter);
        refreshView.setEnableLoadMore(true);
        refreshView.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                loadNextPage();
            }

            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshAll();
            }
        });
        contentAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Intent intent = new Intent(getActivity(), WebOpenBeanAppActivity.class);
                // An item with a non-empty outer URL opens that URL as the base, with empty params
                // and the item's titles. Otherwise it opens the item's link and param against the
                // API base URL.
                if (contentItems.get(position).getOuturl() != null && !contentItems.get(position).getOuturl().isEmpty()) {
                    intent.putExtra("param1", "");
                    intent.putExtra("param", "");
                    intent.putExtra("baseurl", contentItems.get(position).getOuturl());
                    intent.putExtra("title", contentItems.get(position).getTitle());
                    intent.putExtra("etitle", contentItems.get(position).getEtitle());
                } else {
                    intent.putExtra("param1", contentItems.get(position).getLinkUrl());
                    intent.putExtra("param", contentItems.get(position).getParam());
                    intent.putExtra("baseurl", ApiConfig.getBaseUrl());
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Each menu view must contain children with ids home_menu_icon and home_menu_text, or
     * findViewById returns null and the setters throw.
     */
    private void setMenuItem(View item, int imageResId, int textResId) {
        ImageView iconView = item.findViewById(R.id.home_menu_icon);
        TextView nameView = item.findViewById(R.id.home_menu_text);
        iconView.setImageResource(imageResId);
        nameView.setText(textResId);
    }

    /**
     * Switches the host activity to another tab; the same FragmentHost cast rule applies as for
     * the message header.
     */
    @OnClick(R.id.home_person)
    void onPersonClicked() {
        ((FragmentHost) getActivity()).switchTab(0, 3, "");
    }

    /**
     * Persists the other language, "zh" from English or "en" otherwise, then starts MainActivity
     * with CLEAR_TASK and NEW_TASK. Those flags drop the current task, so every screen is rebuilt
     * in the new language. isEnglish is not flipped here; the new fragment reads it again in
     * setupMenus.
     */
    @OnClick(R.id.language_view)
    void onLanguageChanged() {
        if (isEnglish) {
            ThemeUtils.getInstance().setLanguage("zh");
            languageView.setSelected(false);
        } else {
            ThemeUtils.getInstance().setLanguage("en");
            languageView.setSelected(true);
        }
        Intent i1 = new Intent(getContext(), MainActivity.class);
        i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i1);
    }

    /**
     * A login type of "0" sends the user to web login. Otherwise it opens messageUrl in a web
     * message screen, but only when a NewMessageEvent has set a non-empty URL.
     */
    @OnClick(R.id.home_pickcard)
    void onHomePickcard() {
        if (AccountManager.getInstance().getLoginType().equals("0")) {
            openActivity(WebLoginActivity.class);
        } else {
            if (!messageUrl.equals("")) {
                Intent intent = new Intent(getActivity(), WebMessageActivity.class);
                intent.putExtra("url", messageUrl);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * The settings screen opens only with feature 4; otherwise an unauthorised toast is shown.
     */
    @OnClick(R.id.home_settings)
    void onSettingsClicked() {
        if (AuthController.isFeature4Enabled()) {
            Intent i = new Intent(getContext(), SystemSettingActivity.class);
            startActivity(i);
        } else {
            ToastUtils.show(getContext(), R.string.err_unauthed);
        }
    }

    /**
     * Requires feature 4 and a login type other than "0", which otherwise opens web login, before
     * opening the auth code screen.
     */
    @OnClick(R.id.menu1_view)
    void onMenu1Clicked() {
        if (AuthController.isFeature4Enabled()) {
            if (AccountManager.getInstance().getLoginType().equals("0")) {
                openActivity(WebLoginActivity.class);
            } else {
                if ("9911600".equals("9910080")) {
                    startActivity(new Intent(getContext(), NewAuthcodePayActivity.class));
                } else {
                    startActivity(new Intent(getContext(), AuthCodeActivity.class));
                }
            }
        } else {
            ToastUtils.show(getActivity(), R.string.err_unauthed);
        }
    }

    /**
     * The payment menu picks one of three flows. An "isNewPayment" preference of "1" opens the new
     * payment screen with no feature or login checks. An "is_support_offline_qr_code" preference
     * of "true" opens the offline code screen. Anything else uses the online code flow, which
     * checks the token first when the network is up.
     */
    @OnClick(R.id.menu2_view)
    void onMenu2Clicked() {
        if (isChongqingGongShang()) {
            Intent intent = new Intent(getContext(), ScanQrCodeForChongQingGongShangActivity.class);
            intent.putExtra("key", "HOME");
            startActivity(intent);
        } else if ("1".equals(PrefsUtils.getString("isNewPayment"))) {
            Log.e("2020202002020", "新支付平台");
            startActivity(new Intent(getContext(), NewScanQrcodePayActivity.class));
        } else {
            Log.e("2020202002020", "非新支付平台");
            if (PrefsUtils.getString("is_support_offline_qr_code").equals("true")){
                Log.e("2020202002020", "新脱机码");
                if (AuthController.isFeature4Enabled()) {
                    // Offline and online flows share the same gate: feature 4, then a login type
                    // other than "0", then feature 2. Each failed step shows a toast or the login
                    // screen instead.
                    if (AccountManager.getInstance().getLoginType().equals("0")) {
                        openActivity(WebLoginActivity.class);
                    } else if (AuthController.isFeature2Enabled()) {
                        Intent intent = new Intent(getContext(), OfflineQrCodeActivity.class);
                        intent.putExtra("key", "HOME");
                        startActivity(intent);
                    } else {
                        ToastUtils.show(getContext(), R.string.err_unauthed);
                    }
                } else {
                    ToastUtils.show(getActivity(), R.string.err_unauthed);
                }

            }else {
                Log.e("2020202002020", "老联机码");
                if (AuthController.isFeature4Enabled()) {
                    if (AccountManager.getInstance().getLoginType().equals("0")) {
                        openActivity(WebLoginActivity.class);
                    } else if (AuthController.isFeature2Enabled()) {
                        // Online, the token is checked first. Code 0 opens the payment screen,
                        // code 2 opens web login, and other codes open nothing. Offline, the
                        // payment screen opens directly without a token check.
                        boolean isAvailable = NetworkUtils.isNetworkAvailable(getActivity());
                        if (isAvailable) {
                            LoginController.getInstance().checkToken(new ResponseCallback() {
                                @Override
                                public void onResult(int msgType, int responseCode, Object parameter) {
                                    if (responseCode == 0) {
                                        Intent intent = new Intent(getContext(), ScanQrcodePayActivity.class);
                                        intent.putExtra("key", "HOME");
                                        startActivity(intent);
                                    } else if (responseCode == 2) {
                                        Intent intent = new Intent(getContext(), WebLoginActivity.class);
                                        intent.putExtra("key", "HOME");
                                        startActivity(intent);
                                    }
                                }
                            });
                        } else {
                            Intent intent = new Intent(getContext(), ScanQrcodePayActivity.class);
                            intent.putExtra("key", "HOME");
                            startActivity(intent);
                        }

                    } else {
                        ToastUtils.show(getContext(), R.string.err_unauthed);
                    }
                } else {
                    ToastUtils.show(getActivity(), R.string.err_unauthed);
                }
            }
        }
    }


    /**
     * After the feature 4 and login checks, the camera permission request runs first, and only its
     * granted callback starts the scanner.
     */
    @OnClick(R.id.menu3_view)
    void onMenu3Clicked() {
        if (AuthController.isFeature4Enabled()) {
            if (AccountManager.getInstance().getLoginType().equals("0")) {
                openActivity(WebLoginActivity.class);
            } else {
                PermissionUtil.requestPermission(new PermissionUtil.PermissionCallback.GrantedAction() {

                    @Override
                    public void onGranted() {
                        startCapture();
                    }
                });
            }
        } else {
            ToastUtils.show(getActivity(), R.string.err_unauthed);
        }
    }

    /**
     * The request code 10000 is the one onActivityResult checks. Because the call goes through the
     * activity, the result reaches the activity's onActivityResult first and arrives here only if
     * the activity passes it on.
     */
    private void startCapture() {
        Intent i = new Intent(getContext(), CaptureActivity.class);
        i.putExtra("TYPE", "HOME");
        getActivity().startActivityForResult(i, 10000);
    }

    /**
     * In the special-school branch, it looks for the bill app by name in the header grid's adapter
     * data and does nothing when the grid is empty or has no adapter. Otherwise it requires
     * feature 4 and a login type other than "0", records an analytics event and opens the account
     * URL.
     */
    @OnClick(R.id.menu4_view)
    void onMenu4Clicked() {
        if (isChongqingGongShang()) {
            HomeNavAdapter adapter = (HomeNavAdapter) headerRecyclerView.getAdapter();
            if (adapter != null) {
                List<AppBean> centerApp = adapter.getData();
                if (centerApp.size() == 0) {
                    return;
                } else {
                    for (AppBean item : centerApp) {
                        if (item.getAppname().equals("我的账单")) {
                            Intent intent;
                            // A systype other than "0" opens the app through a web container. The
                            // Cordova activity is used when the decoded URL carries
                            // "CordovaPlugIn=1", and the plain web activity otherwise.
                            if (!item.getSystype().equals("0")) {
                                if (URLDecoder.decode(item.getUrl()).contains("CordovaPlugIn=1")) {
                                    intent = new Intent(requireContext(), MyCordovaWebViewActivity.class);
                                } else {
                                    intent = new Intent(requireContext(), WebOpenBeanAppActivity.class);
                                }
                                intent.putExtra("param1", item.getParam1());
                                intent.putExtra("param", item.getBeanOpenParam());
                                intent.putExtra("baseurl", ApiConfig.getBaseUrl());
                            } else {
                                intent = new Intent(requireContext(), WebMessageActivity.class);
                                // For example, an app URL "U" becomes "U?&verifyurl=" followed by
                                // the API base URL and "&method=NoBase/GetInfoByToken".
                                intent.putExtra("url", item.getUrl() + "?&verifyurl=" + ApiConfig.getBaseUrl() + "&method=NoBase/GetInfoByToken");
                                intent.putExtra("singleView", true);
                            }
                            requireContext().startActivity(intent);
                        }
                    }
                }
            }
        } else {
            if (AuthController.isFeature4Enabled()) {
                if (AccountManager.getInstance().getLoginType().equals("0")) {
                    openActivity(WebLoginActivity.class);
                } else {
                    AnalyticsUtils.onEvent(getActivity(), "Cardvolume");
                    Intent intent = new Intent(getContext(), WebMessageActivity.class);
                    intent.putExtra("url", AuthController.getAccountUrl());
                    startActivity(intent);
                }
            } else {
                ToastUtils.show(getActivity(), R.string.err_unauthed);
            }
        }
    }

    /**
     * Starts four loads. App config results return through onResult, the banner list is posted as
     * an event before this method returns, and the content page and message header return through
     * their own callbacks.
     */
    private void refreshAll() {
        reloadAppData();
        postSuperMenu();
        reloadFirstPage();
        loadMessageHeader();
    }

    /**
     * Requests the device's message history and fills the header's two message rows. Keys missing
     * from the JSON take org.json defaults: "" for optString, 0 for optInt, false for optBoolean
     * and NaN for optDouble. A non-zero response code or a null parameter hides the message block.
     */
    private void loadMessageHeader() {
        if ("9911600".equals("9910059")) {
            SettingsController.getInstance().refreshSettings();
        }
        String devId = new ConfigManagerImpl(getActivity()).getDeviceId();
        // The device id comes from ConfigManagerImpl and is passed with the other two arguments
        // unchanged.
        SettingsController.getInstance().loadHistory("1", "2", devId, new ResponseCallback() {
            @Override
            public void onResult(int msgType, int responseCode, Object parameter) {
                if (responseCode == 0) {
                    if (parameter != null) {
                        JSONObject msgDataObj = (JSONObject) parameter;
                        RspMessageJPsh datas = new RspMessageJPsh();
                        datas.success = msgDataObj.optBoolean("issucceed");
                        datas.name = msgDataObj.optString("name");
                        datas.total = msgDataObj.optInt("total");
                        datas.tranAmt = msgDataObj.optDouble("tranamt");
                        datas.tranAmt1 = msgDataObj.optInt("tranamt1");
                        datas.tranAmt2 = msgDataObj.optInt("tranamt2");
                        datas.parm1 = msgDataObj.optString("parm1");
                        datas.parm2 = msgDataObj.optString("parm2");
                        datas.footer = msgDataObj.optString("footer");
                        datas.tranNum = msgDataObj.optInt("trannum");
                        datas.rows = new ArrayList<RspMessageJPsh.RowsBean>();
                        // A missing or empty "rows" array leaves rows empty, which hides the block
                        // below.
                        JSONArray msgRowsList = msgDataObj.optJSONArray("rows");
                        if (msgRowsList != null && msgRowsList.length() > 0) {
                            for (int j = 0; j < msgRowsList.length(); j++) {
                                RspMessageJPsh.RowsBean row = new RspMessageJPsh.RowsBean();
                                JSONObject msgRowItem = msgRowsList.optJSONObject(j);
                                row.ro = msgRowItem.optInt("RO");
                                row.id = msgRowItem.optString("ID");
                                row.account = msgRowItem.optString("ACCOUNT");
                                row.sno = msgRowItem.optString("SNO");
                                row.accType = msgRowItem.optString("ACCTYPE");
                                row.accName = msgRowItem.optString("ACCNAME");
                                row.tranCode = msgRowItem.optString("TRANCODE");
                                row.tranName = msgRowItem.optString("TRANNAME");
                                row.mercAcc = msgRowItem.optString("MERCACC");
                                row.mercName = msgRowItem.optString("MERCNAME");
                                row.tranAmt = msgRowItem.optDouble("TRANAMT");
                                row.cardBal = msgRowItem.optInt("CARDBAL");
                                row.occTime = msgRowItem.optString("OCCTIME");
                                row.oid = msgRowItem.optString("OID");
                                row.look = msgRowItem.optString("LOOK");
                                row.body = msgRowItem.optString("BODY");
                                row.url = msgRowItem.optString("URL");
                                datas.rows.add(row);
                            }
                        }
                        List<RspMessageJPsh.RowsBean> rows = datas.getRows();
                        // The header shows the two latest messages, so fewer than two hides it
                        if (rows.isEmpty() || rows.size() < 2) {
                            messageLayout.setVisibility(View.GONE);
                        } else {
                            messageLayout.setVisibility(View.VISIBLE);
                            firstTextView.setText(rows.get(0).getTitle());
                            secondTextView.setText(rows.get(1).getTitle());
                            // Times are formatted by DateUtils before display; the titles are
                            // shown as received.
                            firstTimeView.setText(DateUtils.format(rows.get(0).getTime()));
                            secondTimeView.setText(DateUtils.format(rows.get(1).getTime()));
                        }
                    } else {
                        messageLayout.setVisibility(View.GONE);
                    }
                } else {
                    messageLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Requests page pageIndex and appends its items below the current ones. The second argument of
     * finishLoadMore marks success, and the third marks no more data when the page came back
     * empty. Only a callback with msgType 0 and responseCode 0 changes the list or advances
     * pageIndex.
     */
    private void loadNextPage() {
        SettingsController.getInstance().loadMessages(pageIndex, new ResponseCallback() {
            @Override
            public void onResult(int msgType, int responseCode, Object parameter) {
                if (msgType == 0 && responseCode == 0) {
                    List<HomeContentInfo> items = (List<HomeContentInfo>) parameter;
                    contentItems.addAll(items);
                    contentAdapter.notifyDataSetChanged();
                    refreshView.finishLoadMore(0, true, items.isEmpty());
                    pageIndex++;
                    refreshView.finishLoadMore(0, false, false);
                }
            }
        });
    }

    /**
     * The result comes back asynchronously through onResult, since this fragment is registered as
     * an AppConfigManager listener.
     */
    private void reloadAppData() {
        AppConfigManager.getInstance().refresh();
    }

    private void postSuperMenu() {
        ViewConfig viewConfig;
        String supermenu_imgs;
        if ("9911600".equals("9910059")) {
            LoginController.getInstance().loadBannerAdverts("9910059");
        } else {
            try {
                viewConfig = SchoolProfileModel.getSchoolConfig().getViewconfig();
                supermenu_imgs = viewConfig.getSupermenu_img();
                // This local list shadows the field. The field changes only when onBannerLoaded
                // receives the event.
                List<String> bannerUrls = new ArrayList<>();
                if (viewConfig.getSupermenu_img().contains("http")) {
                    String[] allImgUrl = supermenu_imgs.split(";");
                    Collections.addAll(bannerUrls, allImgUrl);
                }
                EventBus.getDefault().post(new BannerSyncEvent(bannerUrls));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets to page 1, and both refresh indicators close first whatever the outcome. On success
     * the list is replaced, the announcement header is hidden when the page is empty, and
     * pageIndex becomes 2. On failure the list is rebuilt from the "Messagerows" preference.
     */
    private void reloadFirstPage() {
        pageIndex = 1;
        SettingsController.getInstance().loadMessages(pageIndex, new ResponseCallback() {
            @Override
            public void onResult(int msgType, int responseCode, Object parameter) {
                refreshView.finishRefresh();
                refreshView.finishLoadMore();
                if (msgType == 0 && responseCode == 0) {
                    List<HomeContentInfo> items = (List<HomeContentInfo>) parameter;
                    // The announcement heading in the header shows only when the first page has at
                    // least one item.
                    headerView.findViewById(R.id.message_announcement).setVisibility(items.size() == 0 ? View.GONE : View.VISIBLE);
                    contentItems.clear();
                    contentItems.addAll(items);
                    contentAdapter.notifyDataSetChanged();
                    refreshView.finishLoadMore(0, true, items.isEmpty());
                    pageIndex = 2;
                } else {
                    // Fall back to the cached message rows
                    List<HomeContentInfo> items = new ArrayList<>();
                    // A string that is not a JSON array is printed as an error and leaves items
                    // empty, so the list is cleared.
                    String Message = PrefsUtils.getString("Messagerows");
                    try {
                        JSONArray MessageArray = new JSONArray(Message);
                        for (int i = 0; i < MessageArray.length(); i++) {
                            JSONObject jsonObject = MessageArray.getJSONObject(i);
                            items.add(new HomeContentInfo(jsonObject));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    contentItems.clear();
                    contentItems.addAll(items);
                    contentAdapter.notifyDataSetChanged();
                    refreshView.finishLoadMore(0, true, items.isEmpty());
                    // pageIndex goes from 1 to 2 here, so the next load-more asks for page 2, the
                    // same as after a successful first page.
                    pageIndex++;
                    refreshView.finishLoadMore(0, false, false);
                }

            }
        });
    }

    private void onAfterRefresh() {

    }

    /**
     * Handles AppConfigManager results, closing both refresh indicators first; a non-zero response
     * code changes nothing else. msgType 10 updates the language toggle, 0 rebuilds the shortcut
     * grid, 5 re-applies the menus and 7 re-applies the title colour. Cases 5 and 7 post events
     * instead of calling directly, so EventBus runs the handlers on the main thread from whichever
     * thread delivered the result.
     */
    @Override
    public void onResult(int msgType, int responseCode, Object parameter) {
        refreshView.finishRefresh();
        refreshView.finishLoadMore();
        if (responseCode == 0) {
            if (msgType == 10) {
                if (AuthController.isFeature4Enabled()) {
                    languageView.setVisibility(AuthController.isFeature6Enabled() ? View.VISIBLE : View.GONE);
                    languageView.setSelected(isEnglish);
                }
            } else if (msgType == 0) {
                // The app list is edited and handed to a new adapter while holding this fragment's
                // monitor.
                synchronized (this) {
                    List<AppBean> apps = AppConfigManager.getInstance().getAppList();
                    // Existing "All" tiles, recognised by their drawable id, are removed first so
                    // repeated refreshes do not stack them. The iterator's remove is used because
                    // removing from the list inside a for-each loop throws
                    // ConcurrentModificationException.
                    for (Iterator<AppBean> it = apps.iterator(); it.hasNext(); ) {
                        AppBean value = it.next();
                        if (value.getImageUrlId() == R.drawable.all_icon) {
                            it.remove();
                        }
                    }
                    AppBean item = new AppBean(AppConfigManager.getInstance().config.viewconfig.getAllappIcon(), R.drawable.all_icon, navAllText, "All");
                    // The "All" tile is appended last and only when there is at least one other
                    // app, so an empty app list gives an empty grid.
                    if (apps.size() != 0) {
                        if (!apps.contains(item)) {
                            apps.add(item);
                        }
                    }

                    // A new adapter is built for every successful load, rather than updating the
                    // old one.
                    headerRecyclerView.setAdapter(new HomeNavAdapter(R.layout.home_item_navigation, apps));
                }
            } else if (msgType == 5) {
                EventBus.getDefault().post(new MenuChangedEvent());
            } else if (msgType == 7) {
                EventBus.getDefault().post(new ThemeChangedEvent());
            }
        }
    }

    /**
     * Appends an "All" tile when the event's list has none, then closes the refresh indicator as
     * successful. The list is changed in place and is not set on any adapter here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshNavigationSuccess(RefreshNavigationSuccessEvent event) {
        List<AppBean> apps = event.apps;
        if (!containsAllIcon(apps)) {
            AppBean item = new AppBean(AppConfigManager.getInstance().config.viewconfig.getAllappIcon(), R.drawable.all_icon, navAllText, "All");
            apps.add(item);
        }
        refreshView.finishRefresh(0, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshNavigationFailed(RefreshNavigationFailedEvent event) {
        refreshView.finishRefresh(0, false);
    }

    /**
     * The envelope icon reflects whether new messages exist, and the URL is kept for
     * onHomePickcard.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewMessageArrived(NewMessageEvent event) {
        homePickcard.setImageResource(event.hasMessage ? R.drawable.message : R.drawable.no_message);
        messageUrl = event.messageUrl;
        hasNewMessage = event.hasMessage;
    }

    /**
     * Detects the "All" tile by its drawable id, not by name, and returns on the first match.
     */
    private boolean containsAllIcon(List<AppBean> apps) {
        for (int i = 0; i < apps.size(); i++) {
            AppBean value = apps.get(i);
            if (value.getImageUrlId() == R.drawable.all_icon) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the banner from event URLs and records the ids from the cached "bannerList" JSON in
     * the "bannerId" preference as a JSON array. For example, items with ID 3 and 7 store "[3,7]".
     * An empty URL list hides the banner. Otherwise the pages turn every 3000 ms and loop, and a
     * tap opens the link found for that image.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannerLoaded(BannerLoadedEvent event) {
        this.bannerUrls = event.urls;
        String listBannerJson = PrefsUtils.getString("bannerList");
        if (!StringUtils.isEmpty(listBannerJson)) {
            try {
                JSONObject jsonObject = new JSONObject(listBannerJson);
                JSONArray bannerArray = jsonObject.optJSONArray("Obj");
                AdvertInfo bannerInfo;
                List<Integer> bannerId = new ArrayList<>();
                // bannerId is written only when the cached "Obj" array has items. An empty or
                // missing array leaves the previous preference value.
                if (bannerArray != null && bannerArray.length() > 0) {
                    for (int i = 0; i < bannerArray.length(); i++) {
                        bannerInfo = new AdvertInfo();
                        JSONObject bannerItem = bannerArray.optJSONObject(i);
                        if (bannerItem != null) {
                            bannerInfo.PARAM3 = bannerItem.optString("PARAM3");
                            bannerInfo.ID = bannerItem.optInt("ID");
                            bannerInfo.PARAM2 = bannerItem.optLong("PARAM2");
                            bannerInfo.PARAM1 = bannerItem.optString("PARAM1");
                            bannerInfo.NAME = bannerItem.optString("NAME");
                            bannerInfo.PATH = bannerItem.optString("PATH");
                            bannerInfo.DESCRIBE = bannerItem.optString("DESCRIBE");
                            bannerInfo.CATEGORY = bannerItem.optInt("CATEGORY");
                            bannerInfo.STATE = bannerItem.optInt("STATE");
                            bannerInfo.ORDERNO = bannerItem.optInt("ORDERNO");
                        }
                        bannerId.add(bannerInfo.ID);
                    }
                    PrefsUtils.putString("bannerId", new Gson().toJson(bannerId));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (bannerUrls != null && bannerUrls.size() <= 0) {
            bannerView.setVisibility(View.GONE);
        } else {
            bannerView.setVisibility(View.VISIBLE);
            bannerView.setPages(new CBViewHolderCreator() {
                @Override
                public Holder createHolder(View itemView) {
                    return new BannerHolder(itemView);
                }

                @Override
                public int getLayoutId() {
                    return R.layout.home_banner_item;
                }
            }, bannerUrls)
                    .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_fou})
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            // findBannerLink reads the cache again for each call. An empty link
                            // means no matching cached banner, so the tap does nothing.
                            if (!findBannerLink(bannerUrls.get(position)).equals("")) {
                                Intent intent = new Intent(getActivity(), WebMessageActivity.class);
                                intent.putExtra("url", findBannerLink(bannerUrls.get(position)));
                                getActivity().startActivity(intent);
                            }
                        }
                    })
                    .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
                    .setCanLoop(true);
            bannerView.startTurning(3000);
            refreshView.finishRefresh();
        }
    }

    /**
     * Shows banners from the school config. Compared with the BannerLoadedEvent handler, it stores
     * no ids, does nothing on tap and does not start automatic turning.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannerLoaded(BannerSyncEvent event) {
        this.bannerUrls = event.urls;
        if (bannerUrls != null && bannerUrls.size() <= 0) {
            bannerView.setVisibility(View.GONE);
        } else {
            bannerView.setVisibility(View.VISIBLE);
            bannerView.setPages(new CBViewHolderCreator() {
                @Override
                public Holder createHolder(View itemView) {
                    return new BannerHolder(itemView);
                }

                @Override
                public int getLayoutId() {
                    return R.layout.home_banner_item;
                }
            }, bannerUrls)
                    .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_fou})
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                        }
                    })
                    .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
                    .setCanLoop(true);
            refreshView.finishRefresh();
        }
    }

    // Returns the link stored for the cached banner whose image URL matches, or "" if none
    private String findBannerLink(String url) {
        // It compares the API base URL plus PATH plus NAME with the given URL. For example, base
        // "B", PATH "p/" and NAME "n.png" match only "Bp/n.png". The first match returns PARAM1;
        // bad JSON or no match returns "".
        String listBannerJson = PrefsUtils.getString("bannerList");
        if (!StringUtils.isEmpty(listBannerJson)) {
            try {
                JSONObject jsonObject = new JSONObject(listBannerJson);
                JSONArray bannerArray = jsonObject.optJSONArray("Obj");
                if (bannerArray != null && bannerArray.length() > 0) {
                    for (int i = 0; i < bannerArray.length(); i++) {
                        AdvertInfo bannerInfo = new AdvertInfo();
                        JSONObject bannerItem = bannerArray.optJSONObject(i);
                        if (bannerItem != null) {
                            bannerInfo.PARAM3 = bannerItem.optString("PARAM3");
                            bannerInfo.ID = bannerItem.optInt("ID");
                            bannerInfo.PARAM2 = bannerItem.optLong("PARAM2");
                            bannerInfo.PARAM1 = bannerItem.optString("PARAM1");
                            bannerInfo.NAME = bannerItem.optString("NAME");
                            bannerInfo.PATH = bannerItem.optString("PATH");
                            bannerInfo.DESCRIBE = bannerItem.optString("DESCRIBE");
                            bannerInfo.CATEGORY = bannerItem.optInt("CATEGORY");
                            bannerInfo.STATE = bannerItem.optInt("STATE");
                            bannerInfo.ORDERNO = bannerItem.optInt("ORDERNO");
                            if ((ApiConfig.getBaseUrl() + bannerInfo.PATH + bannerInfo.NAME).equals(url)) {
                                return bannerInfo.PARAM1;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * An inner class rather than static, so updateUI can reach the fragment's activity for Glide.
     */
    public class BannerHolder extends Holder<String> {
        private ImageView postImage;

        public BannerHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void initView(View itemView) {
            // Each banner page must use home_banner_item, which holds the ivPost image view.
            postImage = itemView.findViewById(R.id.ivPost);
        }

        @Override
        public void updateUI(String data) {
            Glide.with(HomeFragment3.this.getActivity()).load(data).into(postImage);
        }
    }

    /**
     * Closes pull-to-refresh as successful and advances the page counter by one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshNewsSuccess(RefreshNewsSuccessEvent event) {
        refreshView.finishRefresh(0, true);
        pageIndex++;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshNewsFailed(RefreshNewsFailedEvent event) {
        refreshView.finishRefresh(0, false);
    }

    /**
     * The third argument marks that no more data exists when the delivered page is empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadNewsSuccess(LoadNewsSuccessEvent event) {
        refreshView.finishLoadMore(0, true, event.items.isEmpty());
        pageIndex++;
    }

    /**
     * Load-more closes as failed, and pageIndex stays unchanged, so the same page is requested
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadNewsFailed(LoadNewsFailedEvent event) {
        refreshView.finishLoadMore(0, false, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTheme(ThemeChangedEvent event) {
        applyTitleColor();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMenu(MenuChangedEvent event) {
        setupMenus();
    }

    /**
     * Sticky: the last ConfigChangedEvent posted is also delivered when this fragment registers,
     * so the title logo is re-applied for each new view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onConfig(ConfigChangedEvent event) {
        applyTitleLogo();
    }

    /**
     * Handles the scanner result for request 10000. A network check comes first and stops with a
     * toast when offline. A cancelled scan that still returns an intent shows its "result" text as
     * a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 10000) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                String result = intent.getStringExtra("result");

                boolean isAvailable = NetworkUtils.isNetworkAvailable(getActivity());
                if (!isAvailable) {
                    ToastUtils.show(getActivity(), R.string.err_network_unaviliable);
                    return;
                }
                // Results prefixed with "user:" are user codes, everything else is a payment code
                if (result.length() > 5 && result.substring(0, 5).equals("user:")) {
                    // For example, "user:abc" has length 8, so "abc" goes to the user code
                    // handler. A bare "user:" has length 5, fails the length check and is treated
                    // as a payment code.
                    handleUserQrCode(result.substring(5, result.length()));
                } else {
                    handleScanResult(result);
                }
            } else if (intent != null) {
                String result = intent.getStringExtra("result");
                ToastUtils.show(getActivity(), result);
            }
        }
    }

    private void handleUserQrCode(String qrCode) {
    }

    /**
     * After a token check, code 0 opens the payment page for the current account, unless the
     * account is null, empty or "0", which shows an error. Code 2 shows the expired-token toast
     * and opens login, and other codes show a load error.
     */
    private void handleScanResult(String msg) {
        LoginController.getInstance().checkToken(new ResponseCallback() {
            @Override
            public void onResult(int msgType, int responseCode, Object parameter) {
                if (responseCode == 0) {
                    if (AccountManager.getInstance().getCurrentUser().getAccount() == null || AccountManager.getInstance().getCurrentUser().getAccount().equals("") || AccountManager.getInstance().getCurrentUser().getAccount().equals("0")) {
                        ToastUtils.show(getActivity(), R.string.error_accountList);
                    } else {
                        Intent i = new Intent(getActivity(), WebOpenPaymentActivity.class);
                        try {
                            // The scanned text is URL-encoded twice. "a b&c" becomes "a+b%26c" and
                            // then "a%2Bb%2526c". UTF-8 support is required on every Java
                            // platform, so the catch is not reached in practice.
                            i.putExtra("param", "account=" + AccountManager.getInstance().getCurrentUser().getAccount() + "&sno=" + AccountManager.getInstance().getCurrentUser().getUserSno() + "&content=" + URLEncoder.encode(URLEncoder.encode(msg, "UTF-8"), "utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        startActivity(i);
                    }
                } else if (responseCode == 2) {
                    ToastUtils.show(getActivity(), R.string.err_token_expired);
                    openActivity(WebLoginActivity.class);
                } else {
                    ToastUtils.show(getActivity(), R.string.err_load_data);
                }
            }
        });
    }

    /**
     * Re-applies the menus so flags changed elsewhere show on return, records the analytics page
     * start and refreshes the token state. For one school id it may show a reminder from the
     * "reminder" preference, and for another it refreshes settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        setupMenus();
        AnalyticsUtils.onPageStart("HomeFragment3");
        checkAuthorized();
        String schoolId = PrefsUtils.getString("School_id");
        if (schoolId.equals("9910205")) {
            String obj = PrefsUtils.getString("reminder");
            ReminderBean reminderBean = new ReminderBean();
            try {
                // A missing or malformed reminder string is printed as an error and leaves the
                // fields empty, so the date checks below show nothing.
                JSONObject jsonObject = new JSONObject(obj);
                reminderBean.title = jsonObject.optString("title");
                reminderBean.content = jsonObject.optString("content");
                reminderBean.startDate = jsonObject.optString("startDate");
                reminderBean.endDate = jsonObject.optString("endDate");
                reminderBean.interval = jsonObject.optString("interval");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // startDate and endDate must match "yyyy-MM-dd HH:mm", for example "2020-01-31 08:00".
            // The reminder shows only when the current time is after the start and no later than
            // the end. A date that is missing (no reminder kept) or in another form shows none.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date end = null;
            Date start = null;
            try {
                end = sdf.parse(reminderBean.endDate);
                start = sdf.parse(reminderBean.startDate);
            } catch (ParseException | NullPointerException e) {
                e.printStackTrace();
            }

            // A missing end becomes 0 and a missing start becomes Long.MAX_VALUE, so either one
            // makes the time check below false.
            long endTime = end != null ? end.getTime() : 0;
            long startTime = start != null ? start.getTime() : Long.MAX_VALUE;
            long hastime = PrefsUtils.getLong("hasshowNotice");
            // Interval "0" shows the reminder every time, otherwise at most once per interval (hours)
            if (!StringUtils.isEmpty(schoolId) && System.currentTimeMillis() <= endTime && System.currentTimeMillis() > startTime) {
                if ("0".equals(reminderBean.getInterval())) {
                    ReminderDialog dialog = new ReminderDialog(getActivity(), reminderBean);
                    dialog.show();
                } else if (((System.currentTimeMillis() - hastime) > (Integer.valueOf(reminderBean.getInterval()) * 60L * 60 * 1000))) {
                    ReminderDialog dialog = new ReminderDialog(getActivity(), reminderBean);
                    dialog.show();
                }
            }
        } else if (schoolId.equals("9910059")) {
            SettingsController.getInstance().refreshSettings();
        }
        onAfterRefresh();
    }

    private boolean checkAuthorized() {
        LoginController.getInstance().checkToken(new ResponseCallback() {
            @Override
            public void onResult(int msgType, int responseCode, Object parameter) {
                // Code 0 sets authorized true and code 2 sets it false. Other codes leave the
                // previous value.
                if (responseCode == 0) {
                    authorized = true;
                } else if (responseCode == 2) {
                    authorized = false;
                }
            }
        });
        return authorized;
    }

    /**
     * Reloads config, banner, the first content page and the message header, just as
     * pull-to-refresh does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshHome(HomeRefreshEvent event) {
        refreshAll();
        onAfterRefresh();
    }

    /**
     * Builds the popup list from the cached "advertList" JSON. Each advert raises
     * latestAdvertParam if its PARAM2 is higher, then the PARAM3 filters apply. The ids of the
     * whole feed replace "advertIds", so an advert with PARAM3 "0" shows on the first call only.
     * For example, ids [1,2] with no saved ids are both shown and [1,2] is saved; the same feed
     * next time is filtered out and shows no dialog.
     */
    private void showAdverts() {
        String listAdvertJson = PrefsUtils.getString("advertList");
        boolean Cached = CacheUtils.isCached("advert");
        popupAdverts = new ArrayList<>(); // this feed's adverts only; a shown dialog keeps its own list
        if (!StringUtils.isEmpty(listAdvertJson)) {
            try {
                JSONObject jsonObject = new JSONObject(listAdvertJson);
                JSONArray advertArray = jsonObject.optJSONArray("Obj");

                AdvertInfo advertInfo = null;
                List<Integer> data = new ArrayList<>();
                if (advertArray != null && advertArray.length() > 0) {
                    for (int i = 0; i < advertArray.length(); i++) {
                        advertInfo = new AdvertInfo();
                        JSONObject advertItem = advertArray.optJSONObject(i);
                        if (advertItem != null) {
                            advertInfo.PARAM3 = advertItem.optString("PARAM3");
                            advertInfo.ID = advertItem.optInt("ID");
                            advertInfo.PARAM2 = advertItem.optLong("PARAM2");
                            advertInfo.PARAM1 = advertItem.optString("PARAM1");
                            advertInfo.NAME = advertItem.optString("NAME");
                            advertInfo.PATH = advertItem.optString("PATH");
                            advertInfo.DESCRIBE = advertItem.optString("DESCRIBE");
                            advertInfo.CATEGORY = advertItem.optInt("CATEGORY");
                            advertInfo.STATE = advertItem.optInt("STATE");
                            advertInfo.ORDERNO = advertItem.optInt("ORDERNO");
                            if (advertInfo.PARAM2 > latestAdvertParam) {
                                latestAdvertParam = advertInfo.PARAM2;
                            }
                            popupAdverts.add(advertInfo);
                        }
                        data.add(advertInfo.ID);
                        Type listType = new TypeToken<List<Integer>>() {
                        }.getType();
                        // These are the ids saved by the previous call; the write below happens
                        // after the loop.
                        List<Integer> cachedadvertIds = new Gson().fromJson(PrefsUtils.getString("advertIds"), listType);
                        // PARAM3 "0": show once per advert id; "1": show only while the advert cache flag is set
                        if (advertInfo.PARAM3.equals("0")) {
                            if (cachedadvertIds != null && cachedadvertIds.contains(advertInfo.ID)) {
                                // The AdvertInfo object is passed, so List.remove(Object) runs and
                                // removes by equality, not by index.
                                popupAdverts.remove((advertInfo));
                            }
                        } else if (advertInfo.PARAM3.equals("1")) {
                            if (!Cached) {
                                popupAdverts.remove((advertInfo));
                            }
                        }
                    }

                    PrefsUtils.putString("advertIds", new Gson().toJson(data));
                    if (popupAdverts != null && popupAdverts.size() != 0) {
                        // The dialog gets the adverts in the reverse of the feed order.
                        Collections.reverse(popupAdverts);
                        PopupAdvertDialog dialog = new PopupAdvertDialog(getActivity(), popupAdverts);
                        dialog.show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sticky, so a posted AdvertRefreshEvent is also delivered whenever a new view registers, and
     * can show the popup again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onReceivedEvent(AdvertRefreshEvent event) {
        showAdverts();
    }

    private boolean isChongqingGongShang() {
        return false;
    }

    /**
     * Posted from onResult for msgType 5 and handled by onMenu.
     */
    private static class MenuChangedEvent {
    }

    /**
     * Posted from onResult for msgType 7 and handled by onTheme.
     */
    private static class ThemeChangedEvent {
    }

    /**
     * Handled by the sticky subscriber onConfig, which re-applies the title logo.
     */
    public static class ConfigChangedEvent {

    }

    /**
     * messageUrl is what onHomePickcard opens.
     */
    public static class NewMessageEvent {
        private final String messageUrl;
        /**
         * Selects the envelope icon in onNewMessageArrived and is copied into hasNewMessage.
         */
        private final boolean hasMessage;

        public NewMessageEvent(String messageUrl, boolean hasMessage) {
            this.messageUrl = messageUrl;
            this.hasMessage = hasMessage;
        }
    }

    private static class RefreshNavigationSuccessEvent {
        /**
         * onRefreshNavigationSuccess appends an "All" tile to this list in place.
         */
        private List<AppBean> apps;
    }

    private static class RefreshNavigationFailedEvent {
    }

    public static class BannerLoadedEvent {
        /**
         * Becomes the fragment's bannerUrls, which the banner's click handler indexes by page
         * position.
         */
        private final List<String> urls;

        public BannerLoadedEvent(List<String> urls) {
            this.urls = urls;
        }
    }

    public static class BannerSyncEvent {
        /**
         * The list that postSuperMenu builds from the school config; an empty list hides the
         * banner.
         */
        private final List<String> urls;

        public BannerSyncEvent(List<String> urls) {
            this.urls = urls;
        }
    }

    private static class RefreshNewsSuccessEvent {
        private List<HomeContentInfo> items;
    }

    private static class RefreshNewsFailedEvent {
    }

    private static class LoadNewsSuccessEvent {
        /**
         * When this list is empty, onLoadNewsSuccess marks that no more pages exist.
         */
        private List<HomeContentInfo> items;
    }

    private static class LoadNewsFailedEvent {
    }

}
