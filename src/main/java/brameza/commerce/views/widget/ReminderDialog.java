/*
 * Displays one ReminderBean in a title-less dialog and records each showing in preferences.
 * onCreate fills the views from the bean, and the OK button only closes the dialog.
 */
package brameza.commerce.views.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import brameza.commerce.R;
import brameza.commerce.model.ReminderBean;
import brameza.commerce.utils.PrefsUtils;

/**
 * The school's timed reminder: title, text and an OK button. Showing it keeps the time in pref
 * hasshowNotice, which the home screen reads against the reminder's interval.
 */
public class ReminderDialog extends Dialog {

    /**
     * Read only in onCreate, so its title and content must be set before the dialog is first
     * shown.
     */
    private final ReminderBean reminder;

    public ReminderDialog(Activity activity, ReminderBean reminder) {
        super(activity);
        this.reminder = reminder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home_reminder_dialog);
        ((TextView) findViewById(R.id.reminder_title)).setText(reminder.title);
        ((TextView) findViewById(R.id.reminder_content)).setText(reminder.content);
        findViewById(R.id.reminder_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Stored as epoch milliseconds after super.show(), so every call records the time even if
        // the dialog is closed at once.
        PrefsUtils.putLong("hasshowNotice", System.currentTimeMillis());
    }
}
