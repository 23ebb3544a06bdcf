// Stand-in for the wallet card (NFC) service screen, opened by name from the settings with extra "token":
// the wallet service is not on this device, so the screen says so.
package com.brameza.xuepay.hwwalletnfc.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import brameza.commerce.R;

public class CreateCardCardActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_card_card);
    }
}
