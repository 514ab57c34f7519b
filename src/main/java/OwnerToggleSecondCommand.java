/**
 * Flips the owner's second settings toggle on every handled message; the message source is not
 * examined.
 */
final class OwnerToggleSecondCommand implements WaypointListener
{
    private OptionsHost owner;

    OwnerToggleSecondCommand(OptionsHost owner) {
        this.owner = owner;
    }

    @Override
    public final void handle(MessageInfo source) {
        owner.settings.setSecondToggle(!owner.settings.isSecondToggle());
    }
}
