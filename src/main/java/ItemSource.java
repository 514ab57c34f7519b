/**
 * Named items with an on/off state, listed as rows by CheckTree; MapModel extends it.
 */
public interface ItemSource {
    void setLayerState(int index, int state);

    int getLayerState(int index);

    String getLayerName(int index);
}
