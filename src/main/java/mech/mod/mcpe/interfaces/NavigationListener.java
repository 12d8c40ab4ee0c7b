package mech.mod.mcpe.interfaces;

/**
 * Opens the screen for a category, optionally adding it to the back stack.
 */
public interface NavigationListener {
    /**
     * @param categoryName Your category name
     * @param addToBackStack If you want to add in transaction this opening fragment to backStack, set that variable as true
     */
    void openScreen(String categoryName, boolean addToBackStack);
}
