package com.dalrilio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.el.context.MessagePropertyMapContext;
import org.mule.module.http.internal.ParameterMap;

/**
 * Clase que contiene métodos útiles para el procesamiento de diversos mensajes con Mule ESB.
 */
public class DragonProcessUtil {

	/**
	 * Método que genera las categorías de los metrics de cada petición con el siguiente formato: httpMethod-segmento1-segmento2...
	 * @param message Objeto que contiene un mapa con todas las propiedades del mensaje en curso.
	 * @return La categoría generada en forma de String.
	 */
	public static String crearCategoriaDeMetrics(MessagePropertyMapContext message) {
		String returnValue = "";
		
		ParameterMap uriParams = null;
		
		// Add method
		if (message.containsKey("http.method")) {
			returnValue = returnValue.concat((String) message.get("http.method"));
			returnValue = returnValue.concat("-");
		}
		
		// uri parameters
		if (message.containsKey("http.uri.params")) {
			uriParams = (ParameterMap) message.get("http.uri.params");
		}
		
		// Add path
		if (message.containsKey("http.relative.path")) {
			if (uriParams != null) {
				String path = (String) message.get("http.relative.path");
				// obviamos el primer elemento de path (vacío por el / inicial)
				String[] out = path.split("/");
				// dado que tenemos la lista de parámetros de URI, obviamos esa última parte
				for (int i = 1; i < out.length - uriParams.size(); i++) {
					// Segment 0 is skipped, and the last uriParams.size() segments are dropped as
					// parameter values. For example, "/orders/42" with one URI parameter gives
					// "orders-", and the trailing hyphen is removed afterwards.
					returnValue = returnValue.concat(out[i]);
					returnValue = returnValue.concat("-");
				}
				// omitimos el último carácter que sobra
				returnValue = returnValue.substring(0, returnValue.length() - 1);
			} else {
				// Without URI parameters the leading slash is dropped and the others become hyphens.
				returnValue = returnValue.concat(((String) message.get("http.relative.path")).replaceFirst("^/", "").replaceAll("/", "-"));
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Método que extrae el shopifyID del payload.
	 * @param payload El payload del evento.
	 * @return El shopifyID (cadena vacía si no lo encuentro)
	 */
	public static String getShopifyID(String payload) throws ParseException {
		if (payload.isEmpty()){
			return "";
		}

		// The lookbehind keeps "shopifyID=" out of the match, and only the first occurrence is
		// returned.
		Pattern p = Pattern.compile("(?<=shopifyID=)\\d+"); 
		Matcher m = p.matcher(payload);
		if (m.find()) {
			return m.group();
		}
		
		return "";
	}
	
	public static boolean publicarEnEcommerce(Map<String, Object> payload) throws ParseException{
		
		Boolean returnValue = true;
		//publicamos comprobando si sigue sin estar comercializable
	    if((payload.get("noComercializable") != null) && 
	    		(!((String) payload.get("noComercializable")).isEmpty()) ) {
	    		
	    	//recuperamos la fecha de hoy
	    	Date dateRec = new Date();  
	    	Calendar today = Calendar.getInstance();
	    	today.setTime(dateRec);
	    	//recuperamos la fecha limite del campo noComercializable	          	
	    	SimpleDateFormat sdfLimite= new SimpleDateFormat("yyyy-MM-dd");
	    	// The limit date is parsed as midnight in the default time zone. From the limit day
	    	// onwards the item is not publishable.
	    	Date dateLimite= sdfLimite.parse((String) payload.get("noComercializable"));
	    	Calendar calLimite = Calendar.getInstance();
	    	calLimite.setTime(dateLimite);
	    	//solo es publicable si hoy es anterior a la fecha limite
	    	returnValue = today.before(calLimite);
	    }
	    
		// "noPublicarEnEcommerce" must hold a non-null Boolean, or unboxing throws.
		return  returnValue && !((Boolean) payload.get("noPublicarEnEcommerce"));  
	}
}
