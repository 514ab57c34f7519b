/**
 * Declares onContactSelected, which takes a Friend, in addition to what ItemCounter requires.
 */
public interface ContactCallback extends ItemCounter {
    public void onContactSelected(Friend contact);
}
