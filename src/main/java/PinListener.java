/**
 * Callback that MapPin.setPosition fires after a pin has been laid out again.
 */
public interface PinListener {
    void onPinChanged(MapPin pin);
}
