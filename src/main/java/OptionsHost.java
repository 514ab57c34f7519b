/**
 * Holds the two settings toggles that OwnerToggleCommand and OwnerToggleSecondCommand invert.
 */
final class OptionsHost
{
    final Settings settings = new Settings();

    static final class Settings
    {
        private boolean firstToggle = false;
        private boolean secondToggle = false;

        final boolean isFirstToggle() {
            return this.firstToggle;
        }

        final void setFirstToggle(boolean on) {
            this.firstToggle = on;
        }

        final boolean isSecondToggle() {
            return this.secondToggle;
        }

        final void setSecondToggle(boolean on) {
            this.secondToggle = on;
        }
    }
}
