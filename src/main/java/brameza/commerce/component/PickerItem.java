/*
 * An immutable row for ListPickerDialog: a title and whether it starts checked. The one-argument
 * constructor makes the row unchecked.
 */
package brameza.commerce.component;

/**
 * One row of a ListPickerDialog.
 */
public class PickerItem {

    private final String title;
    private final boolean selected;

    public PickerItem(String title) {
        this(title, false);
    }

    public PickerItem(String title, boolean selected) {
        this.title = title;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }
}
