/*
 * Reuses the pay-result layout to report an opened door: a fixed success title, the timestamp
 * extra as the body, and a done button that finishes. A missing extra leaves the body empty.
 */
package brameza.commerce.views;

import android.os.Bundle;
import android.widget.TextView;

import brameza.commerce.R;

/**
 * A door code was read: the door opened (extra timestamp, the text the backend pushed).
 */
public class OpenDoorSucActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_result);
        ((TextView) findViewById(R.id.tv_result_title)).setText(R.string.open_door_success);
        ((TextView) findViewById(R.id.tv_result)).setText(getIntent().getStringExtra("timestamp"));
        findViewById(R.id.btn_result_done).setOnClickListener(v -> finish());
    }
}
