// Stand-in for HOB's common library class hob.tools.CHM (the real library can't be had):
// only the members that hob.ppp calls. loadNative is a plain stand-in: it installs nothing.
package hob.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Base64;
import java.util.Vector;

public class CHM {

    /** 0 Windows, 1 Linux, 3 Mac OS X, 4 Solaris (sparc), 5 Solaris (other), 8 FreeBSD, -1 unknown */
    public static int osType= -1;

    /** 0 x86, 1 x86-64, 2 Itanium, 3 Arm, 4 PowerPC */
    public static int cpuType= 0;

    /** HOB's home folder */
    public static String m_OurHome;

    /** Internet Explorer's protected mode does not exist here. */
    public static boolean bVistaProtected= false;

    public static void setSysParam(Object dsp_caller, Object dsp_applet) {

        String str_os= System.getProperty("os.name");
        String str_arch= System.getProperty("os.arch");

        if (str_os.startsWith("Windows")) osType= 0;
        else if (str_os.startsWith("Linux")) osType= 1;
        else if (str_os.startsWith("Mac OS X")) osType= 3;
        else if (str_os.startsWith("SunOS") || str_os.startsWith("Solaris")) osType= str_arch.startsWith("sparc") ? 4 : 5;
        else if (str_os.startsWith("FreeBSD")) osType= 8;

        if (str_arch.equals("amd64") || str_arch.equals("x86_64")) cpuType= 1;
        else if (str_arch.startsWith("ia64")) cpuType= 2;
        else if (str_arch.startsWith("arm") || str_arch.equals("aarch64")) cpuType= 3;
        else if (str_arch.startsWith("ppc")) cpuType= 4;
        else cpuType= 0;

        m_OurHome= System.getProperty("user.home")+ File.separator+ "hob_common";

    }

    /** The bytes of the class's resource, null when there is none. */
    public static byte[] getResourceAsByte(Class dsp_class, String strp_path) throws IOException {

        InputStream dsl_in= dsp_class.getResourceAsStream(strp_path);
        if (dsl_in== null) return null;
        try {

            return dsl_in.readAllBytes();

        } finally {

            dsl_in.close();

        }

    }

    /** Plain stand-in for HOB's native loader: installs nothing, -1 when HOB's home folder does not exist. */
    public static int loadNative(Class dsp_class, String strp_name, int inp_mode) {

        return new File(m_OurHome).isDirectory() ? 0 : -1;

    }

    /** Appends host name (String) and port (Integer) of each HTTP proxy for https://host:port; returns their count. */
    public static int getHTTPproxies(String strp_host, int inp_port, Vector dsp_out) {

        int in_count= 0;
        for (Proxy dsl_proxy : ProxySelector.getDefault().select(URI.create("https://" +strp_host+ ":" +inp_port))) {

            if ((dsl_proxy.type()!= Proxy.Type.HTTP) || !(dsl_proxy.address() instanceof InetSocketAddress)) continue;
            InetSocketAddress dsl_addr= (InetSocketAddress) dsl_proxy.address();
            dsp_out.add(dsl_addr.getHostString());
            dsp_out.add(Integer.valueOf(dsl_addr.getPort()));
            in_count++;

        }
        return in_count;

    }

    /** Base64 decoding: sets byrrp_out[0] and inrp_length[0], returns the number of bytes decoded, -1 for input that is not Base64. */
    public static int ConBTHe(byte[] byrp_in, int inp_length, byte[][] byrrp_out, int[] inrp_length) {

        try {

            byrrp_out[0]= Base64.getDecoder().decode(java.util.Arrays.copyOf(byrp_in, inp_length));

        } catch (IllegalArgumentException dsl_e) {

            return -1;

        }
        inrp_length[0]= byrrp_out[0].length;
        return inrp_length[0];

    }

    /** Writes the data from offset (length -1: to its end) to the file, appending when bop_append is true. */
    public static void saveLFile(byte[] byrp_data, String strp_path, int inp_offset, int inp_length, boolean bop_append) throws IOException {

        FileOutputStream dsl_out= new FileOutputStream(strp_path, bop_append);
        try {

            dsl_out.write(byrp_data, inp_offset, (inp_length== -1) ? byrp_data.length- inp_offset : inp_length);

        } finally {

            dsl_out.close();

        }

    }

}
