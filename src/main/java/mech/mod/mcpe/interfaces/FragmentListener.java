package mech.mod.mcpe.interfaces;

/**
 * Implemented by whatever hosts the fragments and swaps them on request.
 */
public interface FragmentListener {
    /**
     *
     * @param tag this is a tag of fragment which you will opened
     * @param addToBackStack If you want to add in transaction this opening fragment to backStack, set that variable as true
     * @param title Title of fragment
     * @param category if needed, here you can set a category
     */
    void changeFragment(String tag,boolean addToBackStack, String title, String category);
}
