/*
 * Exposes a fragment's title as a string resource id that the host can read and replace.
 */
package nl.lorbevex.pocket;

/**
 * A fragment that carries the title its host activity shows for it.
 */
public interface TitledFragment {

    /**
     * Returns the title string resource, or 0 when none is set.
     */
    int getFragmentTitle();

    void setTitle(int title);
}
