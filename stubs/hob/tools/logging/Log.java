// Stand-in for HOB's common library class hob.tools.logging.Log (the real library can't be had):
// only the members that hob.ppp calls; writes to standard error.
package hob.tools.logging;

public class Log {

    public static Log ds_log= new Log();

    public void m_log(Object dsp_caller, int inp_level, String strp_message, Object dsp_id, Throwable dsp_t) {

        System.err.println("HOB " +dsp_id+ " [" +inp_level+ "] " +strp_message);
        if (dsp_t!= null) dsp_t.printStackTrace();

    }

    public void m_trace(Object dsp_caller, String strp_title, byte[] byrp_data) {

        StringBuilder dsl_sb= new StringBuilder(strp_title);
        for (int i= 0; i < byrp_data.length; i++) dsl_sb.append(i % 16 == 0 ? "\n  " : " ").append(String.format("%02X", byrp_data[i]));
        System.err.println(dsl_sb);

    }

}
