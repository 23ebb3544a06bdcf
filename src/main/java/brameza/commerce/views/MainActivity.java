/*
 * Hosts the home fragment in main_container and routes its tab requests and activity results. On a
 * fresh start it adds HomeFragment3. If the stored School_id is not marked agreed, it also
 * launches the agreement screen under REQUEST_AGREE, and a refusal coming back finishes the app.
 * switchTab opens the message list or the account web page. Scan results are passed on to whatever
 * fragment sits in the container.
 */
package brameza.commerce.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import brameza.commerce.R;
import brameza.commerce.net.AuthController;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.SchoolManager;
import brameza.commerce.views.newhome.FragmentHost;
import brameza.commerce.views.newhome.HomeFragment3;

/**
 * The launcher: shows the home screen; on first use the privacy agreement comes first.
 */
public class MainActivity extends BaseActivity implements FragmentHost {

    /**
     * The two request codes differ so that onActivityResult can tell an agreement answer from a
     * scan answer.
     */
    private static final int REQUEST_AGREE = 10001;
    private static final int REQUEST_SCAN = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment itself, and adding it again would stack a second home fragment. The agreement
        // check is also kept out of every rotation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, new HomeFragment3()).commit();
            if (!SchoolManager.getInstance().isAgreed(PrefsUtils.getString("School_id"))) {
                AgreeArticleActivity.launch(this, true, REQUEST_AGREE);
            }
        }
    }

    @Override
    public void switchTab(int group, int index, String arg) {
        // Only index 2 (messages) and index 3 (account page) do anything. group and arg are
        // ignored, and any other index is a no-op.
        if (index == 2) {
            startActivity(new Intent(this, HomeMsgActivity.class));
        } else if (index == 3) {
            Intent intent = new Intent(this, WebBaseActivity.class);
            intent.putExtra("url", AuthController.getAccountUrl());
            // isPost makes WebBaseActivity load the account URL through loadPage rather than a
            // plain loadUrl.
            intent.putExtra("isPost", true);
            intent.putExtra("titletext", getString(R.string.home_account_title));
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AGREE) {
            // AgreeArticleActivity answers RESULT_OK when the user refuses: the app closes.
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        } else if (requestCode == REQUEST_SCAN) {
            // The fragment is looked up by its container ID. If the container is empty, the scan
            // result is dropped.
            Fragment home = getSupportFragmentManager().findFragmentById(R.id.main_container);
            if (home != null) {
                home.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
