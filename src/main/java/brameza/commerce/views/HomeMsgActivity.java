/*
 * Shows up to twenty message-history rows for this device in a two-line list. onCreate binds a
 * SimpleAdapter to the rows list before it starts the request, so the callback only appends maps
 * to rows and calls notifyDataSetChanged. The empty view covers the time before the reply and any
 * load that yields no rows. A failed load (nonzero code or null result) only shows a toast and
 * leaves the list empty.
 */
package brameza.commerce.views;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brameza.xuepay.util.ConfigManagerImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import brameza.commerce.R;
import brameza.commerce.component.TitleBar;
import brameza.commerce.net.ResponseCallback;
import brameza.commerce.net.SettingsController;
import brameza.commerce.utils.DateUtils;
import brameza.commerce.utils.ToastUtils;

/**
 * The message list (the home screen's "more" and message header): the latest rows of the user's
 * message history, title and time.
 */
public class HomeMsgActivity extends BaseActivity {

    /**
     * The SimpleAdapter reads this list directly. Each map holds the keys title and time, which
     * the adapter maps onto text1 and text2 in that order.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_msg);
        setBackTitle((TitleBar) findViewById(R.id.title_bar), R.string.home_msg_title);
        ListView listView = (ListView) findViewById(R.id.home_msg_list);
        listView.setEmptyView(findViewById(R.id.home_msg_empty));
        adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "time"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);
        String deviceId = new ConfigManagerImpl(this).getDeviceId();
        // Asks for page "1" with page size "20" for this device ID. The result is cast to
        // JSONObject, so a successful reply must be an object whose rows array holds the items.
        SettingsController.getInstance().loadHistory("1", "20", deviceId, new ResponseCallback() {
            @Override
            public void onResult(int type, int code, Object result) {
                if (code != 0 || result == null) {
                    ToastUtils.show(HomeMsgActivity.this, R.string.err_load_data);
                    return;
                }
                JSONArray array = ((JSONObject) result).optJSONArray("rows");
                // A missing rows array makes the loop run zero times, so the list stays on its
                // empty view. Each item's TRANNAME becomes the title, and OCCTIME, passed through
                // DateUtils.format, becomes the time.
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    Map<String, String> row = new HashMap<>();
                    row.put("title", item.optString("TRANNAME"));
                    row.put("time", DateUtils.format(item.optString("OCCTIME")));
                    rows.add(row);
                }
                // The adapter holds the same list that grew, but the ListView only redraws after
                // this notification.
                adapter.notifyDataSetChanged();
            }
        });
    }
}
