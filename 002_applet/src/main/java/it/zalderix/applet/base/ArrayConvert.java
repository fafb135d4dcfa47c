package it.zalderix.applet.base;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Classe di convesione per controllare se l'oggetto passato è un array e convertirlo
 *
 */
public class ArrayConvert {

	/**
	 * Funzione per che converte un oggetto in un array di oggetto (perche int, char, ecc sono classi)
	 * @param obj da convertire
	 * @return
	 */
	private static Object convert(Object obj) {
		try {
			List<?> originalList = (List<?>) obj;

			if (originalList.size() == 0) {
				return originalList;
			}

			Object firstObject = originalList.get(0);
			Object newInstance = Array.newInstance(firstObject.getClass(), originalList.size());
			Object newArray = originalList.toArray((Object[]) newInstance);

			Class<?> wrapperArrayClass = newArray.getClass();
			Class<?> primitiveArrayClass = null;

			Method toPrimitiveMethod = null;

			primitiveArrayClass = ArrayUtils.class;

			toPrimitiveMethod = primitiveArrayClass.getMethod("toPrimitive", new Class[] { wrapperArrayClass });
			Object ret = toPrimitiveMethod.invoke(primitiveArrayClass.newInstance(), new Object[] { newArray });

			return ret;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

	}

	/**
	 * Verifica se l'oggetto in ingresso è un'array e fa il cast in caso affermativo
	 *
	 * @param obj
	 * @return
	 */
	public static Object cast(Object obj) {
		if (obj instanceof java.util.List) {
			return convert(obj);
		} else {
			return obj;
		}
	}


}
