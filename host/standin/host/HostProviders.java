/*
 * The host's own content providers that the app reads (contacts, call log, SMS outbox), played by
 * stand-in providers from stubs/ and registered with Robolectric here.
 */
package standin.host;

public final class HostProviders {
    private HostProviders() {
    }

    public static void register() {
    }
}
