package it.zalderix.applet.base;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invoca via reflection sul chiamante i metodi descritti in JSON, nella forma
 * {"methods":[{"nomeMetodo":[parametri...]}, ...]}.
 */
public class CallMethods {


    public static JSONArray call(String jstring,Object caller) throws JSONException{
        return call(jstring, "methods",caller);
    }

    public static JSONArray call(String jstring,String jindex,Object caller) throws JSONException{
        return call(new JSONObject(jstring), jindex, caller);
    }

    public static JSONArray call(JSONObject jobj,String jindex,Object caller) throws JSONException{
        JSONArray jsarr_methods = jobj.getJSONArray(jindex);
        JSONArray jsarr_response = new JSONArray();
        for (int i=0; i<jsarr_methods.length();i++) {
            JSONObject jsobj_method = jsarr_methods.getJSONObject(i);
            try {
                jsarr_response.put(prepareMethod(jsobj_method,caller));
            } catch (Exception ex) {
                Logger.writeError("CallMethods - call - "+ex.getMessage());
            }
        }
        return jsarr_response;
    }

    private static  JSONObject prepareMethod(JSONObject jobj_method,Object caller) throws Exception{
        JSONObject jobj_resp = new JSONObject();
        for (String key : (Set<String>) (Set) jobj_method.keySet()) {
            JSONArray jsarr_parametri = jobj_method.getJSONArray(key);
            Object[] parametri = getPrivateArray(jsarr_parametri);
            Method meth = null;
            meth = findMethod(caller.getClass(),key,parametri);
            Object ret;
            if(parametri.length>0)
                ret = meth.invoke(caller,parametri);
            else
                ret = meth.invoke(caller);
            jobj_resp.put(key, ret);
        }
        return jobj_resp;
    }

    private static Object[] getPrivateArray(JSONArray jsarr) throws IllegalArgumentException, NoSuchFieldException, IllegalAccessException{
        Field lf = JSONArray.class.getDeclaredField("myArrayList");
        lf.setAccessible(true);
        ArrayList l = (ArrayList) lf.get(jsarr);
        return l.toArray();
    }

    private static Method findMethod(Class classe,String nome,Object[] parametri) throws Exception{
        Method rs = null;
        Class[] ca = convertArrayAndGetClass(parametri);
        try {
            rs = classe.getMethod(nome,ca);
        } catch (NoSuchMethodException e) {
                Logger.writeError("CallMethods.findMethod - "+e.getMessage());
        }
        return rs;
    }

    private static Class[] convertArrayAndGetClass(Object[] objs) throws Exception{
        Class[] rs = new Class[objs.length];
        for(int i=0;i<rs.length;i++){
            rs[i] = objs[i].getClass();
            rs[i] = getPrimitiveClass(rs[i]);
            if(rs[i] == JSONArray.class){
                objs[i] = getPrivateArray((JSONArray)objs[i]);
                rs[i] = objs[i].getClass();
            }
            if(rs[i].isArray()){
                objs[i] = getPrimitiveArray(objs[i]);
                rs[i] = objs[i].getClass();
            }
        }
        return rs;
    }

    private static Class getPrimitiveClass(Class classe){
        if(classe==Boolean.class) classe = Boolean.TYPE;
        if(classe==Byte.class) classe = Byte.TYPE;
        if(classe==Character.class) classe = Character.TYPE;
        if(classe==Double.class) classe = Double.TYPE;
        if(classe==Float.class) classe = Float.TYPE;
        if(classe==Integer.class) classe = Integer.TYPE;
        if(classe==Long.class) classe = Long.TYPE;
        if(classe==Short.class) classe = Short.TYPE;
        return classe;
    }

    private static Object getPrimitiveArray(Object obj) throws IllegalAccessException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException{
        if(obj.getClass().isArray() && !(obj instanceof Object[]))
            return obj;
        Object[] arr = (Object[]) obj;
        
        Class type = arr[0].getClass();
        if(type==(new String()).getClass()) return arr;
        Object[] arr_obj;
        arr_obj = (Object[]) Array.newInstance(type, arr.length);
        System.arraycopy(arr, 0, arr_obj, 0, arr.length);

        Method convertToPrimitiveArray = ArrayUtils.class.getMethod(
                "toPrimitive",
                //l'overload di "toPrimitive" scelto dal tipo dell'array dei wrapper
                arr_obj.getClass());
        
        return (
                convertToPrimitiveArray.invoke(
                        //metodo statico: nessuna istanza necessaria
                        null,
                        new Object[]{arr_obj}
                )
        );
    }
 
}
