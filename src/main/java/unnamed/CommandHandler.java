/*
 * Contract for receiving an LCDUI Command through handleCommand.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface CommandHandler {
   void handleCommand(Command command);
}
