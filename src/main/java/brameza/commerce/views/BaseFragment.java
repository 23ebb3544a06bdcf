/*
 * A base fragment with a shortcut that starts an activity by class from the fragment's host
 * activity.
 */
package brameza.commerce.views;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(getActivity(), cls));
    }
}
