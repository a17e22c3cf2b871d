/*
 * Checks two static helpers of DragonProcessUtil: reading the shopifyID value out of a query
 * string, and deciding whether an article may be published from its noComercializable date and its
 * noPublicarEnEcommerce flag.
 */
package com.dalrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrilio.util.DragonProcessUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DragonProcessUtilTest {

	@Test
	public void shopifyIDIsTheDigitsAfterShopifyIDEquals() throws Exception {
		// The value stops at the next "&", so "&x=4" is not part of it.
		assertEquals("123", DragonProcessUtil.getShopifyID("transactionID=9&shopifyID=123&x=4"));
		// A query with no shopifyID, and an empty query, both give an empty string rather than
		// null.
		assertEquals("", DragonProcessUtil.getShopifyID("transactionID=9"));
		assertEquals("", DragonProcessUtil.getShopifyID(""));
	}

	@Test
	public void publishableOnlyBeforeNoComercializableAndWhenNotExcluded() throws Exception {
		Map<String, Object> articulo = new HashMap<>();
		articulo.put("noComercializable", "2999-01-01");
		articulo.put("noPublicarEnEcommerce", false);
		assertTrue(DragonProcessUtil.publicarEnEcommerce(articulo));

		articulo.put("noPublicarEnEcommerce", true);
		assertFalse(DragonProcessUtil.publicarEnEcommerce(articulo));

		// A noComercializable date already past blocks publishing even with the exclusion flag
		// off, so both conditions must hold.
		articulo.put("noComercializable", "2000-01-01");
		articulo.put("noPublicarEnEcommerce", false);
		assertFalse(DragonProcessUtil.publicarEnEcommerce(articulo));
	}
}
