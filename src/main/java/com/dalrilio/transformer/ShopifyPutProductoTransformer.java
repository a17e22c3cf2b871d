/*
 * Builds the request map for a product from an item map ("articulo") and its price and stock
 * records ("precioStock"). Codes for family, line, colour, size, type and category are translated
 * through the injected TableLookup cache. Image names become URLs from three configured parts, and
 * each accepted price/stock row becomes a variant. A non-positive price, or having no variant to
 * build, forces "publica" to false; otherwise DragonProcessUtil decides.
 */
package com.dalrilio.transformer;

import com.dalrilio.base.ProcessLayer;
import com.dalrilio.base.TableLookup;
import com.dalrilio.util.DragonProcessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transformer.types.DataTypeFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class ShopifyPutProductoTransformer extends AbstractMessageTransformer {
	private static final Logger logger = LoggerFactory.getLogger(ProcessLayer.class);

	/**
	 * Must be set through the setter before the transformer runs, because every code translation
	 * and the colour and size lists depend on it.
	 */
	private TableLookup tableLookup;

	/**
	 * The three values come from property placeholders and are joined as protocol + "://" + prefix
	 * + name + suffix, for product images and variant images alike.
	 */
	@Value("${shopify_generar_csv_image_url_protocolo}")
	private String urlProtocolo;
	@Value("${shopify_generar_csv_image_url_prefix}")
	private String urlPrefix;
	@Value("${shopify_generar_csv_image_url_sufix}")
	private String urlSufix;

	public ShopifyPutProductoTransformer() {
		this.registerSourceType(DataTypeFactory.OBJECT);
		this.setReturnDataType(DataTypeFactory.OBJECT);
		this.setName("Shopify Product Request Transformer");
	}

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		logger.info("Iniciando Armado de Payload Request Shopify Producto...");
		Map<String, Object> payload = (Map<String, Object>) message.getPayload();
		Map<String, Object> tmpHeader = new HashMap<>();
		// Kept outside the try so the error message can name the item. It stays empty if the
		// failure happens before the code is read.
		String articuloDragonAProcesar = "";

		try {

			Map<String, Object> articuloModificado = (Map<String, Object>) payload.get("articulo");
			Map<String, Object> preciosYStock = (Map<String, Object>) payload.get("precioStock");

			articuloDragonAProcesar = (String) articuloModificado.get("codigo");
			logger.info("Iniciando Armado de Payload Request Shopify Producto: " + articuloDragonAProcesar);

			tmpHeader.put("id", (String) payload.get("shopifyid"));
			tmpHeader.put("dragonID", articuloModificado.get("codigo"));

			tmpHeader.put("title", articuloModificado.get("descripcion"));
			tmpHeader.put("body", articuloModificado.get("observacion"));

			Object productType = tableLookup.getValue(TableLookup.tables.familia.name(),
					(String) articuloModificado.get("familia"));

			// An unknown family code gives an empty product type rather than a null entry; vendor
			// is handled the same way below.
			if (productType == null) {
				productType = "";
			}

			tmpHeader.put("product_type", productType);

			String vendor = (String) tableLookup.getValue("lineas",
					(String) articuloModificado.get("linea"));

			if (vendor == null) {
				vendor = "";
			}
			tmpHeader.put("vendor", vendor);

			List<Object> tmpImages = new ArrayList<>();

			// procesando imagenes
			if (payload.containsKey("image") && payload.get("image") instanceof ArrayList) {
				Iterator imgs = ((ArrayList) payload.get("image")).iterator();
				// Positions start at 1, so three images get positions 1, 2 and 3 in list order.
				// Anything other than an ArrayList under "image" leaves the image list empty.
				int position = 0;
				while (imgs.hasNext()) {
					String imgStr = (String) imgs.next();
					Map<String, Object> tmpImg = new HashMap<>();

					position++;
					tmpImg.put("position", position);
					tmpImg.put("src", urlProtocolo + "://" + urlPrefix + imgStr + urlSufix);

					tmpImages.add(tmpImg);
				}
			}

			tmpHeader.put("image", tmpImages);

			ArrayList<String> tagsColores = new ArrayList<>();
			ArrayList<String> tagsTalles = new ArrayList<>();
			// precioCero only ever turns from false to true. sendColorAndTalle records that at
			// least one coloured and sized variant was built.
			boolean precioCero = false;
			boolean sendColorAndTalle = false;

			// parte de variantes
			List<Object> tmpVariants = new ArrayList<>();

			// Verifica si debe procesar paleta de colores

			boolean procesarPaleta = false;
			// Palette mode needs both "paletadecolores" and "curvadetalles" as non-empty strings.
			// If either is null or empty, plain mode is used.
			if (articuloModificado.get("paletadecolores") != null
					&& !((String) articuloModificado.get("paletadecolores")).isEmpty()
					&& articuloModificado.get("curvadetalles") != null
					&& !((String) articuloModificado.get("curvadetalles")).isEmpty()) {
				procesarPaleta = true;

				logger.info("Procesando Paleta de Colores y Talles... ");
			} else {
				logger.info("Procesando Sin Paleta de Colores y Talles... ");
			}

			// itero sobre cada registro de precio y stock y armo las variantes,
			// con color y talle si hay paleta o sin ellos si no la hay.
			if (!preciosYStock.isEmpty() && ((Integer) preciosYStock.get("totalRegistros")) > 0) {
				logger.info("Procesando registros de Stock y Precios... ");
				// Runs only when the record map is non-empty and totalRegistros is above zero. The
				// rows are read from "resultados".
				Iterator prcs = ((ArrayList) preciosYStock.get("resultados")).iterator();
				while (prcs.hasNext()) {
					HashMap<String, Object> prc = (HashMap<String, Object>) prcs.next();

					// obtengo el color y talle
					String color = (String) prc.get("color");
					String talle = (String) prc.get("talle");

					logger.info("Codigo de Color: " + color);
					logger.info("Codigo de Talle: " + talle);

					// A row is kept in two cases only: both codes filled in palette mode, or both
					// empty in plain mode. A null code, one filled and one empty code, or codes
					// that do not fit the mode drop the row without error.
					if (color != null && talle != null) {
						// Agrega todas las variables de productos, ya sea con o sin paleta de colores
						if (!color.isEmpty() && !talle.isEmpty() && procesarPaleta) {
							sendColorAndTalle = true;

							Map<String, Object> vari = new HashMap<>();

							// Consulta si el color existe en las tablas
							if (tableLookup.existKey("colores", color)) {
								vari.put("color", (String) tableLookup.getValue("colores", color));
							} else {
								// The outer catch catches this exception and rewraps it, so the
								// caller sees the generic message with this one as the cause.
								throw new TransformerException(MessageFactory
										.createStaticMessage("No se pudo procesar actualizacion del articulo: "
												+ articuloDragonAProcesar + " color no encontrado"));
							}

							// consulta si talle existe en las tablas
							if (tableLookup.existKey("talles", talle)) {
								vari.put("talle", (String) tableLookup.getValue("talles", talle));
							} else {
								throw new TransformerException(MessageFactory
										.createStaticMessage("No se pudo procesar actualizacion del articulo: "
												+ articuloDragonAProcesar + " talle no encontrado"));
							}

							// agrego al tag de color y talle para indexar
							tagsColores.add((String) vari.get("color"));
							tagsTalles.add((String) vari.get("talle"));

							// precio
							vari.put("price", Double.toString((Double) prc.get("precio")));
							if (!precioCero) {
								// One price of 0.0 or less marks the whole product. With rows
								// priced 100.0 and 0.0, the product is sent unpublished.
								precioCero = (!((Double) prc.get("precio") > 0));
							}

							// sku del articulo
							vari.put("sku", prc.get("articulo"));

							vari.put("inventory_quantity", Double.toString((Double) prc.get("stock")));

							vari.put("weight", Double.toString((Double) articuloModificado.get("peso")));
							vari.put("weight_unit", "kg");

							// Barcode is always empty. The variant image is empty when
							// articuloColorImages is empty, and otherwise is built like the
							// product images.
							vari.put("barcode", "");
							// si no hay imagen, la deja en blanco
							vari.put("src", ((String) prc.get("articuloColorImages")).isEmpty() ? ""
									: this.urlProtocolo + "://" + this.urlPrefix + prc.get("articuloColorImages")
									+ this.urlSufix);

							tmpVariants.add(vari);
						} else if (color.isEmpty() && talle.isEmpty() && !procesarPaleta) {
							Map<String, Object> vari = new HashMap<>();

							// Plain-mode variants carry a single space as colour and size, and
							// they add nothing to the tags.
							vari.put("color", " ");
							vari.put("talle", " ");

							// precio
							vari.put("price", Double.toString((Double) prc.get("precio")));
							if (!precioCero) {
								precioCero = (!((Double) prc.get("precio") > 0));
							}

							// sku del articulo
							vari.put("sku", prc.get("articulo"));

							vari.put("inventory_quantity", Double.toString((Double) prc.get("stock")));

							vari.put("weight", Double.toString((Double) articuloModificado.get("peso")));
							vari.put("weight_unit", "kg");

							vari.put("barcode", "");

							tmpVariants.add(vari);
						}

					}

				}

			} else {
				logger.info("Sin registros de Stock y Precios... ");
			}

			// si las variantes estan vacias, debe agregar una vacia. venia sin precioStock
			// y luego se carga precio cero y nunca se podra publicar
			if (tmpVariants.isEmpty()) {
				// Placeholder variant used when no row produced one: price and stock are "0" and
				// the SKU equals the item code. precioCero is set so the product stays
				// unpublished.
				Map<String, Object> vari = new HashMap<>();

				vari.put("color", " ");
				vari.put("talle", " ");

				// precio
				vari.put("price", "0");

				// sku del articulo
				vari.put("sku", articuloDragonAProcesar);
				vari.put("inventory_quantity", "0");
				vari.put("weight", "0");
				vari.put("weight_unit", "kg");

				vari.put("barcode", "");
				precioCero = true;
				tmpVariants.add(vari);
			}

			tmpHeader.put("variants", tmpVariants);

			// The set drops duplicates, so two variants in the same colour add that colour once.
			// Its iteration order decides the order of the joined tags.
			HashSet<String> tagsList = new HashSet<>();
			String tipoDeArticulo = (String) tableLookup.getValue(TableLookup.tables.tiposarticulo.name(),
					(String) articuloModificado.get("tipodeArticulo"));
			String categoriaArticulo = (String) tableLookup.getValue(TableLookup.tables.categoriasarticulo.name(),
					(String) articuloModificado.get("categoriaDeArticulo"));

			if (tipoDeArticulo != null && !tipoDeArticulo.isEmpty()) {
				tagsList.add(tipoDeArticulo);
			}

			if (categoriaArticulo != null && !categoriaArticulo.isEmpty()) {
				tagsList.add(categoriaArticulo);
			}

			// agrego los tags logicos si existen
			if (tagsColores != null && !tagsColores.isEmpty()) {
				tagsList.addAll(tagsColores);
			}

			if (tagsTalles != null && !tagsTalles.isEmpty()) {
				tagsList.addAll(tagsTalles);
			}

			ArrayList<String> tagAsArray = new ArrayList<>();

			tagAsArray.addAll(tagsList);

			if (tagAsArray.size() > 0) {
				// Tags go out as one comma-separated string, such as "Remera,Rojo,M", or as an
				// empty string when there are none.
				tmpHeader.put("tags", String.join(",", tagAsArray));
			} else {
				tmpHeader.put("tags", "");
			}

			// With no coloured variant, empty sets are sent. Otherwise the full value lists of the
			// colores and talles tables are sent, not only the values this product uses.
			if (!sendColorAndTalle) {
				HashSet<String> coloresset = new HashSet<>();
				HashSet<String> tallesset = new HashSet<>();

				tmpHeader.put("colores", coloresset);
				tmpHeader.put("talles", tallesset);
			} else {
				tmpHeader.put("colores", tableLookup.getTableValues("colores"));
				tmpHeader.put("talles", tableLookup.getTableValues("talles"));
			}

			// Procesa si la publica o no
			if (precioCero) {
				// si el precio del producto es cero, no puede publicar
				tmpHeader.put("publica", false);
			} else {
				tmpHeader.put("publica", DragonProcessUtil.publicarEnEcommerce(articuloModificado));
			}

		} catch (Exception e1) {
			// Every exception ends here, including the colour and size errors above. The message
			// names the item code and keeps the original as its cause.
			throw new TransformerException(MessageFactory
					.createStaticMessage("No se pudo procesar actualizacion del articulo: " + articuloDragonAProcesar),
					e1);
		}

		logger.info("Fin Armado de Payload Request Shopify Producto...");
		return tmpHeader;
	}

	public TableLookup getTableLookup() {
		return tableLookup;
	}

	public void setTableLookup(TableLookup tableLookup) {
		this.tableLookup = tableLookup;
	}

}
