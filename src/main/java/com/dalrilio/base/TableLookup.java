package com.dalrilio.base;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.context.MuleContextAware;
import org.mule.construct.Flow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clase que obtiene y cachea las tablas de lookup para optimizar las llamadas a
 * API REST
 *
 */
public class TableLookup implements MuleContextAware {
	private static final Logger logger = LoggerFactory.getLogger(ProcessLayer.class);

	/**
	 * Keyed by table name; each value is the LinkedHashMap built by getKeysAndValues for that
	 * name.
	 */
	private LoadingCache cacheTables;

	/**
	 * Nombres de las tablas a Cachear
	 *
	 */
	public enum tables {
		/**
		 * Any string works as a cache key; these constants only supply names through name().
		 */
		familia, materiales, proveedores, categoriasarticulo, tiposarticulo
	}

	private MuleContext muleContext;

	/**
	 * Constructor
	 */
	private TableLookup() {
		CacheLoader<String, LinkedHashMap<String, Object>> relationTableAndKeyValue = new CacheLoader<String, LinkedHashMap<String, Object>>() {
			@Override
			public LinkedHashMap<String, Object> load(String tableName) throws Exception {
				return getKeysAndValues(tableName);
			}
		};

		// At most 50 tables are held. An entry is dropped only after 10 minutes without any read,
		// so a table that is read more often than that is never reloaded from the flow.
		cacheTables = CacheBuilder.newBuilder().maximumSize(50).expireAfterAccess(10, TimeUnit.MINUTES)
				.build(relationTableAndKeyValue);
	}

	/**
	 * Obtiene el valor de la Tabla y key especificado
	 * 
	 * @param tableName
	 *            - nombre de la tabla o key para el cache
	 * @param key
	 *            - codigo del elemento para obtener el valor
	 * @return El valor de la tabla para el elemento especificado
	 * @throws ExecutionException
	 */
	public Object getValue(String tableName, String key) throws ExecutionException {
		// Returns null both for an unknown key and for a key mapped to null; existKey tells them
		// apart. A loader failure surfaces as ExecutionException.
		HashMap<String, Object> values = (HashMap<String, Object>) cacheTables.get(tableName);
		return values.get(key);
	}

	/**
	 * Verifica que exista la clave en la tabla
	 * 
	 * @param tableName
	 *            - nombre de la tabla cacheada
	 * @param key
	 *            - codigo a verificar
	 * @return si existe o no el codigo especificado
	 * @throws ExecutionException
	 */
	public Boolean existKey(String tableName, String key) throws ExecutionException {
		HashMap<String, Object> values = (HashMap<String, Object>) cacheTables.get(tableName);
		Set<String> keys = values.keySet();
		
		return keys.contains(key);
	}

	/**
	 * Obtiene toda la tabla especificada
	 * 
	 * @param tableName
	 *            - nombre de la tabla
	 * @return la tabla cacheada
	 * @throws ExecutionException
	 */
	public Object getTable(String tableName) throws ExecutionException {
		logger.info("Getting:");
		return cacheTables.get(tableName);
	}

	/**
	 * Obtiene todas las key de la tabla cacheada
	 * 
	 * @param tableName
	 *            - nombre de la tabla
	 * @return - el set de key de la tabla
	 * @throws ExecutionException
	 */
	public Object getTableKeys(String tableName) throws ExecutionException {
		logger.info("Getting:");
		return ((HashMap<String, Object>) cacheTables.get(tableName)).keySet();
	}

	/**
	 * Obtiene todos los valores de la table
	 * 
	 * @param tableName
	 *            - nombre de la tabla
	 * @return lista con todos los valores de la tabla
	 * @throws ExecutionException
	 */
	public ArrayList<String> getTableValues(String tableName) throws ExecutionException {
		logger.info("Getting:");

		ArrayList<String> returnValue = new ArrayList<>();

		HashMap<String, Object> values = (HashMap<String, Object>) cacheTables.get(tableName);
		Collection valores = values.values();
		Iterator iterador = valores.iterator();
		while (iterador.hasNext()) {
			// Every value must be a String or this throws ClassCastException. The order follows
			// the order in which the flow returned the rows.
			returnValue.add((String) iterador.next());
		}

		return returnValue;
	}

	@Override
	public void setMuleContext(MuleContext context) {
		this.muleContext = context;
	}

	/**
	 * Llama a la operacion de Mule sobe API REST y obtiene las tablas de mapping
	 * 
	 * @param tableName
	 *            - el nombre de la tabla a generar mapping
	 * @return una lista de valores obtenidos
	 * @throws Exception
	 *             en caso de error
	 */
	private LinkedHashMap<String, Object> getKeysAndValues(String tableName) throws Exception {
		// Runs once per table name until the entry expires, and needs muleContext to be injected
		// already. An empty result list is cached as an empty table, so every lookup on it misses
		// until expiry.
		LinkedHashMap<String, Object> returnValue = new LinkedHashMap<>();

		// Create New Message
		MuleMessage muleMessage = new DefaultMuleMessage(tableName, muleContext);
		muleMessage.setEncoding("UTF-8");

		// Invoke Mule Flow
		MuleEvent response = invokeMuleFlow(muleMessage, muleContext, "dragon-shopify-lookup-table-flow");

		// Obtain Rest Response
		ArrayList payload = (ArrayList) response.getMessage().getPayload();

		// Each row must be a map. All rows are merged into one, and a key repeated in a later row
		// overwrites the earlier value.
		for (Object value : payload) {
			// Obteniendo Valor
			LinkedHashMap row = (LinkedHashMap) value;
			returnValue.putAll(row);
		}

		return returnValue;
	}

	/**
	 * Ejecuta un flujo de mule
	 * 
	 * @param muleMessage
	 *            preparado
	 * @param muleContext
	 *            inyectado
	 * @param flowName
	 *            del flow a invocar
	 * @return MuleEvent resultado
	 * @throws Exception
	 */
	private static MuleEvent invokeMuleFlow(MuleMessage muleMessage, MuleContext muleContext, String flowName)
			throws Exception {
		Flow flow = (Flow) muleContext.getRegistry().lookupFlowConstruct(flowName);
		// REQUEST_RESPONSE makes process return the flow's result event, whose payload is read as
		// the table rows.
		MuleEvent muleEvent = new DefaultMuleEvent(muleMessage, MessageExchangePattern.REQUEST_RESPONSE, flow);

		return flow.process(muleEvent);
	}
}
