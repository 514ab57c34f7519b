/**
 * Flips the owner's first settings toggle each time a message is handled, ignoring the source.
 */
final class OwnerToggleCommand implements WaypointListener
{
    private OptionsHost owner;

    OwnerToggleCommand(OptionsHost owner) {
        this.owner = owner;
    }

    @Override
    public final void handle(MessageInfo source) {
        owner.settings.setFirstToggle(!owner.settings.isFirstToggle());
    }
}
