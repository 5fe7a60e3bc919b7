package veltefen.common.flow;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignDispTypeTest {

	/** A node's stored sign view code (FlowNode reads it with Set) is the mode of that value. */
	@Test
	public void storedCodeReadsAsItsMode() {
		for (SignDispType type : SignDispType.values()) assertEquals(type, SignDispType.Set(type.Int));
	}
}
