/*
 * Tests SDKActivity end to end against the BillingServer stub, with Host playing the caller and
 * the device. A test first writes a deployment file into the files folder, pointing at a server on
 * a free port, and only then starts the activity through Host. It then presses buttons and checks
 * Host's transcript together with the requests the server recorded. The server is stopped after
 * each test so its port is freed. Request lists are checked by index, and index 0 is always the
 * first purchaseRequest.
 */
package ie.t5.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.SmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.BillingServer;

@RunWith(RobolectricTestRunner.class)
public class SDKActivityTest {

	/**
	 * The message is the server's DisplayText, built from the order title, price and currency that
	 * buyMagicSword passes.
	 */
	private static final String BUY = "dialog: In-App Purchase | Buy Magic Sword for 0.99 EUR? | Buy, Cancel, Terms and Conditions";
	private static final String PENDING = "dialog: In-App Purchase | Your payment is pending. | OK";
	private static final String UNABLE = "dialog: In-App Purchase | Unable to process billing. | Retry, Cancel";
	private static final String CONNECTION_ERROR = "dialog: In-App Purchase | Unable to connect to the billing server. "
			+ "Please check your connection and try again. | Retry, Cancel";

	private final Context app = RuntimeEnvironment.getApplication();
	private BillingServer server;
	private Host host;

	@Before
	public void grantDevice() throws Exception {
		// A fresh Host per test starts an empty transcript and grants the permissions again.
		host = new Host();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Starts the stand-in and writes the shipped deployment file, pointed at it, to the files folder. */
	private void serve(String method, int messages) throws Exception {
		// Port 0 makes the system pick a free port, and url() reports the one chosen.
		server = new BillingServer(0, method, messages);
		deploy(server.url());
	}

	private void deploy(String serverURI) throws Exception {
		try (InputStream in = app.getAssets().open("deploymentFile.xml")) {
			write("deploymentFile.xml", new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("http://localhost:8080/", serverURI));
		}
	}

	private void write(String fileName, String content) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), fileName))) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void buyMagicSword() {
		host.start("PurchaseRequest", 7, "0.99", "EUR", "Magic Sword");
	}

	/**
	 * Binds a free port and releases it at once, so the returned URL names a port nothing listens
	 * on and connections to it are refused.
	 */
	private String unreachable() throws Exception {
		BillingServer closed = new BillingServer(0, "HTTP Direct", 1);
		closed.stop();
		return closed.url();
	}

	@Test
	public void buyByHttpDirect() throws Exception {
		serve("HTTP Direct", 1);
		buyMagicSword();
		assertEquals(BUY, host.last());
		// Marked before Buy, because one press runs both directBill and the authentication that
		// follows it. Purchase 1 is the first ID the server issues.
		server.markPaid(1);
		host.press("Buy");
		assertTrue(server.received().contains("/directBill?purchaseid=1"));
		assertEquals("dialog: In-App Purchase | Purchase 1 is paid. Thank you. | OK", host.last());
		host.press("OK");
		assertEquals("result: 2", host.last());
		assertFalse(new File(app.getFilesDir(), "7.xml").exists());
		assertFalse(new File(app.getFilesDir(), "au7.xml").exists());
	}

	@Test
	public void buyBySmsSendsEachTextOnTheLastOnesReport() throws Exception {
		serve("SMS", 2);
		buyMagicSword();
		host.press("Buy");
		// Two texts appear because NumMessages is 2, and the second goes out only once Host
		// reports the first as sent. Both are logged before the pending dialog.
		assertEquals(Arrays.asList(BUY, "sms: 50505 BUY 1", "sms: 50505 BUY 1", PENDING), host.lines);
	}

	@Test
	public void failedSmsSendUpdatesThePurchase() throws Exception {
		serve("SMS", 2);
		// With the send failing, only one text goes out, and the purchaseUpdate carries
		// resultid=-102.
		host.smsResult = SmsManager.RESULT_ERROR_GENERIC_FAILURE;
		buyMagicSword();
		host.press("Buy");
		assertEquals(Arrays.asList(BUY, "sms: 50505 BUY 1", UNABLE), host.lines);
		assertTrue(server.received().get(1).startsWith("/purchaseUpdate?sak=SAK-1&billoptionid=1&purchaseid=1&resultid=-102"));
	}

	@Test
	public void buyOnline() throws Exception {
		serve("HTTP Online", 1);
		buyMagicSword();
		host.press("Buy");
		assertEquals("page: " + server.url() + "online?purchaseid=1", host.lines.get(1));
		host.press("Close");
		assertEquals(PENDING, host.last());
		assertTrue(server.received().get(1).startsWith("/authenticatePurchase?"));
	}

	@Test
	public void termsAndConditionsGoBackToTheBuyDialog() throws Exception {
		serve("HTTP Direct", 1);
		buyMagicSword();
		host.press("Terms and Conditions");
		// The terms page is shown with no title or message, so both fields log empty.
		assertEquals(Arrays.asList(BUY, "page: " + server.url() + "tnc", "dialog:  |  | Close"), host.lines);
		host.press("Close");
		assertEquals(BUY, host.last());
	}

	@Test
	public void cancelUpdatesThePurchase() throws Exception {
		serve("HTTP Direct", 1);
		buyMagicSword();
		host.press("Cancel");
		assertEquals("result: -1", host.last());
		assertTrue(server.received().get(1).startsWith("/purchaseUpdate?sak=SAK-1&billoptionid=1&purchaseid=1"));
	}

	@Test
	public void itemThatNeedsNoBillingGoesStraightToAuthentication() throws Exception {
		serve("HTTP Direct", 1);
		// A price of 0 makes the server answer Required="false", so no buy dialog shows.
		// Authentication of the unpaid purchase then answers 0, which shows the pending dialog.
		host.start("PurchaseRequest", 7, "0", "EUR", "Magic Sword");
		assertEquals(Arrays.asList(PENDING), host.lines);
		assertTrue(server.received().get(1).startsWith("/authenticatePurchase?"));
	}

	@Test
	public void noBillOptionRetriesOnRequest() throws Exception {
		serve("HTTP Direct", 1);
		// Without a price the server answers ResultID 0 with no purchase. Each Retry sends one
		// more purchaseRequest, which gives two identical lines and two requests.
		host.start("PurchaseRequest", 7, null, null, null);
		String noBillOption = "dialog: In-App Purchase | No bill option is available for this item. | Retry, Cancel";
		assertEquals(noBillOption, host.last());
		host.press("Retry");
		assertEquals(Arrays.asList(noBillOption, noBillOption), host.lines);
		assertEquals(2, server.received().size());
		host.press("Cancel");
		assertEquals("result: -1", host.last());
	}

	@Test
	public void unreachableServerShowsTheConnectionError() throws Exception {
		deploy(unreachable());
		buyMagicSword();
		assertEquals(CONNECTION_ERROR, host.last());
		host.press("Cancel");
		assertEquals("result: -1", host.last());
	}

	@Test
	public void refusedDirectBillUpdatesThePurchaseAndRetries() throws Exception {
		serve("HTTP Direct", 1);
		buyMagicSword();
		server.stop();
		// The new server, on the same port, has issued nothing, so directBill answers ResultID -1.
		server = new BillingServer(URI.create(server.url()).getPort(), "HTTP Direct", 1); // forgets purchase 1
		host.press("Buy");
		assertEquals(UNABLE, host.last());
		List<String> received = server.received();
		assertEquals("/directBill?purchaseid=1", received.get(0));
		assertTrue(received.get(1).startsWith("/purchaseUpdate?sak=SAK-1&billoptionid=1&purchaseid=1"));
		host.press("Retry");
		// Retry starts over with a new purchaseRequest, so the buy dialog shows again.
		assertEquals(BUY, host.last());
	}

	@Test
	public void authenticatePurchaseAnswersForAnEarlierPurchase() throws Exception {
		serve("HTTP Direct", 1);
		buyMagicSword();
		// Nothing is marked paid, so authentication answers pending and OK finishes with result 0.
		host.press("Buy");
		host.press("OK");
		assertEquals("result: 0", host.last());
		host.start("AuthenticatePurchase", 7, null, null, null);
		assertEquals("result: 0", host.last());
		// Index 3 follows purchaseRequest, directBill and the first authentication. The
		// httpdirectrefid is the RefID 1 that directBill returned.
		assertEquals("/authenticatePurchase?sak=SAK-1&billoptionid=1&purchaseid=1&httpdirectrefid=1", server.received().get(3));
		host.start("AuthenticatePurchase", 8, null, null, null);
		assertEquals("result: -1", host.last());
		server.stop();
		// Item 7 still gives result 0 with the server stopped.
		host.start("AuthenticatePurchase", 7, null, null, null);
		assertEquals("result: 0", host.last());
	}

	/**
	 * The server is unreachable, so the first dialog is the connection error. Its message and
	 * buttons come from strings 9, 4 and 5 of the language chosen, while the title, not in the
	 * file, stays "In-App Purchase".
	 */
	private void deployLanguages() throws Exception {
		write("deploymentFile.xml", "<deployment><ServerURI>" + unreachable() + "</ServerURI>"
				+ "<UIDialogueText>Strings-de.xml</UIDialogueText><lang1>en-US</lang1><lang2>de-DE</lang2></deployment>");
		write("Strings-de.xml", "<languages><language id=\"en-US\"><string id=\"4\">Retry</string><string id=\"5\">Cancel</string>"
				+ "<string id=\"9\">No connection.</string></language>"
				+ "<language id=\"de-DE\"><string id=\"4\">Wiederholen</string><string id=\"5\">Abbrechen</string>"
				+ "<string id=\"9\">Keine Verbindung.</string></language></languages>");
		buyMagicSword();
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void dialogsInTheDevicesLanguage() throws Exception {
		deployLanguages();
		assertEquals("dialog: In-App Purchase | Keine Verbindung. | Wiederholen, Abbrechen", host.last());
	}

	@Test
	@Config(qualifiers = "fr-rFR")
	public void languageNotListedFallsBackToEnglish() throws Exception {
		deployLanguages();
		assertEquals("dialog: In-App Purchase | No connection. | Retry, Cancel", host.last());
	}
}
