package veltefen.winui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The code is compiled against the hand-written R.java; aapt's own R (target/aapt-r, not
 * compiled) must give every resource it builds the same value, or a layout inflates with ids the
 * code never finds. res/values/public.xml pins them (re-run genres.py after adding resources).
 */
public class ResourceIdsTest {

	@Test
	public void aaptGivesEveryResourceTheValueOfRJava() throws Exception {
		String text = new String(Files.readAllBytes(Paths.get(System.getProperty("basedir", "."),
				"target/aapt-r/veltefen/winui/R.java")), "UTF-8");
		Map<String, String> aapt = new TreeMap<>();
		Map<String, String> ours = new TreeMap<>();
		Matcher type = Pattern.compile("public static final class (\\w+) \\{").matcher(text);
		Matcher field = Pattern.compile("public static final int(\\[\\])? (\\w+)\\s*=\\s*\\{?([^;}]*)\\}?;").matcher(text);
		while (field.find()) {
			int at = field.start();
			String cls = null;
			type.reset();
			while (type.find() && type.start() < at) {
				cls = type.group(1);
			}
			String key = cls + "." + field.group(2);
			aapt.put(key, Arrays.toString(Arrays.stream(field.group(3).split(",")).map(String::trim)
					.filter(s -> !s.isEmpty()).mapToInt(Integer::decode).toArray()));
			Field f = Class.forName("veltefen.winui.R$" + cls).getField(field.group(2));
			Object v = f.get(null);
			ours.put(key, v instanceof int[] ? Arrays.toString((int[]) v) : "[" + v + "]");
		}
		assertTrue("aapt wrote no R", aapt.size() > 100);
		assertEquals(aapt, ours);
	}
}
