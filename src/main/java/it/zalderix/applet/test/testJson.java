/*
 * Drives a PdfPrinter from JSON. Each object in the methods array maps a method name to its
 * argument list, and preparaMetodo finds that method by reflection, turns the JSON values into
 * arguments and invokes it. Nested JSON arrays become Java arrays through ArrayConvert. The page
 * size, dimension and margins printed at the end show what the calls set.
 */
package it.zalderix.applet.test;

import com.gnostice.pdfone.PdfPrinter;

import it.zalderix.applet.base.ArrayConvert;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class testJson {

	public static void main(String[] args) {

            String json="{\n"+
                        "    \"method\": [\n"+ 
                        "        {\n"+
                        "            \"setPageMargins\": [\n"+
                        "                [8.0,8.0,8.0,8.0],\n"+
                        "                4,\n"+
                        "                4,\n"+
                        "                8,\n"+
                        "                \"gh\"\n"+
                        "            ]\n"+
                        "        }\n"+
                        "    ]\n"+
                    "}";
            
            // org.json's lenient parser accepts the unquoted keys here. Each entry is one call,
            // e.g. setPageSize with the single argument 8, or setPageMargins with an array of four
            // margins and then 4.
            String json1="{methods: [{setPageSize:[8]},{setCustomPageDimension:[80.0,20.0,4]},{setPageMargins:[[3.0,3.0,3.0,3.0],4]}]}";
            PdfPrinter p = new PdfPrinter();
            try {
			
                JSONArray methods = (new JSONObject(json1)).getJSONArray("methods");
			
			for(int i=0;i<methods.length();i++){
		
                            preparaMetodo(methods.getJSONObject(i), p);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

            System.out.println(p.getPageSize());
            System.out.println(p.getPageDimension());
            System.out.println(p.getPageMargins());
	}
        
/**
 * Invokes each key of methodObject as a method on obj, using the JSON array under that key as its
 * arguments. Only as many elements as the method has parameters are read, so extra elements are
 * ignored and too few make tempParam.get throw JSONException.
 */
public static void preparaMetodo(JSONObject methodObject,Object obj) throws JSONException,NoSuchMethodException, InvocationTargetException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException, InstantiationException{
		
		JSONArray tempParam;
		Set<String> keys = methodObject.keySet();
		
		for(String key:keys){
                    tempParam = methodObject.getJSONArray(key);

                        Method mm = findMethod(obj.getClass(), key);

                        java.lang.reflect.Type[] methodArgs = mm.getGenericParameterTypes();
			
                        Object[] args = new Object[methodArgs.length];

                        for(int i =0;i<methodArgs.length;i++){

                            // A nested array, e.g. [3.0,3.0,3.0,3.0] for setPageMargins, becomes a
                            // Java array. Scalars such as 4 are passed as the boxed values
                            // org.json parsed.
                            if(tempParam.get(i).getClass()==JSONArray.class){
                               JSONArray a=tempParam.getJSONArray(i);
                               // read the backing list of the JSONArray through reflection
                               Field f=a.getClass().getDeclaredField("myArrayList");
                               f.setAccessible(true);
                               // The backing list is read because ArrayConvert.cast takes the
                               // ArrayList of parsed elements.
                               ArrayList temp=(ArrayList)f.get(a);
                               Object convert = ArrayConvert.cast(temp);

                                args[i]=convert;
                            }else{
                                args[i]=tempParam.get(i);
                            }
                        }


                    if(args.length>0)
                        mm.invoke(obj, args);
                    else
                        mm.invoke(obj);
               }	
            }
	/**
	 * Returns the first public method with that name, inherited ones included, or null if none
	 * exists. Overloads are not told apart, so which one wins depends on the unspecified order of
	 * getMethods.
	 */
	private static Method findMethod(Class c, String key){
                    Method[] me = c.getMethods();
                    for(Method m :me){
                        if(m.getName().equals(key))
                            return m;
                    }
                    return null;
	}

}
