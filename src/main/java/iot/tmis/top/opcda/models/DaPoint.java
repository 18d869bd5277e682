/*
 * Describes a writable OPC DA point as an item id plus a value converted to a JIVariant for
 * writing. The default helper lets implementations convert a boxed Java value by checking its
 * runtime type.
 */
package iot.tmis.top.opcda.models;

import java.math.BigDecimal;

import org.jinterop.dcom.core.JIVariant;

public interface DaPoint {
    String getItemId();
    JIVariant toJIVariant() throws Exception;
    /**
     * Types are checked in order. A BigDecimal is written as a double, so digits beyond double
     * precision are lost. Any other type, such as Long or Byte, throws an exception. A null value
     * matches no branch and fails at value.toString() with a NullPointerException.
     */
    default JIVariant toJIVariant(Object value) throws Exception {
            if (value instanceof Integer) {
                return new JIVariant(((Integer) value).intValue());
            } else if (value instanceof Double) {
                return new JIVariant(((Double) value).doubleValue());
            } else if (value instanceof Boolean) {
                return new JIVariant(((Boolean) value).booleanValue());
            } else if (value instanceof Float) {
                return new JIVariant(((Float) value).floatValue());
            } else if (value instanceof Short) {
                return new JIVariant(((Short) value).shortValue());
            }else if (value instanceof Character) {
                return new JIVariant(((Character) value).charValue());
            }else if(value instanceof BigDecimal) {
                BigDecimal b = (BigDecimal) value;
                return new JIVariant(b.doubleValue());
            }else if (value instanceof String) {
                return new JIVariant((String)value);
            }else {
                throw new Exception("未知写入值类型,转JIVariant类型失败:值:"+value.toString() + "类型:" + value.getClass());
            }
    }
}
