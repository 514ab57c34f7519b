// Stand-in for BlackBerry net.rim.blackberry.api.invoke.ApplicationArguments: the members the program calls
// (compile-level: the BlackBerry paths run only when microedition.platform starts with RIM or
// BlackBerry, never on this host).
package net.rim.blackberry.api.invoke;

public class ApplicationArguments {
}
