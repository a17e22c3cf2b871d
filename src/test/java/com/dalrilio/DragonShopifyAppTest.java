/*
 * Runs the whole Mule application end to end. Before any test it copies the table data files to a
 * temp folder, starts DragonApiStub on a free port over that copy, passes both ports as system
 * properties, then builds and starts the context from src/main/app/dragon-shopify.xml. Most tests
 * POST product JSON to /productos through post() and check the answer, the status or the CSV
 * report under /tmp. Others fetch the tableLookup bean from the registry or call DragonProcessUtil
 * directly. All tests share one context and one stub, both torn down after the last test.
 */
package com.dalrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrilio.base.TableLookup;
import com.dalrilio.util.DragonProcessUtil;
import com.sun.net.httpserver.HttpServer;

import dragonapi.DragonApiStub;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.transport.PropertyScope;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextFactory;
import org.mule.el.context.MessagePropertyMapContext;
import org.mule.module.http.internal.ParameterMap;

/**
 * Starts the app as its users do (src/main/app/dragon-shopify.xml with its own settings, free
 * ports) beside the Dragon API stand-in, serving a copy of its data files.
 */
public class DragonShopifyAppTest {
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Temp copy of the table files; the caching test overwrites a file here, so the stub serves
	 * this copy and stubs/dragonapi/tablas stays untouched.
	 */
	private static Path tablas;
	private static HttpServer dragonApi;
	private static MuleContext muleContext;
	private static int listenerPort;

	@BeforeClass
	public static void startApp() throws Exception {
		tablas = Files.createTempDirectory("tablas");
		for (File tabla : new File("stubs/dragonapi/tablas").listFiles()) {
			Files.copy(tabla.toPath(), tablas.resolve(tabla.getName()));
		}
		int dragonApiPort = freePort();
		listenerPort = freePort();
		dragonApi = DragonApiStub.start(dragonApiPort, tablas.toFile());
		// Both properties are set before the context is built, so they are in place when the
		// configuration is read.
		System.setProperty("dragon.api.port", String.valueOf(dragonApiPort));
		System.setProperty("listener.port", String.valueOf(listenerPort));
		muleContext = new DefaultMuleContextFactory()
				.createMuleContext(new SpringXmlConfigurationBuilder("src/main/app/dragon-shopify.xml"));
		muleContext.start();
	}

	@AfterClass
	public static void stopApp() {
		// The context is disposed first, then the stub; stop(0) does not wait for open exchanges
		// to finish.
		muleContext.dispose();
		dragonApi.stop(0);
	}

	@Test
	public void productRequestIsBuiltWithLookedUpValues() throws Exception {
		// The shopifyID in the query comes back as the product id.
		Map<String, Object> answer = JSON.readValue(post("shopifyID=777&transactionID=test", producto(), 200),
				Map.class);

		assertEquals("777", answer.get("id"));
		assertEquals("Remeras", answer.get("product_type"));
		assertEquals("Dragon Basic", answer.get("vendor"));
		List<Map<String, Object>> images = (List<Map<String, Object>>) answer.get("image");
		assertEquals(2, images.get(1).get("position"));
		assertEquals("https://imagenes.dragon.local/articulos/AR100-2.jpg", images.get(1).get("src"));
		List<Map<String, Object>> variants = (List<Map<String, Object>>) answer.get("variants");
		// Variant fields come back as text, the price of 1500 as "1500.0".
		assertEquals(Arrays.asList("Negro", "Small", "1500.0", "AR100-001-S", "10.0", "0.25",
				"https://imagenes.dragon.local/articulos/AR100-001.jpg"), Arrays.asList(variants.get(0).get("color"),
				variants.get(0).get("talle"), variants.get(0).get("price"), variants.get(0).get("sku"),
				variants.get(0).get("inventory_quantity"), variants.get(0).get("weight"), variants.get(0).get("src")));
		// A variant with no image of its own gets an empty src.
		assertEquals(Arrays.asList("Blanco", "Medium", ""),
				Arrays.asList(variants.get(1).get("color"), variants.get(1).get("talle"), variants.get(1).get("src")));
		// Tags are compared as a set, so their order is not checked.
		assertEquals(new HashSet<>(Arrays.asList("Indumentaria", "Mujer", "Negro", "Blanco", "Small", "Medium")),
				new HashSet<>(Arrays.asList(((String) answer.get("tags")).split(","))));
		// colores and talles hold Rojo and Large, which neither variant uses, so these lists are
		// not built from the variants alone.
		assertEquals(Arrays.asList("Negro", "Blanco", "Rojo"), answer.get("colores"));
		assertEquals(Arrays.asList("Small", "Medium", "Large"), answer.get("talles"));
		assertEquals(true, answer.get("publica"));
	}

	@Test
	public void productWithoutPaletteGetsBlankColorAndTalle() throws Exception {
		Map<String, Object> producto = producto();
		((Map<String, Object>) producto.get("articulo")).put("paletadecolores", "");
		for (Map<String, Object> registro : resultados(producto)) {
			registro.put("color", "");
			registro.put("talle", "");
		}
		Map<String, Object> answer = JSON.readValue(post("transactionID=test", producto, 200), Map.class);

		List<Map<String, Object>> variants = (List<Map<String, Object>>) answer.get("variants");
		assertEquals(2, variants.size());
		// A blank color or talle comes out as a single space, not an empty string.
		assertEquals(Arrays.asList(" ", " "), Arrays.asList(variants.get(1).get("color"), variants.get(1).get("talle")));
		assertEquals(Collections.emptyList(), answer.get("colores"));
		assertEquals(true, answer.get("publica"));
	}

	@Test
	public void productWithoutPriceStockRecordsGetsOneUnpublishedVariantAtPriceZero() throws Exception {
		Map<String, Object> producto = producto();
		((Map<String, Object>) producto.get("precioStock")).put("totalRegistros", 0);
		Map<String, Object> answer = JSON.readValue(post("transactionID=test", producto, 200), Map.class);

		List<Map<String, Object>> variants = (List<Map<String, Object>>) answer.get("variants");
		assertEquals(1, variants.size());
		assertEquals(Arrays.asList("0", "AR100"), Arrays.asList(variants.get(0).get("price"), variants.get(0).get("sku")));
		assertEquals(false, answer.get("publica"));
	}

	@Test
	public void oneZeroPriceAmongOthersUnpublishesTheProduct() throws Exception {
		Map<String, Object> producto = producto();
		// Only the first variant loses its price; both variants are kept, yet the whole product
		// becomes unpublished.
		resultados(producto).get(0).put("precio", 0.0);
		Map<String, Object> answer = JSON.readValue(post("transactionID=test", producto, 200), Map.class);

		assertEquals(2, ((List) answer.get("variants")).size());
		assertEquals(false, answer.get("publica"));
	}

	@Test
	public void productWithNeitherArticuloNorPrecioStockIsRefused() throws Exception {
		// A body with neither articulo nor precioStock gets status 500 and this message as text.
		assertEquals("Producto Invalido. No contiene precio de Stock.",
				post("transactionID=test", Collections.singletonMap("image", Collections.emptyList()), 500));
	}

	@Test
	public void reportWritesTheHeaderOnceThenOneLinePerArticle() throws Exception {
		// The nanoTime suffix gives each run its own report file,
		// /tmp/informe_<transactionID>.csv.
		String transactionID = "test" + System.nanoTime();
		Path informe = Paths.get("/tmp/informe_" + transactionID + ".csv");
		Map<String, Object> producto = producto();
		post("transactionID=" + transactionID, producto, 200);
		// a color missing from the colores table fails the article
		resultados(producto).get(1).put("color", "999");
		assertEquals("No se pudo procesar actualizacion del articulo: AR100.",
				post("transactionID=" + transactionID, producto, 500));
		// An empty body fails with 500 but adds no report line, as the expected lines below show.
		post("transactionID=" + transactionID, Collections.emptyMap(), 500);
		// a codigo that is not text fails the report line too, and the answer still tells of the failure
		Map<String, Object> codigoNumerico = producto();
		((Map<String, Object>) codigoNumerico.get("articulo")).put("codigo", 100);
		post("transactionID=" + transactionID, codigoNumerico, 500);

		// Header once, then one line per processed article: OK, the failed color, and the numeric
		// codigo written as an empty quoted value.
		assertEquals(Arrays.asList("Articulo,Estado", "AR100,OK", "AR100,ERROR", "\"\",ERROR"),
				Files.readAllLines(informe));
		Files.delete(informe);
	}

	@Test
	public void lookupTablesAreReadThroughTheFlowAndCached() throws Exception {
		// tableLookup is the bean registered by the application configuration.
		TableLookup tableLookup = muleContext.getRegistry().lookupObject("tableLookup");

		assertEquals("Dragon Sport", tableLookup.getValue("lineas", "L02"));
		assertTrue(tableLookup.existKey("colores", "003"));
		assertFalse(tableLookup.existKey("colores", "999"));
		assertEquals("Medium", ((Map) tableLookup.getTable("talles")).get("M"));
		assertEquals(new HashSet<>(Arrays.asList("S", "M", "L")), tableLookup.getTableKeys("talles"));
		assertEquals(Arrays.asList("Remeras", "Pantalones", "Camperas"), tableLookup.getTableValues("familia"));

		// The stub reads the file on each request, so an unchanged answer below shows the first
		// value was cached.
		Files.write(tablas.resolve("lineas.json"), "[{\"L02\":\"Otra\"}]".getBytes(StandardCharsets.UTF_8));
		assertEquals("Dragon Sport", tableLookup.getValue("lineas", "L02"));
	}

	@Test
	public void metricsCategoryLeavesOutTheLeadingSlashAndUriParameterValues() throws Exception {
		DefaultMuleMessage message = new DefaultMuleMessage("", muleContext);
		message.setProperty("http.method", "GET", PropertyScope.INBOUND);
		message.setProperty("http.relative.path", "/orders", PropertyScope.INBOUND);
		MessagePropertyMapContext inbound = new MessagePropertyMapContext(message, PropertyScope.INBOUND);
		// The category is the method joined by "-" to the relative path without its leading slash.
		assertEquals("GET-orders", DragonProcessUtil.crearCategoriaDeMetrics(inbound));

		ParameterMap uriParams = new ParameterMap();
		uriParams.put("id", "42");
		message.setProperty("http.relative.path", "/orders/42", PropertyScope.INBOUND);
		message.setProperty("http.uri.params", uriParams, PropertyScope.INBOUND);
		// The uri parameter value "42" is dropped from the path, so both requests share one
		// category.
		assertEquals("GET-orders", DragonProcessUtil.crearCategoriaDeMetrics(inbound));
	}

	/**
	 * Each call parses the file anew, so one test's edits never reach another's body.
	 */
	private static Map<String, Object> producto() throws Exception {
		return JSON.readValue(new File("src/test/resources/producto.json"), Map.class);
	}

	/**
	 * Returns the list held inside producto, so editing its entries changes the body later posted.
	 */
	private static List<Map<String, Object>> resultados(Map<String, Object> producto) {
		return (List<Map<String, Object>>) ((Map<String, Object>) producto.get("precioStock")).get("resultados");
	}

	private static String post(String query, Object body, int status) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://localhost:" + listenerPort + "/productos?" + query).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			JSON.writeValue(out, body);
		}
		// The status is asserted before reading, and for 400 and above the error stream is read,
		// since getInputStream throws on error codes.
		assertEquals(status, connection.getResponseCode());
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return IOUtils.toString(in, "UTF-8");
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, read back before the socket closes.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
