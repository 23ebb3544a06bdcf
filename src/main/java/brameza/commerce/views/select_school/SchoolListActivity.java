/*
 * Loads the school list, shows the names, and on a pick stores the chosen school and moves on to
 * the web login. The load callback fills schools and the adapter's names in the same order, so a
 * clicked position indexes both. The click saves School_id and schoolName in preferences and the
 * school code in SchoolManager, then starts the login screen and finishes this one.
 */
package brameza.commerce.views.select_school;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import brameza.commerce.R;
import brameza.commerce.component.TitleBar;
import brameza.commerce.model.SelectSchoolListInfo;
import brameza.commerce.net.LoginController;
import brameza.commerce.net.ResponseCallback;
import brameza.commerce.utils.PrefsUtils;
import brameza.commerce.utils.SchoolManager;
import brameza.commerce.utils.ToastUtils;
import brameza.commerce.views.BaseActivity;
import brameza.commerce.views.WebLoginActivity;

/**
 * The school list: a pick keeps School_id and schoolName and opens the web login.
 */
public class SchoolListActivity extends BaseActivity {

    /**
     * This runs parallel to the adapter's strings: row i of the list view is schools.get(i).
     */
    private final List<SelectSchoolListInfo> schools = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school_list);
        setBackTitle((TitleBar) findViewById(R.id.title_bar), R.string.home_school_title);
        ListView listView = (ListView) findViewById(R.id.school_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SelectSchoolListInfo school = schools.get(position);
                PrefsUtils.putString("School_id", school.getSchoolId());
                PrefsUtils.putString("schoolName", school.getSchoolName());
                // Saved before the login starts; MainActivity later reads School_id to check the
                // agreement.
                SchoolManager.getInstance().setSchoolCode(school.getSchoolId(), school.getSchoolCode());
                startActivity(new Intent(SchoolListActivity.this, WebLoginActivity.class));
                // Finishing here means back from the login does not return to this list.
                finish();
            }
        });
        LoginController.getInstance().loadSchoolList(new ResponseCallback() {
            @Override
            public void onResult(int type, int code, Object result) {
                // On failure, result is shown as toast text, so it carries the error message. The
                // list stays as it was.
                if (code != 0) {
                    ToastUtils.show(SchoolListActivity.this, String.valueOf(result));
                    return;
                }
                // Clearing both lists first means a repeated callback replaces the entries instead
                // of duplicating them and keeps positions aligned. Each adapter.add notifies the
                // list view.
                schools.clear();
                schools.addAll((List<SelectSchoolListInfo>) result);
                adapter.clear();
                for (SelectSchoolListInfo school : schools) {
                    adapter.add(school.getSchoolName());
                }
            }
        });
    }
}
