/*
 * Converts plain Java values into j-Interop JIVariant values, and JIVariant values back into Java
 * objects, unwrapping arrays recursively into lists. The two static methods share no state and may
 * be called in any order.
 */
package iot.tmis.top.opcda.utils;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.jinterop.dcom.core.JIVariant;

/**
 * 类型转换器
 *
 */
public class TypeConvert {

    /**
     * Chooses the JIVariant constructor from the runtime class of val. Any other class, such as
     * Long or Byte, reaches the exception. A null val fails every instanceof test and then throws
     * NullPointerException on val.toString().
     */
    public static JIVariant convert(Object val) throws Exception {
        if (val instanceof Integer) {
            return new JIVariant(((Integer) val).intValue());
        } else if (val instanceof Float) {
            return new JIVariant(((Float) val).floatValue());
        } else if (val instanceof Boolean) {
            return new JIVariant(((Boolean) val).booleanValue());
        } else if (val instanceof Double) {
            return new JIVariant(((Double) val).doubleValue());
        } else if (val instanceof Short) {
            return new JIVariant(((Short) val).shortValue());
        } else if (val instanceof Character) {
            return new JIVariant(((Character) val).charValue());
        } else if (val instanceof BigDecimal) {
            // The value is narrowed to double, so digits beyond double precision are lost.
            BigDecimal b = (BigDecimal) val;
            return new JIVariant(b.doubleValue());
        } else if (val instanceof String) {
            return new JIVariant((String) val);
        } else {
            throw new Exception("未知写入值类型,转JIVariant类型失败:值:" + val.toString() + "类型:" + val.getClass());
        }
    }

    public static Object convertToNativeType(final JIVariant type) throws Exception {
        // Null and EMPTY variants are rejected before any unwrapping.
        if (type.isNull()) {
            throw new Exception("值为null");
        }
        if (type.equals(JIVariant.EMPTY())) {
            throw new Exception("值为EMPTY");
        }
        // Each array element is converted by a recursive call and collected into an ArrayList. One
        // null or EMPTY element makes the whole call throw.
        if (type.isArray()) {
            ArrayList<Object> objs = new ArrayList<>();
            // The elements are cast to JIVariant, so the array must hold variants.
            Object[] array = (Object[]) type.getObjectAsArray().getArrayInstance();
            for (Object element : array) {
                objs.add(convertToNativeType((JIVariant) element));
            }
            return objs;
        }
        switch (type.getType()) {
            case JIVariant.VT_NULL:
                return null;
            case JIVariant.VT_I2:
                return type.getObjectAsShort();
            case JIVariant.VT_I4:
                return type.getObjectAsInt();
            case JIVariant.VT_DATE:
                return type.getObjectAsDate();
            case JIVariant.VT_BSTR:
                return type.getObjectAsString2();
            case JIVariant.VT_BOOL:
                return type.getObjectAsBoolean();
            // Decimal values come back as Float, not BigDecimal.
            case JIVariant.VT_DECIMAL:
                return type.getObjectAsFloat();
            case JIVariant.VT_I1:
                return type.getObjectAsChar();
            case JIVariant.VT_UI1:
                // Unsigned variants return the Number held by the unsigned wrapper.
                return type.getObjectAsUnsigned().getValue();
            case JIVariant.VT_UI2:
                return type.getObjectAsUnsigned().getValue();
            case JIVariant.VT_UI4:
                return type.getObjectAsUnsigned().getValue();
        }
        // Types not listed in the switch return the raw getObject() result.
        return type.getObject();
    }
}
