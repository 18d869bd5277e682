package iot.tmis.top.opcda.utils;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.jinterop.dcom.core.JIVariant;

/**
 * 类型转换器
 *
 */
public class TypeConvert {

    public TypeConvert() {
    }

    public static JIVariant convert(Object val) throws Exception {
        if (val instanceof Integer) {
            JIVariant value = new JIVariant(((Integer) val).intValue());
            return value;
        } else if (val instanceof Float) {
            JIVariant value = new JIVariant(((Float) val).floatValue());
            return value;
        } else if (val instanceof Boolean) {
            JIVariant value = new JIVariant(((Boolean) val).booleanValue());
            return value;
        } else if (val instanceof Double) {
            JIVariant value = new JIVariant(((Double) val).doubleValue());
            return value;
        } else if (val instanceof Short) {
            JIVariant value = new JIVariant(((Short) val).shortValue());
            return value;
        } else if (val instanceof Character) {
            JIVariant value = new JIVariant(((Character) val).charValue());
            return value;
        } else if (val instanceof BigDecimal) {
            BigDecimal b = ((BigDecimal) val);
            JIVariant value = new JIVariant(Double.valueOf(b.doubleValue()).doubleValue());
            return value;
        } else if (val instanceof String) {
            JIVariant value = new JIVariant((String) val);
            return value;
        } else {
                throw new Exception("未知写入值类型,转JIVariant类型失败:值:" + val.toString() + "类型:" + val.getClass());
            }

    }

    public static Object convertToNativeType(final JIVariant type) throws Exception {
        if (type.isNull()) {
            throw new Exception("值为null");
        }
        if (type.equals(JIVariant.EMPTY())) {
            throw new Exception("值为EMPTY");
        }
        if (type.isArray()) {
            ArrayList<Object> objs = new ArrayList<>();
            Object[] array = ((Object[]) type.getObjectAsArray().getArrayInstance());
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
            case JIVariant.VT_DECIMAL:
                return type.getObjectAsFloat();
            case JIVariant.VT_I1:
                return type.getObjectAsChar();
            case JIVariant.VT_UI1:
                return type.getObjectAsUnsigned().getValue();
            case JIVariant.VT_UI2:
                return type.getObjectAsUnsigned().getValue();
            case JIVariant.VT_UI4:
                return type.getObjectAsUnsigned().getValue();
        }
        return type.getObject();
    }
}
