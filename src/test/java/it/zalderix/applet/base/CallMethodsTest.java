/*
 * Unit tests of CallMethods.call. It runs each method named in a JSON request on a target object
 * and answers one JSON object per request, in order. Target offers overloads and the parameter
 * types whose conversion is checked.
 */
package it.zalderix.applet.base;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.Sides;

import org.json.JSONArray;
import org.junit.Test;

/** How CallMethods matches a JSON call to a method: name, argument count and types. */
public class CallMethodsTest {

	public static class Target {
		public String zoom() {
			return "default";
		}

		public String zoom(Double step) {
			return "step " + step;
		}

		public String page(int n, boolean last) {
			return n + " " + last;
		}

		public String names(String[] names, int[] sizes) {
			return Arrays.toString(names) + Arrays.toString(sizes);
		}

		public String tray(MediaTray tray, Sides sides) {
			return tray + " " + sides;
		}

		public String later(long millis, Object[] args) {
			return millis + " " + Arrays.toString(args);
		}
	}

	@Test
	public void overloadsArePickedByArgumentCountAndType() {
		// The same name resolves by argument count: one number selects zoom(Double) and none
		// selects zoom().
		JSONArray r = CallMethods.call("{\"methods\":[{\"zoom\":[20.5]},{\"zoom\":[]},{\"page\":[3,true]}]}", new Target());
		assertEquals("step 20.5", r.getJSONObject(0).getString("zoom"));
		assertEquals("default", r.getJSONObject(1).getString("zoom"));
		assertEquals("3 true", r.getJSONObject(2).getString("page"));
	}

	@Test
	public void arraysLongsAndPrintNumbersAreConverted() {
		// JSON arrays become String[] and int[]. Numbers are mapped to MediaTray and Sides
		// constants: an unknown tray such as 99 falls back to MAIN, and 0 gives ONE_SIDED. An
		// integer fills a long parameter, and mixed arrays fill Object[].
		JSONArray r = CallMethods.call("{\"methods\":[{\"names\":[[\"a\",\"b\"],[1,2]]},{\"tray\":[2,1]},{\"tray\":[99,0]},{\"later\":[0,[\"x\",2]]}]}", new Target());
		assertEquals("[a, b][1, 2]", r.getJSONObject(0).getString("names"));
		assertEquals(MediaTray.BOTTOM + " " + Sides.DUPLEX, r.getJSONObject(1).getString("tray"));
		assertEquals(MediaTray.MAIN + " " + Sides.ONE_SIDED, r.getJSONObject(2).getString("tray"));
		assertEquals("0 [x, 2]", r.getJSONObject(3).getString("later"));
	}

	@Test
	public void wrongArgumentsAreLeftWithoutAnAnswerAndTheRestRuns() {
		// A string where an int is needed, or too few arguments, leaves an empty object in that
		// slot. The next method still runs.
		JSONArray r = CallMethods.call("{\"methods\":[{\"page\":[\"tre\",true]},{\"page\":[1]},{\"zoom\":[]}]}", new Target());
		assertEquals(0, r.getJSONObject(0).length());
		assertEquals(0, r.getJSONObject(1).length());
		assertEquals("default", r.getJSONObject(2).getString("zoom"));
	}
}
