/*
 * Drives SelectProductActivity under Robolectric with native graphics against a local print
 * service, and checks what the activity does with the service's answer. Before each test, the
 * static Utils.PRINT_SERVICE_URL is pointed at a newly started PrintServiceServer, and the Manager
 * singleton gets the two poster bitmaps that an upload can send. Each test taps a product tile and
 * then a button in the SelectProductDialog. It then runs the paused main looper through
 * TestSupport until the outcome appears: either a browser on the product page or a GenericDialog
 * with the error.
 */
package com.galvivik.keepcalm;

import static com.galvivik.keepcalm.TestSupport.click;
import static com.galvivik.keepcalm.TestSupport.dialog;
import static com.galvivik.keepcalm.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.galvivik.keepcalm.managers.Manager;
import com.galvivik.keepcalm.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import standin.PrintServiceServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectProductActivityTest {
    /**
     * JUnit makes a new instance for each test, so these hold the values from before that test.
     * stopPrintService writes them back because both are static, and later tests would otherwise
     * inherit a dead URL or the UK locale.
     */
    private final Locale locale = Locale.getDefault();
    private final String printService = Utils.PRINT_SERVICE_URL;
    private PrintServiceServer server;

    @Before
    public void startPrintService() throws IOException {
        // Port 0 is passed and the URLs below are built from server.port(), so the port in use is
        // read back rather than fixed.
        server = new PrintServiceServer(0);
        server.start();
        Utils.PRINT_SERVICE_URL = "http://localhost:" + server.port() + "/api-access-point";
        // The bitmap is red and 70 pixels wide, so the first test can tell from the image it reads
        // back that this bitmap was the one uploaded.
        Bitmap withBg = Bitmap.createBitmap(70, 100, Bitmap.Config.ARGB_8888);
        withBg.eraseColor(Color.RED);
        Manager.Companion.getInstance(RuntimeEnvironment.getApplication()).setPosterWithBg(withBg);
        Manager.Companion.getInstance(RuntimeEnvironment.getApplication())
                .setPosterWithoutBg(Bitmap.createBitmap(70, 100, Bitmap.Config.ARGB_8888));
    }

    @After
    public void stopPrintService() {
        server.stop();
        Utils.PRINT_SERVICE_URL = printService;
        Locale.setDefault(locale);
    }

    private static byte[] get(String address) throws IOException {
        try (InputStream in = new URL(address).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void uploadsThePickedProductAndOpensItsPage() throws IOException {
        Locale.setDefault(Locale.UK);
        SelectProductActivity products = Robolectric.buildActivity(SelectProductActivity.class).setup().get();
        click(products.getWindow().getDecorView(), R.id.women_black);
        click(dialog(products, "SelectProductDialog"), R.id.btnProductWithBg);
        // The main looper is paused and the upload answers on it, so right after the click the
        // wait layer is still visible.
        assertEquals(View.VISIBLE, products.findViewById(R.id.lyWait).getVisibility());

        // Peeking leaves the intent in place for getNextStartedActivity on the next line.
        waitUntil(() -> shadowOf(products).peekNextStartedActivity() != null);
        Intent browser = shadowOf(products).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:" + server.port() + "/product/1", browser.getDataString());
        assertTrue(products.isFinishing());

        // The page served at the link shows what was uploaded: RNB1 is the item expected for the
        // women_black tile, and GBP is expected under the UK locale set above.
        String page = new String(get(browser.getDataString()), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Item: RNB1"));
        assertTrue(page, page.contains("Colour: Black"));
        assertTrue(page, page.contains("Currency: GBP"));
        // A width of 70 and a red pixel at (5, 5) match the with-background poster set in
        // startPrintService.
        byte[] image = get(browser.getDataString() + "/image.png");
        Bitmap printed = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(70, printed.getWidth());
        assertEquals(Color.RED, printed.getPixel(5, 5));
    }

    @Test
    public void answerWithoutALinkShowsTheError() throws IOException {
        // This second server, on a loopback port that the system chooses, answers 200 with plain
        // text and no link, and the activity must treat that as a failure.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "Sorry, this image can't be printed".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        Utils.PRINT_SERVICE_URL = "http://localhost:" + refusing.getAddress().getPort() + "/api-access-point";
        // The finally block stops this server even when an assertion fails, and stop(0) waits for
        // no open exchange.
        try {
            // Only activities that the package manager knows can be started, as on a device.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            SelectProductActivity products = Robolectric.buildActivity(SelectProductActivity.class).setup().get();
            click(products.getWindow().getDecorView(), R.id.men_red);
            click(dialog(products, "SelectProductDialog"), R.id.btnProductWithBg);
            waitUntil(() -> products.getSupportFragmentManager().findFragmentByTag("GenericDialog") != null);
            // The wait layer is hidden again and the activity stays open, because no page was
            // started.
            assertEquals(View.GONE, products.findViewById(R.id.lyWait).getVisibility());
            assertFalse(products.isFinishing());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void failedUploadShowsTheError() {
        // The URL still names the stopped server's port, so the upload cannot connect.
        server.stop();
        SelectProductActivity products = Robolectric.buildActivity(SelectProductActivity.class).setup().get();
        click(products.getWindow().getDecorView(), R.id.kids_die_tye);
        click(dialog(products, "SelectProductDialog"), R.id.btnProductNoBg);
        waitUntil(() -> products.getSupportFragmentManager().findFragmentByTag("GenericDialog") != null);
        View error = dialog(products, "GenericDialog");
        // rapanui_error1 is the text expected for a failed upload.
        assertEquals(products.getString(R.string.rapanui_error1), ((TextView) error.findViewById(R.id.txtMain)).getText().toString());
        assertEquals(View.GONE, products.findViewById(R.id.lyWait).getVisibility());
        assertNull(shadowOf(products).getNextStartedActivity());
        assertFalse(products.isFinishing());
    }
}
