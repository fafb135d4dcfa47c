package it.zalderix.applet.base;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe deputata alle chiamate dei metodi dell'applet tramite invcoke
 * Questa classe legge la stringa JSON il formato e seguente
 * 
 * {"methods":[{"MD5":[]},{"metodo_numero_1":["aaa","bbb","ccc"]},{"metodo_numero_2":["xxx","yyy","zzz"]}]}
 *
 */
public class CallMethods {

	/**
	 * Ritorna un JSONArray dei metodi chiamati con i parametri passati
	 * @param strJSON
	 * @param invokeObject
	 * @return
	 * @throws JSONException
	 */
	public static JSONArray call(String strJSON, Object invokeObject) throws JSONException {		
		return call(strJSON, "methods", invokeObject);
	}
	
	/**
	 * Ritorna un JSONArray dei metodi chiamati con i parametri passati
	 * Disaccopia la creazione dell'oggetto JSON dalla chiamata 
	 * @param obj
	 * @param invokeObject
	 * @return
	 * @throws JSONException
	 */
	public static JSONArray call(JSONObject obj, String strKey, Object invokeObject) throws JSONException {

			JSONArray jsonMethods = obj.getJSONArray(strKey);

			JSONArray ret = new JSONArray();

			for (int i = 0; i < jsonMethods.length(); i++) {
				JSONObject anObj = jsonMethods.getJSONObject(i);

				try {
					JSONObject jsonResponce = prepareMethod(anObj, invokeObject);

					ret.put(jsonResponce);
				} catch (Exception e) {
					Logger.writeError("CallMethods - call - " + e.getMessage());
				}
			}

			return ret;
	
	}
	
	/**
	 * Ritorna un JSONArray dei metodi chiamati con i parametri passati
	 * 
	 * @param strJSON stringa JSON che rappresenta la chiamata ai metodi
	 * @param strKey
	 * @param invokeObject
	 * @return
	 * @throws JSONException
	 */
	public static JSONArray call(String strJSON, String strKey, Object invokeObject) throws JSONException {

		JSONObject obj = new JSONObject(strJSON);

		return call(obj, strKey, invokeObject);

	}

	private static JSONObject prepareMethod(JSONObject anObj, Object invokeObject) throws Exception {

		JSONObject ret = new JSONObject();

		for (Object key : anObj.keySet()) {
			Method clientMethod = null;

			JSONArray pAr = (JSONArray) anObj.getJSONArray((String) key);

			clientMethod = findMethod(invokeObject.getClass(), (String) key, pAr.length());

		
			Type[] pType = clientMethod.getGenericParameterTypes();

			Object[] pValue = new Object[pType.length];

			for (int ix = 0; ix < pType.length; ix++) {

				if (pAr.get(ix).getClass() == JSONArray.class) {
					JSONArray anArray = (JSONArray) pAr.get(ix);

					// accesso diretto alla lista interna del JSONArray
					Field privateFieldList = JSONArray.class.getDeclaredField("myArrayList");
					
					privateFieldList.setAccessible(true);
					java.util.ArrayList<?> myArrayList = (java.util.ArrayList<?>) privateFieldList.get(anArray);
					pValue[ix] = ArrayConvert.cast(myArrayList);
				} else {
					pValue[ix] = pAr.get(ix);
				}
				
			}
			
			Object obj = null;
			
			if ( pValue.length > 0 )
				obj = clientMethod.invoke(invokeObject, pValue);
			else
				obj = clientMethod.invoke(invokeObject);
			
			
			ret.put((String) key, obj);
		}
		return ret;
	}

	private static Method findMethod(Class<?> clz, String methodName, int nArgs) {
		for (Method method : clz.getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterTypes().length == nArgs) {
				return method;
			}
		}
		return null;
	}

}
