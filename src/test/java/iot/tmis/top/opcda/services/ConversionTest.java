/*
 * Covers read values, written values, the polling interval in milliseconds and a connection built
 * from a given clsid.
 */
package iot.tmis.top.opcda.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iot.tmis.top.opcda.models.ConnectionSetting;
import iot.tmis.top.opcda.models.Op;

import java.math.BigDecimal;
import java.util.Arrays;

import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.junit.jupiter.api.Test;
import org.openscada.opc.lib.common.ConnectionInformation;

/**
 * The older driver's conversions between read or written values and OPC variants.
 */
class ConversionTest {

    @Test
    void readValuesAreNativeAndNullOrEmptyRefused() throws Exception {
        // Unlike OpcUtils in the newer driver, a NULL or EMPTY read value is an error with its own
        // message.
        assertEquals("值为null", assertThrows(Exception.class, () -> TypeConvert.convertToNativeType(JIVariant.NULL())).getMessage());
        assertEquals("值为EMPTY", assertThrows(Exception.class, () -> TypeConvert.convertToNativeType(JIVariant.EMPTY())).getMessage());
        assertEquals(1.5f, TypeConvert.convertToNativeType(new JIVariant(1.5f)));
        assertEquals("abc", TypeConvert.convertToNativeType(new JIVariant(new JIString("abc"))));
        // An array of variants becomes a List of their values.
        assertEquals(Arrays.asList(true, false), TypeConvert.convertToNativeType(
                new JIVariant(new JIArray(new JIVariant[]{new JIVariant(true), new JIVariant(false)}, true))));
    }

    @Test
    void writtenValuesOfEachTypeBecomeVariants() throws Exception {
        Op op = new Op();
        // The value at index i must give the variant type at types[i]: int gives VT_I4, double and
        // BigDecimal give VT_R8, char gives VT_I1, String gives VT_BSTR, and so on.
        Object[] values = {3, 2.5, true, 1.5f, (short) 2, 'c', new BigDecimal("4.5"), "on"};
        int[] types = {JIVariant.VT_I4, JIVariant.VT_R8, JIVariant.VT_BOOL, JIVariant.VT_R4, JIVariant.VT_I2,
                JIVariant.VT_I1, JIVariant.VT_R8, JIVariant.VT_BSTR};
        for (int i = 0; i < values.length; i++) {
            op.setValue(values[i]);
            assertEquals(types[i], op.toJIVariant().getType(), "value " + values[i]);
        }
        op.setValue(4L);
        // A Long has no mapping and is refused.
        assertThrows(Exception.class, op::toJIVariant);
    }

    @Test
    void intervalsInMilliseconds() {
        // Seconds become milliseconds: null gives 5000 and 0.5 gives 500, while 0.0001, which is
        // only 0.1 ms, also gives 5000.
        assertEquals(5000, DaClientService.s2ms(null));
        assertEquals(500, DaClientService.s2ms(0.5f));
        assertEquals(5000, DaClientService.s2ms(0.0001f));
    }

    @Test
    void aGivenClsidConnectsDirectly() throws Exception {
        ConnectionSetting setting = new ConnectionSetting();
        setting.setHost("127.0.0.1");
        setting.setClsid("F8582CF2-88FB-11D0-B850-00C0F0104305");
        setting.setUser("opc");
        // With a clsid set, buildCI puts it and the user into the connection information
        // unchanged.
        ConnectionInformation ci = CIRepository.buildCI(setting);
        assertEquals("F8582CF2-88FB-11D0-B850-00C0F0104305", ci.getClsid());
        assertEquals("opc", ci.getUser());
    }
}
