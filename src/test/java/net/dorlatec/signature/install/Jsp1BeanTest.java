/*
 * Checks that Jsp1Bean starts with its default sample and that setSample(null) keeps the current
 * value, while a non-null value replaces it.
 */
package net.dorlatec.signature.install;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Jsp1BeanTest
{
	@Test
	public void keepsItsSampleUntilANonNullValueIsSet()
	{
		Jsp1Bean bean = new Jsp1Bean();
		assertEquals("Valeur de départ", bean.getSample());
		bean.setSample(null);
		assertEquals("Valeur de départ", bean.getSample());
		bean.setSample("value");
		assertEquals("value", bean.getSample());
	}
}
