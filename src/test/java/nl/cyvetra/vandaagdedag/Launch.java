/*
 * Builds MainActivity under Robolectric and takes its WebView's client. It then replays the page
 * URL and two JSON index paths through the client, printing the status, MIME type, length and
 * title or body of each, then the last script run on the page. It borrows the webOf, request and
 * body helpers from MainActivityTest.
 */
package nl.cyvetra.vandaagdedag;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: MainActivity in Robolectric, Android's stand-in here, and prints what its WebView
 * loaded and what the local origin serves it. Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = MainActivityTest.webOf(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("Vandaag de Dag is gestart; de WebView laadt " + url);
        for (String path : new String[] { url, "/native-audio/index.json", "/legacy/index.json" }) {
            var response = client.shouldInterceptRequest(web, MainActivityTest.request(path, false));
            String body = MainActivityTest.body(response);
            // A status of 0 is printed as 200. An HTML body is cut down to its title text with a
            // dot-all regex; any other body is printed whole.
            System.out.println(path + " -> " + (response.getStatusCode() == 0 ? 200 : response.getStatusCode())
                    + " " + response.getMimeType() + ", " + body.length() + " tekens"
                    + (body.contains("<title>") ? ", titel: " + body.replaceAll("(?s).*<title>(.*?)</title>.*", "$1") : ": " + body));
        }
        System.out.println("Laatste bericht aan de pagina: " + shadowOf(web).getLastEvaluatedJavascript());
    }
}
