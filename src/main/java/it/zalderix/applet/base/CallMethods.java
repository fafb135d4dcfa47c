/*
 * Reads a JSON command whose chosen key holds an array of objects, each mapping a method name to
 * an argument array, and invokes matching public methods on a context object by reflection. call
 * walks that array and hands each object to prepareMethod. It collects one result object per
 * entry, mapping the method name to its return value. prepareMethod picks the first public method
 * whose name, arity and JSON argument types fit, then converts each JSON value to the declared
 * parameter type, including primitive arrays and numeric MediaTray and Sides codes. The remaining
 * helpers support an older lookup by the exact runtime classes of the converted arguments.
 */
package it.zalderix.applet.base;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.print.attribute.standard.MediaTray;
import javax.print.attribute.standard.Sides;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe deputata alle chiamate dei metodi dell'applet tramite invcoke
 * Questa classe legge la stringa JSON il formato e seguente
 * 
 * {"methods":[{"MD5":[]},{"metodo_numero_1":["aaa","bbb","ccc"]},{"metodo_numero_2":["xxx","yyy","zzz"]}]}
 *
 * Invoca via reflection sul chiamante i metodi descritti in JSON, nella forma
 * {"methods":[{"nomeMetodo":[parametri...]}, ...]}.
 */
public class CallMethods {
    
	/**
	 * Ritorna un JSONArray dei metodi chiamati con i parametri passati
	 * @param strJSON
	 * @param invokeObject
	 * @return
	 * @throws JSONException
	 */
    public static JSONArray call(String codice, Object context) throws JSONException {
        // The group key defaults to "methods", as in the format shown in the class comment.
        return call(codice, "methods", context);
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
    public static JSONArray call(String codice, String group, Object context) throws JSONException {
        // A malformed string throws JSONException from the JSONObject constructor before any
        // method is looked up.
        return call(new JSONObject(codice), group, context);
    }
    
	/**
	 * Ritorna un JSONArray dei metodi chiamati con i parametri passati
	 * Disaccopia la creazione dell'oggetto JSON dalla chiamata 
	 * @param obj
	 * @param invokeObject
	 * @return
	 * @throws JSONException
	 */
    public static JSONArray call(JSONObject command, String group, Object context) throws JSONException {
        // A missing or non-array group key, or a non-object entry read below, throws JSONException
        // out of call and aborts every entry; only failures inside prepareMethod are caught per
        // entry.
        JSONArray ja_temp = command.getJSONArray(group);
        JSONArray ret = new JSONArray();
        
        JSONObject jo_temp;
        
        for(int i=0; i<ja_temp.length(); i++) {
            jo_temp = ja_temp.getJSONObject(i);
            
            try {
                // An entry that throws during lookup, conversion or the invoked method itself
                // (wrapped in InvocationTargetException) is logged and contributes nothing to ret.
                // An entry with no matching method still adds an object without that name.
                ret.put(prepareMethod(jo_temp, context));
            } catch (Exception ex) {
                Logger.writeError("CallMethods - call - " + ex.getMessage());
            }
        }
        
        return ret;
    }
    
    

    /*
     * La prima versione
     */
    private static JSONObject prepareMethodOld(JSONObject innerCommand, Object context) throws Exception {
        // Older lookup path: turns the arguments into an Object array, finds a method by their
        // exact classes and invokes it, storing the result under the method name.
        JSONObject ret = new JSONObject();

        for (String method_name : innerCommand.keySet()) {
            JSONArray ja_temp = innerCommand.getJSONArray(method_name);
            Object[] parameters = getPrivateArray(ja_temp);

            // findMethod rewrites parameters in place through convertArrayAndGetClass, so the
            // array passed to invoke below holds the converted values.
            Method method = findMethod(context.getClass(), method_name, parameters);

            Object ret_method;
            if (parameters.length > 0) {
                ret_method = method.invoke(context, parameters);
            } else {
                ret_method = method.invoke(context);
            }
            ret.put(method_name, ret_method);
        }

        return ret;
    }
    
    /**
     * Resolves and invokes every method named in one command object. An unmatched name is only
     * logged, and a void method yields null, which org.json's put treats as removing the key, so
     * in both cases that name is absent from the result.
     */
    private static JSONObject prepareMethod(JSONObject innerCommand, Object context) throws Exception {
        JSONObject ret = new JSONObject();

        for (String method_name : innerCommand.keySet()) {
            // getMethods returns the public methods, inherited ones included, in no particular
            // order, so when several overloads fit, which one is chosen is not fixed.
            Method[] met_temp = context.getClass().getMethods();
            Method  ret_met = null;
            Class[] parr_temp = null;
            
            /* Analizzo tutti i metodi della classe "context" confrontandoli con quelli richiesto */
            for(int i = 0; ret_met == null && i < met_temp.length; ++i) {
                /* N.B. cerco solo il primo che soddisfa tutti i requisiti e non faccio eterminare la funzione quello
                *  potenzialmente più idoneo */
               
                if(met_temp[i].getName().equals(method_name)
                        && met_temp[i].getParameterCount() == innerCommand.getJSONArray(method_name).length()) {
                    JSONArray ja_temp = innerCommand.getJSONArray(method_name);
                    parr_temp = met_temp[i].getParameterTypes();
                    
                    // Controllo se il tipo dei parametri corrisponde
                    boolean test = true;
                    for(int j = 0; test && j < parr_temp.length; ++j) {
                        // Compares by simple name. A JSON value whose class name equals the
                        // parameter's passes, as do Integer for int, Integer or Long for long,
                        // Boolean for boolean, Double for double, and any JSONArray for any array
                        // type. For example, ["abc", 5] fits (String, int) and (String, long) but
                        // not (String, double), and a Long value does not fit an int.
                        test = ((parr_temp[j].getSimpleName().equals(ja_temp.get(j).getClass().getSimpleName())) ||
                            (parr_temp[j].getSimpleName().equals("int") && ja_temp.get(j).getClass().getSimpleName().equals("Integer")) ||
                            (parr_temp[j].getSimpleName().equals("long") && ja_temp.get(j).getClass().getSimpleName().matches("Integer|Long")) ||
                            (parr_temp[j].getSimpleName().equals("boolean") && ja_temp.get(j).getClass().getSimpleName().equals("Boolean")) ||
                            (parr_temp[j].getSimpleName().equals("double") && ja_temp.get(j).getClass().getSimpleName().equals("Double")) ||
                            (parr_temp[j].getSimpleName().endsWith("[]") && (ja_temp.get(j) instanceof JSONArray)));
                        
                        // MediaTray and Sides parameters also accept a numeric code, Integer or
                        // Double, that is mapped to a constant during conversion.
                        test = test || (
                            (parr_temp[j].getSimpleName().equals("MediaTray") || parr_temp[j].getSimpleName().equals("Sides")) &&
                                (ja_temp.get(j).getClass().getSimpleName().equals("Integer") || ja_temp.get(j).getClass().getSimpleName().equals("Double"))
                        );
                    }
                    
                    if(test) {
                        // Setting ret_met stops the outer loop, so parr_temp keeps the parameter
                        // types of this chosen method for the conversion step.
                        ret_met = met_temp[i];
                    }
                }
            }
            
            /* Se ho trovato prepararo ed eseguo il metodo */
            if(ret_met != null) {
                // parameters stays null for a method with no arguments, so invoke is then called
                // without an argument array.
                Object[] parameters = null;
                if (parr_temp.length > 0) {
                    JSONArray ja_temp = innerCommand.getJSONArray(method_name);
                    parameters = new Object[parr_temp.length];
                    for(int j=0; j<parr_temp.length; j++) {
                        // Conversion dispatches on the same simple names the search compared, so
                        // each branch handles a value the search already accepted.
                        String tipo = parr_temp[j].getSimpleName();

                        if(tipo.equals("String")) {
                            parameters[j] = ja_temp.getString(j);
                        } else if(tipo.equals("int")) {
                            parameters[j] = ja_temp.getInt(j);
                        } else if(tipo.equals("long")) {
                            parameters[j] = ja_temp.getLong(j);
                        } else if(tipo.equals("double")) {
                            parameters[j] = ja_temp.getDouble(j);
                        } else if(tipo.equals("boolean")) {
                            parameters[j] = ja_temp.getBoolean(j);
                        } else if(tipo.equals("String[]")) {
                            // Array elements go through the JSONArray getters one by one; an
                            // element that cannot be read as the target type throws JSONException.
                            JSONArray temp = ja_temp.getJSONArray(j);
                            String[] arra_temp = new String[temp.length()];
                            for(int k=0; k<temp.length(); k++) {
                                arra_temp[k] = temp.getString(k);
                            }
                            parameters[j] = arra_temp;
                        } else if(tipo.equals("int[]")) {
                            JSONArray temp = ja_temp.getJSONArray(j);
                            int[] arra_temp = new int[temp.length()];
                            for(int k=0; k<temp.length(); k++) {
                                arra_temp[k] = temp.getInt(k);
                            }
                            parameters[j] = arra_temp;
                        } else if(tipo.equals("double[]")) {
                            JSONArray temp = ja_temp.getJSONArray(j);
                            double[] arra_temp = new double[temp.length()];
                            for(int k=0; k<temp.length(); k++) {
                                arra_temp[k] = temp.getDouble(k);
                            }
                            parameters[j] = arra_temp;
                        } else if(tipo.equals("boolean[]")) {
                            JSONArray temp = ja_temp.getJSONArray(j);
                            boolean[] arra_temp = new boolean[temp.length()];
                            for(int k=0; k<temp.length(); k++) {
                                arra_temp[k] = temp.getBoolean(k);
                            }
                            parameters[j] = arra_temp;
                        } else if(tipo.equals("Object[]")) {
                            // Object[] receives the JSONArray's backing elements unconverted, as
                            // the JSON values it holds.
                            parameters[j] = getPrivateArray(ja_temp.getJSONArray(j));
                        } else if(tipo.equals("MediaTray")) {
                            MediaTray mt_temp;
                            
                            // getInt truncates a Double code, so 2.7 becomes 2 and selects BOTTOM.
                            // Code 6 and any number outside 0 to 7 give MAIN.
                            switch(ja_temp.getInt(j)) {
                                case 0:
                                    mt_temp = MediaTray.TOP;
                                    break;
                                case 1:
                                    mt_temp = MediaTray.MIDDLE;
                                    break;
                                case 2:
                                    mt_temp = MediaTray.BOTTOM;
                                    break;
                                case 3:
                                    mt_temp = MediaTray.ENVELOPE;
                                    break;
                                case 4:
                                    mt_temp = MediaTray.MANUAL;
                                    break;
                                case 5:
                                    mt_temp = MediaTray.LARGE_CAPACITY;
                                    break;
                                case 7:
                                    mt_temp = MediaTray.SIDE;
                                    break;
                                case 6:
                                default:    
                                    mt_temp = MediaTray.MAIN;
                                    break;
                            }
                            
                            parameters[j] = mt_temp;
                        } else if(tipo.equals("Sides")) {
                            Sides sd_temp;
                            
                            // 1 gives DUPLEX and 2 gives TUMBLE; 0 and any other number give
                            // ONE_SIDED.
                            switch(ja_temp.getInt(j)) {
                                case 1:
                                    sd_temp = Sides.DUPLEX;
                                    break;
                                case 2:
                                    sd_temp = Sides.TUMBLE;
                                    break;
                                case 0:
                                default:    
                                    sd_temp = Sides.ONE_SIDED;
                                    break;
                            }
                            
                            parameters[j] = sd_temp;
                        } else {
                            // Other parameter types, such as a boxed Integer or a JSONObject
                            // parameter, get the raw JSON value, which the search let through only
                            // when the simple names matched.
                            parameters[j] = ja_temp.get(j);
                        }
                    } // fine dei parametri
                }

                // Imposto il return
                ret.put(
                    method_name,
                    (parameters != null ? ret_met.invoke(context, parameters) : ret_met.invoke(context))
                );
            } else {
                Logger.writeError(String.format("Metodo '%s' non trovato nella classe '%s'",
                    method_name,
                    context.getClass().getCanonicalName()
                ));
            }
        }

        return ret;
    }

    /**
     * Copies the elements of the JSONArray's private backing list, read by reflection from the
     * field myArrayList, into a new Object array. If JSONArray has no field by that name,
     * NoSuchFieldException is thrown.
     */
    private static Object[] getPrivateArray(JSONArray array) throws IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
		// accesso diretto alla lista interna del JSONArray
        Field f_array = JSONArray.class.getDeclaredField("myArrayList");
        f_array.setAccessible(true);
        return ((ArrayList) f_array.get(array)).toArray();
    }

	/**
	 * Returns the first public method with that name and argument count, or null when there is
	 * none.
	 */
	private static Method findMethod(Class<?> clz, String methodName, int nArgs) {
		for (Method method : clz.getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterTypes().length == nArgs) {
				return method;
			}
		}
		return null;
	}

    /**
     * getMethod needs the exact parameter classes with no widening or boxing, so an int argument
     * cannot match a long parameter. A missing method is logged and null is returned.
     */
    private static Method findMethod(Class clazz, String name, Object[] parameters) throws Exception {
        Class[] paramClass = convertArrayAndGetClass(parameters);

        Method m = null;
        try {
            m = clazz.getMethod(name, paramClass);
        } catch (NoSuchMethodException ex) { 
            Logger.writeError("CallMethods.findMethod - " + ex.getMessage());
        }

        return m;
    }
    
    /**
     * Fills the class array and rewrites array in place. Wrappers map to primitive classes, a
     * JSONArray is replaced by its elements, and object arrays become primitive arrays. For
     * example, [5, [1,2]] gives classes int and int[], with arguments 5 and an int array holding 1
     * and 2.
     */
    private static Class[] convertArrayAndGetClass(Object[] array) throws Exception {
        Class[] c_parameters;
        
        c_parameters = new Class[array.length];
        for(int i=0; i<c_parameters.length; i++) {
            c_parameters[i] = array[i].getClass();

            // Tipi primitivi
            c_parameters[i] = getPrimitiveClass(c_parameters[i]);

            // Array
            if(c_parameters[i] == JSONArray.class) {
                array[i] = getPrivateArray((JSONArray) array[i]);
                c_parameters[i] = array[i].getClass();
            }
            if(c_parameters[i].isArray()) {
                array[i] = getPrimitiveArray(array[i]);
                c_parameters[i] = array[i].getClass();
            }
        }
        
        return c_parameters;
    }
    
    /**
     * Maps each of the eight wrapper classes to its primitive class; any other class comes back
     * unchanged.
     */
    private static Class getPrimitiveClass(Class clas) {
        if(clas == Boolean.class)   return boolean.class    ;
        if(clas == Byte.class)      return byte.class       ;
        if(clas == Character.class) return char.class       ;
        if(clas == Double.class)    return double.class     ;
        if(clas == Float.class)     return float.class      ;
        if(clas == Integer.class)   return int.class        ;
        if(clas == Long.class)      return long.class       ;
        if(clas == Short.class)     return short.class      ;

        return clas;
    }
    
    /**
     * An object array is converted according to the class of its first element. String arrays come
     * back as they are. Other arrays are copied into an array of that element class and passed to
     * the ArrayUtils.toPrimitive overload found for that array type. An empty array throws at
     * out[0], and mixed element types throw from arraycopy.
     */
    private static Object getPrimitiveArray(Object parametro) throws IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
        if(!parametro.getClass().isArray() || parametro instanceof Object[]) {
            Object[] out = (Object[]) parametro;
            Class clazz = out[0].getClass();

            if(clazz == String.class) {
                return out;
            } else {
                Object[] result = (Object[]) Array.newInstance(clazz, out.length);
                System.arraycopy(out, 0, result, 0, out.length);
                //l'overload di "toPrimitive" scelto dal tipo dell'array dei wrapper; metodo statico: nessuna istanza necessaria
                return ArrayUtils.class.getMethod("toPrimitive", result.getClass()).invoke(null, new Object[]{ result });
            }
        } else {
            // Primitive arrays are already in final form.
            return parametro;
        }
    }
}
