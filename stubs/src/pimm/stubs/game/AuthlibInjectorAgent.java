/*
 * Stand-in for the authlib-injector Java agent that the launcher attaches with -javaagent (its jar
 * is libraries/authlib-injector-1.2.5-alpha-1.jar in the game directory). The real agent redirects
 * the game's authentication to the server's Yggdrasil API; the game stand-in has none, so this
 * premain does nothing.
 */
package pimm.stubs.game;

public final class AuthlibInjectorAgent {
    private AuthlibInjectorAgent() {
    }

    public static void premain(String agentArgument) {
        // Nothing to redirect in the stand-in client.
    }
}
