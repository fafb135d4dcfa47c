package it.zalderix.applet.base;

import java.lang.reflect.Array;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Conversione da List a Array
 */
public class ArrayConvert {
    private static Object convert(Object object) {
        try {
            List array = (List) object;

            if (array.size() == 0) {
                return array;
            }

            Class clazz = array.get(0).getClass();
            Object[] _arr = (Object[]) Array.newInstance(clazz, array.size());

            Object[] arr = array.toArray(_arr);

            if (clazz.equals(String.class)) {
                return array.toArray();
            } else {
                return ArrayUtils.class.getMethod("toPrimitive", _arr.getClass()).invoke(
                    ArrayUtils.class.newInstance(),
                    new Object[]{ arr }
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
    public static Object cast(Object object) {
        if (object instanceof List) {
            return convert(object);
        }

        return object;
    }
}
