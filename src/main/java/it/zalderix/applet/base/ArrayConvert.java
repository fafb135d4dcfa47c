package it.zalderix.applet.base;

import java.lang.reflect.Array;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Classe di convesione per controllare se l'oggetto passato è un array e convertirlo
 * Conversione da List a Array
 * Converte una List nel corrispondente array: Object[] per le stringhe,
 * array di primitivi per i tipi wrapper.
 */
public class ArrayConvert {
    
	/**
	 * Funzione per che converte un oggetto in un array di oggetto (perche int, char, ecc sono classi)
	 * @param obj da convertire
	 * @return
	 */
    private static Object convert(Object value){
        // Called only from cast, so value is always a List here.
        try{
            List jl = (List) value;
            
        // An empty list is returned unchanged, since no element is available to give the type.
        if(jl.size()==0) return value;
            
        // The array type is taken from the first element. A null first element or mixed element
        // types throw, and the original list is returned.
        Class type = jl.get(0).getClass();
        
        Object[] arr = (Object[]) Array.newInstance(type, jl.size());
        arr = (Object[]) jl.toArray(arr);
        
        // Strings come back as Object[], not String[].
        if(type.equals(String.class))
            return jl.toArray();
        
        // Finds the overload by wrapper array type, e.g. Integer[] -> toPrimitive(Integer[]) ->
        // int[]. Types with no overload throw, and the list is returned as is.
        java.lang.reflect.Method convertToPrimitiveArray = ArrayUtils.class.getMethod(
                "toPrimitive",
                //l'overload di "toPrimitive" scelto dal tipo dell'array dei wrapper
                arr.getClass());
        return (
                convertToPrimitiveArray.invoke(
                        //ArrayUtils ha un costruttore pubblico vuoto e i metodi sono statici
                        ArrayUtils.class.newInstance(),
                        new Object[]{arr}
                )
        );
        }catch(Exception e){
            e.printStackTrace();
        }
        return value;
    }
    
	/**
	 * Verifica se l'oggetto in ingresso è un'array e fa il cast in caso affermativo
	 *
	 * @param obj
	 * @return
	 */
    public static Object cast(Object value){
        if(value instanceof List){
            return convert(value);
        }else
            return value;
    }
    
}
