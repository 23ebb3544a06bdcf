/*
 * Lets the home fragment ask its activity to change tabs without knowing the activity's class.
 */
package brameza.commerce.views.newhome;

/**
 * The activity that hosts the home fragment: the fragment asks it to switch to another tab.
 */
public interface FragmentHost {

    void switchTab(int group, int index, String arg);
}
