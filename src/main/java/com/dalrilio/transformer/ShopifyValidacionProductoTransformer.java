/*
 * Checks that a payload map carries "precioStock" or "articulo" before product processing. It
 * returns the map unchanged, or throws a TransformerException when both keys are absent.
 */
package com.dalrilio.transformer;

import com.dalrilio.base.ProcessLayer;

import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transformer.types.DataTypeFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShopifyValidacionProductoTransformer extends AbstractMessageTransformer {
	private static final Logger logger = LoggerFactory.getLogger(ProcessLayer.class);

	public ShopifyValidacionProductoTransformer() {
		this.registerSourceType(DataTypeFactory.OBJECT);
		this.setReturnDataType(DataTypeFactory.OBJECT);
		this.setName("Shopify Product Request Transformer");
	}

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		logger.info("Iniciando Validacion Adicional del Producto...");
		Map<String, Object> payload = (Map<String, Object>) message.getPayload();

		// Fails only when both keys are missing. A payload holding just one of them is returned as
		// is.
		if (!payload.containsKey("precioStock") && !payload.containsKey("articulo")) {
			logger.info("No contiene precioStock ni articulo");
			throw new TransformerException(
					MessageFactory.createStaticMessage("Producto Invalido. No contiene precio de Stock"));
		}
		logger.info("Fin Armado de Payload Request Shopify Producto...");
		return payload;
	}

}
