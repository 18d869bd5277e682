/*
 * Static helpers for the OPC DA driver. They build the key that groups devices onto a shared
 * connection, put an item-id prefix on tags and ops, resolve the server CLSID, and fill a
 * connection-information object. They also convert between JIVariant values and plain Java values
 * in both directions. None of them keeps state.
 */
package iot.tmis.top.driver.opcda.services;

import iot.tmis.top.driver.opcda.models.Config;
import iot.tmis.top.driver.opcda.models.Op;
import iot.tmis.top.driver.opcda.models.Settings;
import iot.tmis.top.driver.opcda.models.Tag;

import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIUnsigned;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JICurrency;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.list.ServerList;
import org.springframework.util.StringUtils;

public class OpcUtils {

    /**
     * The four settings are joined with slashes, so host h, domain d, progid p and clsid c give
     * "h/d/p/c". A null field appears as "null" in the key.
     */
    public static String getDeviceConfigUniqueKey(Config config) {
        Settings settings = config.getSettings();
        return String.format("%s/%s/%s/%s", settings.getHost(), settings.getDomain(), settings.getProgid(),
                             settings.getClsid());
    }

    /**
     * Returns the given list unchanged when the prefix is blank. Otherwise it builds new tags that
     * copy only itemid and rw, with the trimmed prefix put in front, and leaves the input tags
     * untouched.
     */
    public static List<Tag> addTagPrefix(List<Tag> tags, String prefix) {
        if (!StringUtils.hasText(prefix)) {
            return tags;
        }
        final String trimPrefix = prefix.trim();
        return tags.stream().map(tag -> {
            Tag newTag = new Tag();
            newTag.setItemid(trimPrefix + tag.getItemid());
            newTag.setRw(tag.getRw());
            return newTag;
        }).collect(Collectors.toList());
    }

    /**
     * Same as addTagPrefix but for ops: it copies itemid, param and value into new ops, so the
     * caller's ops keep their original item ids.
     */
    public static List<Op> addOpPrefix(List<Op> ops, String prefix) {
        if (!StringUtils.hasText(prefix)) {
            return ops;
        }
        final String trimPrefix = prefix.trim();
        return ops.stream().map(op -> {
            Op newOp = new Op();
            newOp.setItemid(trimPrefix + op.getItemid());
            newOp.setParam(op.getParam());
            newOp.setValue(op.getValue());
            return newOp;
        }).collect(Collectors.toList());
    }

    public static String getClsId(Settings settings) {
        return getClsId(settings, false);
    }

    /**
     * A configured clsid is returned as is unless force is true. Otherwise the clsid is looked up
     * from the progid on the remote host with the device credentials. A blank progid throws
     * IllegalArgumentException, and lookup failures are wrapped in IllegalStateException.
     */
    public static String getClsId(Settings settings, boolean force) {
        if (StringUtils.hasText(settings.getClsid()) && !force) {
            return settings.getClsid();
        }
        String progId = settings.getProgid();
        if (!StringUtils.hasText(progId)) {
            throw new IllegalArgumentException("progId 不能为空");
        }
        try {
            ServerList serverList = new ServerList(settings.getHost(), settings.getUser(), settings.getPassword(),
                                                   settings.getDomain());
            return serverList.getClsIdFromProgId(progId);
        } catch (UnknownHostException | JIException e) {
            throw new IllegalStateException("根据 progId[" + progId + "]获取 ClsId 失败", e);
        }
    }

    /**
     * 创建连接信息
     *
     * @param settings 设备属性
     *
     * @return OPC Server 连接信息
     */
    public static ConnectionInformation createConnectionInfo(Settings settings) {
        // The non-forced lookup is used, so a configured clsid avoids the remote query.
        String clsId = getClsId(settings);
        ConnectionInformation ci = new ConnectionInformation();
        ci.setDomain(settings.getDomain());
        ci.setClsid(clsId);
        ci.setHost(settings.getHost());
        ci.setProgId(settings.getProgid());
        ci.setUser(settings.getUser());
        ci.setPassword(settings.getPassword());
        return ci;
    }

    /**
     * 把JIVariant转化其本源数据类型，如字符串，数字，布尔值，数组数怎么的
     *
     * @param variant JIVariant
     *
     * @return Object
     */
    public static Object convertToNativeType(JIVariant variant) throws IllegalArgumentException {
        // Null and EMPTY variants both map to Java null.
        if (variant.isNull() || variant.equals(JIVariant.EMPTY())) {
            return null;
        }
        try {
            if (variant.isArray()) {
                // Array elements are converted one by one: nested variants recursively, JIString
                // unwrapped to String, anything else as is. An empty array gives an empty list.
                final Object[] array = (Object[]) variant.getObjectAsArray().getArrayInstance();
                if (array.length == 0) {
                    return Collections.emptyList();
                }
                final ArrayList<Object> objs = new ArrayList<>(array.length);
                for (Object element : array) {
                    if (element instanceof JIVariant) {
                        objs.add(convertToNativeType((JIVariant) element));
                    } else {
                        if (element instanceof JIString) {
                            objs.add(((JIString) element).getString());
                        } else {
                            objs.add(element);
                        }
                    }
                }
                return objs;
            } else {
                // Unsigned wrappers are checked before the type switch and return their own value
                // whatever the variant type is.
                if (variant.getObject() instanceof IJIUnsigned) {
                    return ((IJIUnsigned) variant.getObject()).getValue();
                }
                switch (variant.getType()) {
                    case JIVariant.VT_I2:
                    // Unsigned types are widened to the next larger signed Java type so their full
                    // range fits: UI1 becomes short, UI2 becomes int, and UI4 becomes long.
                    case JIVariant.VT_UI1:
                        return variant.getObjectAsShort();
                    case JIVariant.VT_I4:
                    case JIVariant.VT_UI2:
                    case JIVariant.VT_INT:
                        return variant.getObjectAsInt();
                    case JIVariant.VT_R4:
                        return variant.getObjectAsFloat();
                    case JIVariant.VT_R8:
                    case JIVariant.VT_DECIMAL:
                        return variant.getObjectAsDouble();
                    case JIVariant.VT_CY:
                        final JICurrency currency = (JICurrency) variant.getObject();
                        // Currency is rebuilt as a fixed four-decimal string. For example, 12
                        // units and 3400 fractional units give 12*10000+3400 = 123400, which at
                        // scale 4 is "12.3400".
                        return BigDecimal.valueOf(currency.getUnits() * 10000L + currency.getFractionalUnits(), 4).toPlainString();
                    case JIVariant.VT_DATE:
                        return variant.getObjectAsDate();
                    case JIVariant.VT_BSTR:
                        return variant.getObjectAsString2();
                    case JIVariant.VT_BOOL:
                        return variant.getObjectAsBoolean();
                    case JIVariant.VT_I1:
                        return variant.getObjectAsChar();
                    case JIVariant.VT_UI4:
                    case JIVariant.VT_I8:
                    case JIVariant.VT_UINT:
                        return variant.getObjectAsLong();
                    case JIVariant.VT_EMPTY:
                    case JIVariant.VT_NULL:
                        return null;
                    default:
                        return variant.getObject();
                }
            }
        } catch (Exception e) {
            // Any conversion failure is rethrown as IllegalArgumentException carrying the
            // variant's text.
            throw new IllegalArgumentException("转换数据异常: " + variant, e);
        }
    }

    /**
     * Null becomes a NULL variant. A Collection or object array becomes a variant array built by
     * calling makeVariant on each element, and any other value goes straight through makeVariant.
     */
    public static JIVariant toJIVariant(Object value) throws Exception {
        if (value == null) {
            return JIVariant.NULL();
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            Object[] values;
            if (value instanceof Collection) {
                values = ((Collection<?>) value).toArray(new Object[0]);
            } else {
                values = (Object[]) value;
            }
            JIVariant[] variants = new JIVariant[values.length];
            for (int i = 0; i < values.length; i++) {
                variants[i] = JIVariant.makeVariant(values[i]);
            }
            return new JIVariant(new JIArray(variants, true));
        } else {
            return JIVariant.makeVariant(value);
        }
    }
}
