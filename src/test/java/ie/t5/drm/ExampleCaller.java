package ie.t5.drm;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The calling app: starts SDKActivity for a result with the extras given as system properties
 * (method may list several, started in turn) and presses the buttons that press names, in order.
 * Run: mvn -q test -Dtest=ExampleCaller -Dmethod=PurchaseRequest -DitemID=7 -Dprice=0.99
 *      -Dcurrency=EUR "-DorderTitle=Magic Sword" -Dpress=Buy,OK
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleCaller {

	@Test
	public void run() throws Exception {
		Host host = new Host();
		host.echo = true;
		Deque<String> presses = new ArrayDeque<>();
		if (System.getProperty("press") != null) {
			presses.addAll(Arrays.asList(System.getProperty("press").split(",")));
		}
		String methods = System.getProperty("method");
		// With no method property the loop runs once with a null method, so start leaves that
		// extra out.
		for (String method : methods == null ? new String[] {null} : methods.split(",")) {
			host.start(method, Integer.getInteger("itemID"), System.getProperty("price"),
					System.getProperty("currency"), System.getProperty("orderTitle"));
			// Presses are shared across methods: those left when one activity finishes go to the
			// next one.
			while (!host.finished() && !presses.isEmpty()) {
				// A label with no matching button ends the whole run, later methods included.
				if (!host.press(presses.poll())) {
					return;
				}
			}
		}
	}
}
