// Stand-in for the ZXing camera scanner screen (the camera is a device these machines lack): the code is typed
// into a field; OK returns RESULT_OK with the text as extra "result" and the extras the screen was given
// (TYPE, URL, BID); an empty field is refused with a message.
package brameza.karics.library.zxing.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import brameza.commerce.R;

public class CaptureActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        final EditText text = findViewById(R.id.capture_text);
        findViewById(R.id.capture_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = text.getText().toString().trim();
                if (result.isEmpty()) {
                    Toast.makeText(CaptureActivity.this, R.string.stubs_capture_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent data = new Intent();
                if (getIntent().getExtras() != null) {
                    data.putExtras(getIntent().getExtras());
                }
                data.putExtra("result", result);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
