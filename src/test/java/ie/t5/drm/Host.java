/*
 * Runs SDKActivity as its calling app and the device would, and keeps a transcript in lines that
 * tests compare whole or by its last entry. start launches the activity, and press clicks a button
 * found by its label. After each of these, settle runs queued main-thread work until a pass sends
 * no text. Each pass reports the pages that PageLoad recorded and any text sent, then answers that
 * text with an SMS_SENT broadcast carrying smsResult. Once nothing is left to run, settle logs the
 * result code if the activity is finishing, or else the topmost dialog.
 */
package ie.t5.drm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The calling app's and the device's part around SDKActivity under Robolectric, shared by
 * ExampleCaller and the tests: starts it for a result, presses dialog buttons, reports each
 * text sent and each web page loaded, and writes down what a user sees, a line each.
 */
public class Host {

	/** The device loads each web view page in full. */
	@Implements(WebView.class)
	public static class PageLoad extends ShadowWebView {
		/**
		 * Static, so one list serves every web view and outlives each Host. settle reports its
		 * entries and then clears it, or each page would be reported again on the next pass.
		 */
		static final List<String> loaded = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			// Fires the client's page-load callbacks, which the plain shadow leaves out, so code
			// that waits for a page to finish goes on.
			performSuccessfulPageLoadClientCallbacks();
			super.loadUrl(url);
			loaded.add(url);
		}
	}

	/**
	 * Fixed order in which labels are logged and searched, giving a line such as "Buy, Cancel,
	 * Terms and Conditions".
	 */
	private static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};

	final List<String> lines = new ArrayList<>();
	boolean echo = false;
	/**
	 * Initial result code of each SMS_SENT broadcast, which the receiver reads as the send's
	 * outcome. A test sets a failure code here before start.
	 */
	int smsResult = Activity.RESULT_OK;
	private final Application app = RuntimeEnvironment.getApplication();
	private SDKActivity activity;

	/**
	 * Grants every permission the package requests, so SDKActivity finds them held, and gives the
	 * package an application icon.
	 */
	public Host() throws Exception {
		String packageName = app.getPackageName();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
	}

	/** Starts SDKActivity for a result; an extra that is null is left out. */
	public void start(String method, Integer itemID, String price, String currency, String orderTitle) {
		Intent intent = new Intent(app, SDKActivity.class);
		if (method != null) intent.putExtra("method", method);
		if (itemID != null) intent.putExtra("itemID", itemID.intValue());
		if (price != null) intent.putExtra("price", price);
		if (currency != null) intent.putExtra("currency", currency);
		if (orderTitle != null) intent.putExtra("orderTitle", orderTitle);
		// setup() takes the activity through create, start and resume, so its first dialog or
		// request is already queued when settle runs.
		activity = Robolectric.buildActivity(SDKActivity.class, intent).setup().get();
		settle();
	}

	/** Presses the button with this label on the dialog that shows. */
	public boolean press(String label) {
		// With no dialog showing the list is empty, so the label is logged as not pressable and
		// false is returned. ExampleCaller stops on that.
		for (Button button : buttons(dialog())) {
			if (label.equals(button.getText().toString())) {
				button.performClick();
				settle();
				return true;
			}
		}
		log("cannot press: " + label);
		return false;
	}

	public boolean finished() {
		return activity.isFinishing();
	}

	public int result() {
		return shadowOf(activity).getResultCode();
	}

	/** The last line of what the user saw. */
	public String last() {
		// Needs at least one line to have been logged, or the list index is -1 and get throws.
		return lines.get(lines.size() - 1);
	}

	/**
	 * The shadow keeps only the last text sent, so each pass sees at most one. The loop relies on
	 * the next text being sent only after the broadcast for the previous one, which the following
	 * pass then catches.
	 */
	private void settle() {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String url : PageLoad.loaded) {
				log("page: " + url);
			}
			PageLoad.loaded.clear();
			ShadowSmsManager.TextSmsParams text = sms.getLastSentTextMessageParams();
			if (text == null) {
				break;
			}
			sms.clearLastSentTextMessageParams();
			log("sms: " + text.getDestinationAddress() + " " + text.getText());
			// Ordered, so the receiver gets smsResult as its result code. For example,
			// RESULT_ERROR_GENERIC_FAILURE makes the send count as failed.
			app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, smsResult, null, null);
		}
		AlertDialog dialog = dialog();
		// A finishing activity wins, so a dialog still on screen then is not logged.
		if (activity.isFinishing()) {
			log("result: " + result());
		} else if (dialog != null) {
			ShadowAlertDialog shadow = shadowOf(dialog);
			List<String> labels = new ArrayList<>();
			for (Button button : buttons(dialog)) {
				labels.add(button.getText().toString());
			}
			// A null title or message becomes empty, which gives "dialog:  |  | Close" for the
			// terms page.
			log("dialog: " + text(shadow.getTitle()) + " | " + text(shadow.getMessage()) + " | " + String.join(", ", labels));
		}
	}

	/**
	 * Searches from the newest shown dialog back and skips those no longer showing, so a dismissed
	 * dialog is never pressed.
	 */
	private static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && shown.get(i) instanceof AlertDialog) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	/** The dialog's buttons that show, positive, negative, neutral. */
	private static List<Button> buttons(AlertDialog dialog) {
		List<Button> buttons = new ArrayList<>();
		for (int which : BUTTONS) {
			Button button = dialog == null ? null : dialog.getButton(which);
			// Only visible buttons count, so those the dialog hides stay out of both the labels
			// and press.
			if (button != null && button.getVisibility() == View.VISIBLE) {
				buttons.add(button);
			}
		}
		return buttons;
	}

	private static String text(CharSequence text) {
		return text == null ? "" : text.toString().trim();
	}

	private void log(String line) {
		lines.add(line);
		if (echo) {
			System.out.println(line);
		}
	}
}
