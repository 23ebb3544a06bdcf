/*
 * A notice dialog built from its own layout, with a title, a message and two buttons. Both buttons
 * start out closing the dialog. The setters then change the text, colour and visibility of those
 * views after construction.
 */
package brameza.commerce.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import brameza.commerce.R;

/**
 * A notice dialog: optional title, a message, a negative and a positive button (both close it
 * unless given another listener).
 */
public class MessageDialog extends Dialog {

    private final TextView titleText;
    private final TextView messageText;
    private final Button negativeButton;
    private final Button positiveButton;

    public MessageDialog(Context context) {
        super(context, R.style.Theme_Light_Dialog);
        setContentView(R.layout.dialog_message);
        titleText = findViewById(R.id.message_dialog_title);
        messageText = findViewById(R.id.message_dialog_message);
        negativeButton = findViewById(R.id.message_dialog_negative);
        positiveButton = findViewById(R.id.message_dialog_positive);
        // These default actions mean a dialog with no listener set can still always be closed.
        negativeButton.setOnClickListener(v -> dismiss());
        positiveButton.setOnClickListener(v -> dismiss());
    }

    public void setTitleVisibility(int visibility) {
        titleText.setVisibility(visibility);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setMessageColor(int color) {
        messageText.setTextColor(color);
    }

    public void setNegativeVisibility(int visibility) {
        negativeButton.setVisibility(visibility);
    }

    public void setPositiveText(String text) {
        positiveButton.setText(text);
    }

    public void setPositiveListener(View.OnClickListener listener) {
        // Replaces the default dismiss on the positive button, so the dialog stays open unless the
        // new listener dismisses it.
        positiveButton.setOnClickListener(listener);
    }
}
