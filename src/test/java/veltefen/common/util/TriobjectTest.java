package veltefen.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TriobjectTest {

	@Test
	public void optAddressesOnlyThreeParts() {
		Triobject t = new Triobject("cash", 12.5, "A01");
		t.setOpt(1, 20.0);
		t.setOpt(5, "ignored");
		assertArrayEquals(new Object[] { "cash", 20.0, "A01" }, t.ItemArray());
		assertEquals("20.0 - A01", t.FullName());
		try {
			t.opt(3);
			org.junit.Assert.fail("index 3 must throw");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}
}
