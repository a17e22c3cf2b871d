/*
 * Appends one row of item code and status to a per-transaction CSV report and returns the incoming
 * map unchanged. The file name comes from the payload's transactionID. An existing file is opened
 * for appending, and a new one is created with a header. Any failure is rethrown as a
 * TransformerException.
 */
package com.dalrilio.transformer;

import com.dalrilio.base.ProcessLayer;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transformer.types.DataTypeFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShopifyGenInformeCSVTransformer extends AbstractMessageTransformer {
	private static final Logger logger = LoggerFactory.getLogger(ProcessLayer.class);

	public ShopifyGenInformeCSVTransformer() {
		this.registerSourceType(DataTypeFactory.OBJECT);
		this.setReturnDataType(DataTypeFactory.OBJECT);
		this.setName("Shopify CSV Transformer");
	}

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {

		// Aqui GEnerar el CSV y guardar en directorio de salida
		BufferedWriter writer = null;
		// Declared outside the try so the finally block can still close the writer when the
		// printer was never built.
		CSVPrinter csvPrinter = null;

		// Payload Para Guardar: codigoDragon y status
		Map<String, Object> payload = (Map<String, Object>) message.getPayload();

		// There is one file per transaction, so with transactionID "42" every row goes to
		// /tmp/informe_42.csv. A missing key makes the name end in informe_null.csv.
		String csvFileName = "/tmp/informe_" + payload.get("transactionID") + ".csv";
		logger.info("Iniciando Informe: " + csvFileName);

		try {

			// creo archivo si no existe o le agrego las lineas
			File csvFile = new File(csvFileName);

			// Only a newly created file gets the "Articulo,Estado" header, so repeated calls for
			// the same transaction add rows under a single header.
			if (csvFile.exists()) {
				writer = Files.newBufferedWriter(Paths.get(csvFileName), StandardCharsets.UTF_8,
						StandardOpenOption.APPEND);
				csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT);
			} else {
				writer = Files.newBufferedWriter(Paths.get(csvFileName), StandardCharsets.UTF_8,
						StandardOpenOption.CREATE);
				csvPrinter = new CSVPrinter(writer,
						CSVFormat.DEFAULT.withHeader("Articulo", "Estado"));
			}

			// armo la linea a guardar
			ArrayList<String> line = new ArrayList<>();

			// Both values are cast to String, so a non-String code or status fails here and
			// surfaces as a TransformerException.
			line.add((String) payload.get("codigoDragon"));
			line.add((String) payload.get("status"));

			// guardo la linea
			csvPrinter.printRecord(line);

			// close the writer
			csvPrinter.flush();
			csvPrinter.close();

			logger.info("  Linea: " + Arrays.toString(line.toArray()));

			// The original payload is returned, not the written line, so later steps still see the
			// full map.
			return payload;
		} catch (Exception e) {
			throw new TransformerException(
					MessageFactory.createStaticMessage("No se pudo generar informe CSV: " + e.getMessage()), e);
		} finally {
			// the writer is closed also when the line fails
			IOUtils.closeQuietly(writer);
		}
	}
}
