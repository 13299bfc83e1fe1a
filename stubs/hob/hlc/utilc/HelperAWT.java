// Stand-in for HOB's common library class hob.hlc.utilc.HelperAWT (the real library can't be had):
// only the member that hob.ppp calls.
package hob.hlc.utilc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

public class HelperAWT {

    /** Reads the bytes as a properties text and returns the value of the key, else the default. */
    public static String getPropertyValue(Object dsp_caller, byte[] byrp_props, String strp_key, String strp_default) throws IOException {

        Properties dsl_props= new Properties();
        dsl_props.load(new ByteArrayInputStream(byrp_props));
        return dsl_props.getProperty(strp_key, strp_default);

    }

}
