/*
 * A dialog that lists the titles of PickerItems as single-choice rows. It starts with the first
 * item built as selected already checked, records the row the user taps and closes at once. A
 * dismiss listener set through setDismissListener can then read the choice with getSelectedIndex
 * or getSelectedTitle. The title and subtitle views come from the dialog's own layout, which is
 * why both setTitle methods are overridden to write there.
 */
package brameza.commerce.component;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import brameza.commerce.R;

/**
 * A list to pick one row from: tapping a row selects it and closes the dialog; the dismiss
 * listener then reads getSelectedIndex / getSelectedTitle.
 */
public class ListPickerDialog extends Dialog {

    private final List<PickerItem> items;
    private final TextView titleText;
    private final TextView subtitleText;
    private final ListView listView;
    /**
     * -1 means no row is chosen; it stays -1 when no item is flagged and the dialog closes without
     * a tap.
     */
    private int selectedIndex = -1;

    public ListPickerDialog(Context context, int style, List<PickerItem> items) {
        super(context, style);
        this.items = items;
        setContentView(R.layout.dialog_list_picker);
        titleText = findViewById(R.id.list_picker_title);
        subtitleText = findViewById(R.id.list_picker_subtitle);
        listView = findViewById(R.id.list_picker_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            titles.add(items.get(i).getTitle());
            // Only the first flagged item counts: with items 1 and 3 flagged, selectedIndex
            // becomes 1.
            if (items.get(i).isSelected() && selectedIndex < 0) {
                selectedIndex = i;
            }
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, titles));
        if (selectedIndex >= 0) {
            listView.setItemChecked(selectedIndex, true);
        }
        // The index is stored before dismiss, so the dismiss listener already sees the tapped row.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            setSelectedIndex(position);
            dismiss();
        });
    }

    @Override
    public void setTitle(int titleId) {
        titleText.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    public void setTitleText(String title) {
        titleText.setText(title);
    }

    public void setSubtitle(int resId) {
        subtitleText.setText(resId);
        // The subtitle view becomes visible only once a subtitle is set.
        subtitleText.setVisibility(View.VISIBLE);
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Any index is stored, but only an index inside the list gets checked; an out-of-range
        // index makes getSelectedTitle return "".
        if (index >= 0 && index < items.size()) {
            listView.setItemChecked(index, true);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** The selected row's title, "" when none is selected. */
    public String getSelectedTitle() {
        return selectedIndex >= 0 && selectedIndex < items.size() ? items.get(selectedIndex).getTitle() : "";
    }

    public void setDismissListener(final PopupWindow.OnDismissListener listener) {
        // Adapts a PopupWindow listener to the Dialog listener. It replaces any earlier dismiss
        // listener and also runs when the dialog is cancelled, in which case the index is
        // unchanged.
        setOnDismissListener(dialog -> listener.onDismiss());
    }
}
