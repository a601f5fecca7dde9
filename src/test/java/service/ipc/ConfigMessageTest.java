/*
 * Checks that a ConfigMessage survives encoding and decoding. write sizes a buffer and encodes the
 * message into it. Each test then decodes the bytes with mergeFrom: once for a round trip, and
 * twice to show that merging appends repeated fields while unset optional fields stay null.
 */
package service.ipc;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.internal.measurement.a_2;

import org.junit.Test;

/** A ConfigMessage written in the protobuf wire format and read back. */
public class ConfigMessageTest {

    /**
     * updateCachedSize runs before writeTo, and its result sizes the array exactly, so the buffer
     * holds the encoded message with no spare bytes.
     */
    private static byte[] write(ConfigMessage message) throws MessageException {
        byte[] bytes = new byte[message.updateCachedSize()];
        message.writeTo(MessageWriter.newInstance(bytes));
        return bytes;
    }

    /**
     * Null arguments leave priority or a flag unset. Each rule and the single filter are empty
     * messages.
     */
    private static ConfigMessage config(Integer priority, int ruleCount, Boolean enabled, Boolean tracking) {
        ConfigMessage message = new ConfigMessage();
        message.priority = priority;
        message.rules = new RuleMessage[ruleCount];
        for (int index = 0; index < ruleCount; ++index) {
            message.rules[index] = new RuleMessage();
        }
        message.filters = new FilterMessage[] {new FilterMessage()};
        message.enabledFlag = enabled;
        message.trackingFlag = tracking;
        return message;
    }

    @Test
    public void writtenMessageReadsBackEqual() throws Exception {
        ConfigMessage message = config(300, 2, true, false);

        ConfigMessage read = (ConfigMessage) new ConfigMessage().mergeFrom(a_2.newInstance(write(message)));

        assertEquals(message, read);
        assertEquals(Integer.valueOf(300), read.priority);
        assertEquals(2, read.rules.length);
        assertEquals(1, read.filters.length);
        assertEquals(Boolean.TRUE, read.enabledFlag);
        assertEquals(Boolean.FALSE, read.trackingFlag);
    }

    @Test
    public void unsetFieldsStayUnsetAndMergingAppendsRepeatedFields() throws Exception {
        byte[] bytes = write(config(null, 3, null, true));

        ConfigMessage read = new ConfigMessage();
        read.mergeFrom(a_2.newInstance(bytes));
        // The second merge of the same bytes gives 3 + 3 = 6 rules and 1 + 1 = 2 filters. The null
        // fields get a value from neither merge.
        read.mergeFrom(a_2.newInstance(bytes));

        assertEquals(null, read.priority);
        assertEquals(null, read.enabledFlag);
        assertEquals(6, read.rules.length);
        assertEquals(2, read.filters.length);
    }
}
