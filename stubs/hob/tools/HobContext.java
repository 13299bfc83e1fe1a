// Stand-in for HOB's common library class hob.tools.HobContext (the real library can't be had):
// only the member that hob.ppp calls.
package hob.tools;

import java.util.Hashtable;

public class HobContext {

    private static final Hashtable dsg_features= new Hashtable();

    public static void setFeature(String strp_name, Object dsp_value) {

        dsg_features.put(strp_name, dsp_value);

    }

}
