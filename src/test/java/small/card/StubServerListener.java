package small.card;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import services.StubServer;

/** Starts the stand-in server from stubs/ before the tests and points the app's HTTP requests at it. */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(new StubServer(0).getPort()));
    }
}
