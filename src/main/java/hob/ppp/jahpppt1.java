/*
 * Runs as a browser applet that gathers tunnel settings from applet parameters, the local HTTP
 * proxy list, a Base64 system-parameter XML and certificate files. It then starts a native tunnel
 * executable and hands it all of that data as one byte message. init records a version string and
 * the bos_rdvpn flag. start calls m_do_work, shows any failure in an error dialog and then closes
 * the browser window unless debugging or forwarding to the setup page. m_do_work wraps each item
 * with makepacket, which prefixes a get_nhasn length and a one-byte tag, and writes the packets in
 * a fixed order. On osType 0 the bytes go through jatexe01; on the other listed systems
 * m_start_and_communicate_exe sends them over a loopback socket.
 */
package hob.ppp;

import hob.hlc.utilc.HelperAWT;
import hob.tools.CHM;
import hob.tools.HobContext;
import hob.tools.NarrowOptionPane;
import hob.tools.logging.Log;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class jahpppt1 extends Applet {

    /** True means that version 2.x of RD VPN is running
     */
    private static boolean bos_rdvpn= false;


    /**
     * Set only inside m_do_work from the DEBUG parameter; start reads it afterwards. If m_do_work
     * fails before DEBUG is read, the flag stays false and the browser window is closed.
     */
    public boolean bo_debug= false;
    /**
     * Marker searched in the Windows L2TP arguments; everything after it is taken as the phonebook
     * file name and replaced by a quoted local path.
     */
    private final String STRPHONEBOOK= "PHONEBOOK:";

   /**
    *
    * Global init
    *
    */
   public void init() {


       // make applet context, etc., available project wide
       // (... this applet is instantiated by the JVM and e.g. does not have any context):
       HobContext.setFeature("applet", this);
       CHM.setSysParam(null, this);

       // Default that is logged when the info resource is missing. When the resource exists, it is
       // replaced by its "version" property, or by "unknown" if that property is absent.
       String strl_version= "1.6.06";

       // Check for RD VPN:
       // This information is taken from the own resource "jahpppt1_info.gif":
       bos_rdvpn= false;
       try {

           byte[] byr_prop= CHM.getResourceAsByte(getClass(), "/hob/ppp/jahpppt1_info.gif");
           if (byr_prop!= null) {

               strl_version= HelperAWT.getPropertyValue(null, byr_prop, "version", "unknown");

               // The presence of the resource alone marks 2.x. If getPropertyValue throws, this
               // line is skipped and the flag stays false.
               bos_rdvpn= true;

           }

       } catch (Exception dsl_e) {

           Log.ds_log.m_log(null, 900, "Problems, when retrieving version number of jahpppt1.", "445345", dsl_e);            

       }

       Log.ds_log.m_log(null, 800, "jahpppt1, v" +strl_version+ (bos_rdvpn ? " (RD VPN 2.x)" : ""), "445000", null);

   } // init


   public void start() {


       boolean bo_keepopen_browser_window= false;
       try {

           // m_do_work returns true only when the user chose to be forwarded to the setup page.
           // Any Throwable leaves the flag false, so the window is closed after the error dialog.
           bo_keepopen_browser_window= m_do_work();

       } catch (Throwable dsl_e) {

           Log.ds_log.m_log(null, 1000, dsl_e.getMessage(), new Integer(445601), dsl_e);
           // Shows the exception text, which m_do_work prefixes with a numeric code; a null
           // message is concatenated as the text "null".
           JOptionPane.showMessageDialog(null, dsl_e.getMessage()+ "\nExecution will be stopped.", "HOB PPP Tunnel", JOptionPane.ERROR_MESSAGE);

      }

      Log.ds_log.m_log(null, 800, "Work is done.", new Integer(445702), null);


      // The window is closed only when neither debugging nor forwarding applies, because
      // forwarding loaded the setup page into this same window.
      if ((!bo_debug) && (!bo_keepopen_browser_window)) {

          try {

            // Close the browser window via JavaScript:
              getAppletContext().showDocument(new URL("javascript:self.close()"));

          } catch (Exception dsl_e) {

            Log.ds_log.m_log(null, 1000, "JavaScript: close windows failed.", new Integer(445002), dsl_e);
            
        }
        
    }


   }


   /**
    *
    * Start the work...
    * Return true, if the browser window must stay open (this means the user has chosen to be forwarded to the set up page)
    *
    */
   public boolean m_do_work() throws Throwable {

       // For test purposes: don't load the native library:
       //
       String str_param_test= getParameter("TEST");
       boolean bo_test= false;
       // Only a case-insensitive "YES" enables test mode. Any other value, or no parameter, loads
       // the native library first.
       if ((str_param_test!= null) && (str_param_test.equalsIgnoreCase("YES"))) bo_test= true;

       if (!bo_test) {

           String str_hxmlfile= "ibhpppt1";

           // A return of -1 is treated as failure and aborts with code 445001; any other return
           // value lets the run continue.
           if (CHM.loadNative(jahpppt1.class, str_hxmlfile, 5)== -1) {
               
               throw new Exception("445001: Downloading file failed: "+str_hxmlfile+ ".hxml");
                     
           }         
       }


       String str_param= getParameter("DEBUG");
       if ((str_param!= null) && (str_param.equalsIgnoreCase("YES"))) bo_debug= true;
       Log.ds_log.m_log(null, 800, "Debug: " +bo_debug, new Integer(445003), null);
       Log.ds_log.m_log(null, 500, "bo_usepipe_mac_unix false", new Integer(445004), null);
       Log.ds_log.m_log(null, 500, "Detected operating system: " +CHM.osType, new Integer(445005), null);


       str_param= getParameter("WAIT_TCP");
       // Number of seconds to wait for the non-Windows executable to connect back; the default is
       // 30, and a non-numeric WAIT_TCP keeps it. A value of 0 makes Selector.select wait without
       // limit.
       int in_wait= 30;
       if ((str_param != null) && (str_param.length() >= 1)) {

           try {

               in_wait= Integer.parseInt(str_param);

           } catch(NumberFormatException dsl_n) {

               Log.ds_log.m_log(null, 800, "Invalid number format (WAIT_TCP): " +str_param+ " -> default value will be used.", new Integer(445006), dsl_n);

           }

       }

       Log.ds_log.m_log(null, 800, "Timeout (sec): " + in_wait, new Integer(445007), null);


       //
       // Read the URL for the installation html page
       //
       str_param= getParameter("install_html");

       // Resolved against the code base, and used only when the setup dialog's first option is
       // chosen.
       String str_url_install_ppp= "/install/ppptunnel/install.htm";

       if ((str_param!= null) && (str_param.length()> 0)) str_url_install_ppp= str_param;
       Log.ds_log.m_log(null, 800, "URL install page (Linux/Unix): " +str_url_install_ppp, new Integer(445207), null);

       String str_expected_file= "/etc/ppp/peers/hobppptunnel";
       // Every osType other than 0 checks for the peers file, including values for which no
       // executable is started later.
       if (CHM.osType!= 0) {

           File dsl_file= new File(str_expected_file);
           if (!dsl_file.exists()) {

               Log.ds_log.m_log(null, 800, "Missing file: "+str_expected_file, new Integer(445008), null);

               Object[] or_options= { "Forward to set up page", "Continue anyway", "Terminate" };

               String str_msg=
                   "This machine must first be set up to run the HOB PPP Tunnel.\n\n" +

                   "Click the button '" +or_options[0].toString()+ "' to be forwarded to a html page with which you " +
                   "can configure your machine to run the HOB PPP Tunnel. " +
                   "You will need administrative rights to do this. After the configuration has been completed, the HOB PPP Tunnel " +
                   "will have to be restarted.\n\n" +

                   "If you have already set up your machine to run the HOB PPP Tunnel and this message appears, please make " +
                   "sure that the current user has sufficient rights to establish a PPP connection (i.e., he has access to " +
                   "the directory '/etc/ppp'; for more information, see the manual of the PPP daemon).\n" +
                   "After this configuration has been completed, the HOB PPP Tunnel will have to be restarted.\n\n"+

                   "Click '" +or_options[1].toString()+ "' to run the HOB PPP Tunnel without first setting up your machine.\n\n" +

                   "Click '" +or_options[2].toString()+ "' to terminate execution of HOB PPP Tunnel.\n\n\n";



                   // The three options map to the returned indexes 0, 1 and 2, in the order of
                   // or_options.
                   NarrowOptionPane dsl_narrow_pane= new NarrowOptionPane(100);
                   dsl_narrow_pane.setMessage(str_msg);
                   dsl_narrow_pane.setMessageType(JOptionPane.QUESTION_MESSAGE);
                   dsl_narrow_pane.setOptionType(JOptionPane.YES_NO_CANCEL_OPTION);
                   dsl_narrow_pane.setOptions(or_options);
                   dsl_narrow_pane.setInitialValue(or_options[0]);
                   JDialog dialog=  dsl_narrow_pane.createDialog(this, "HOB PPP Tunnel");
                   dialog.setVisible(true);
                   // Index of the chosen option: 0 forwards and returns true, 1 continues, and any
                   // other value throws and ends the run.
                   int in_ret= dsl_narrow_pane.m_get_user_selection();

                   if (in_ret== 0) {

                       // Forward to "Set up page"
                       URL dsl_url_install_page= new URL(getCodeBase(), str_url_install_ppp);
                       Log.ds_log.m_log(null, 800, "Forward to: " +dsl_url_install_page, new Integer(445009), null);
                       getAppletContext().showDocument(dsl_url_install_page);

                       // Keep the browser window open:
                       return true;

                   } else if (in_ret== 1) {

                       // Go on without installation:
                       Log.ds_log.m_log(null, 800, "Go on without installation.", new Integer(445010), null);



                   } else {

                       throw new Exception("445300: User wants to terminate.");

                   }


           }

       }




       String str_localineta;
       try {

           InetAddress ds_ineta= InetAddress.getLocalHost();
           str_localineta= ds_ineta.getHostAddress();

       } catch (Exception dsl_e) {

           Log.ds_log.m_log(null, 800, "Cannot detect IP address of this machine. Set to 127.0.0.1", new Integer(445011), dsl_e);
           // The loopback address keeps the proxy lookup working when the local host name cannot
           // be resolved.
           str_localineta= "127.0.0.1";

       }


       Log.ds_log.m_log(null, 500, "Local ineta: " +str_localineta, new Integer(445012), null);


       Vector ds_proxies= new Vector();
       // ds_proxies receives pairs: a host name at each even index and its Integer port at the
       // following odd index. The return value is the number of pairs, which drives all the loops
       // below.
       int in_count_proxies= CHM.getHTTPproxies(str_localineta, 443, ds_proxies);
       Log.ds_log.m_log(null, 500, "Count of proxies: " +in_count_proxies, new Integer(445013), null);


       byte[] byr_csp= null;



       // If proxies exist, resolve names to IP addresses
       //                    and add this information to the arguments:

       if (in_count_proxies> 0) {

           int im_position= 0;
           for(int i= 0; i < in_count_proxies; i++) {

               String str_proxy= (String) ds_proxies.elementAt(i* 2);
               Log.ds_log.m_log(null, 500, "HttpProxy (name): " +str_proxy, new Integer(445014), null);
               try {

                   // A name that fails to resolve stays as given, so the packet can carry a host
                   // name instead of a numeric address.
                   str_proxy= InetAddress.getByName(str_proxy).getHostAddress();
                   Log.ds_log.m_log(null, 500, "Proxy (addr) = " +str_proxy, new Integer(445015), null);

                   ds_proxies.set(i* 2, str_proxy);

               } catch (Exception dsl_e) {

                   Log.ds_log.m_log(null, 800, "Ignored exception", new Integer(445016), dsl_e);
               }
           }

           // For one proxy whose address string has 8 characters, the length is 2 + 5 + 8 = 15
           // bytes: the count, the version, then a length byte, 8 address bytes and 4 port bytes.
           int im_array_len= 2 + (in_count_proxies* 5);  // header (2 bytes) + 5 per proxy (1 byte len of IP, 4 bytes port)

           for(int i= 0; i < in_count_proxies; i++) {

              im_array_len+= ((String) ds_proxies.elementAt(i* 2)).getBytes().length;

           }
           Log.ds_log.m_log(null, 500, "im_array_len = " +im_array_len, new Integer(445017), null);


           byr_csp= new byte[im_array_len];

           // The proxy count and each address length each occupy a single byte of the stream.
           byr_csp[0]= (byte) in_count_proxies;
           byr_csp[1]= (byte) 1;   // version (of data stream)

           im_position= 2;
           for(int i= 0; i < in_count_proxies; i++) {

               String str_ip= (String) ds_proxies.elementAt(i* 2);
               String str_port= ((Integer) ds_proxies.elementAt(i* 2+ 1)).toString();
               Log.ds_log.m_log(null, 500, "ip: " +str_ip+ " - port: " +str_port, new Integer(445018), null);
               byte[] byr_help= str_ip.getBytes();
               int im_len= byr_help.length;
               Log.ds_log.m_log(null, 500, "im_len = " +im_len+ " - im_position = " +im_position, new Integer(445019), null);
               // Each entry is a length byte, the address bytes and then a 4-byte port in
               // ByteBuffer's default big-endian order; for example, port 8080 becomes 00 00 1F
               // 90.
               byr_csp[im_position]= (byte) im_len;

               im_position+= 1;
               System.arraycopy(byr_help, 0, byr_csp, im_position, im_len);
               im_position+= im_len;

               // Port (4 bytes, network byte order)
               byr_help= ByteBuffer.allocate(4).putInt(Integer.parseInt(str_port)).array();
               im_len= byr_help.length;
               Log.ds_log.m_log(null, 500, "im_len = " +im_len+ " - im_position = " +im_position, new Integer(445020), null);
               System.arraycopy(byr_help, 0, byr_csp, im_position, im_len);
               im_position+= im_len;

           }

       }


       // Collect all information (for the name pipe):
       ByteArrayOutputStream dsl_bos= new ByteArrayOutputStream();


       // The proxy packet is written first, and only when proxies exist. The executable receives
       // the packets in the order they are written below.
       if (byr_csp!= null) {

           byr_csp= makepacket(byr_csp, new byte[] { 0x30 });  // 0x30= '0'
           dsl_bos.write(byr_csp, 0, byr_csp.length);

       }



       // WSP_INETA:
       //
       str_param= getParameter("WSP_INETA");

       // When WSP_INETA is missing, the target is derived from the host and port of the applet's
       // code base.
       if ((str_param== null) || (str_param.length()== 0)) {

            // WSP_Inet address must be resolved from browser-url:
            Log.ds_log.m_log(null, 800, "Parameter 'WSP_INETA' not found -> try to resolve from browser url.", new Integer(445022), null);

            URL url_host= getCodeBase();

            // Resolve from browser's URL:
            try {

                String str_hostip= InetAddress.getByName(url_host.getHost()).getHostAddress();

                int im_port= url_host.getPort();
                if (im_port== -1) {

                    // Convert from "service port" to "default port". Default port depends on protocol:
                    im_port= 443;
                    // Only an exact "http" protocol gets port 80. Every other protocol, including
                    // https, defaults to 443.
                    if (url_host.getProtocol().equals("http")) im_port= 80;

                }

                str_param= str_hostip+ ":" +Integer.toString(im_port);
                // Example: "203.0.113.10:443" (IP address + ":" + port)
                Log.ds_log.m_log(null, 800, "'WSP_INETA' resolved to " +str_param, new Integer(445722), null);

            } catch (Exception dsl_e) {

                Log.ds_log.m_log(null, 800, "Exception", new Integer(445023), dsl_e);
                str_param= null;

            }


       }
       Log.ds_log.m_log(null, 500, "Parameter WSP_INETA: "+ str_param, new Integer(445024), null);


       // Reached with null when WSP_INETA was absent and resolving the code base host failed.
       if (str_param== null) {

           throw new Exception("445302: Missing argument 'WSP_INETA', maybe the WebSecureProxy isn't configured for PPP-Tunnel.");

       }

       // The string is UTF-8 encoded as it is; its host:port form is not checked.
       byte[] byr_wspaddr= makepacket(str_param.getBytes("UTF8"), new byte[] { 0x31 });
       dsl_bos.write(byr_wspaddr, 0, byr_wspaddr.length);


       Hashtable dsl_ht_sys_params= m_read_system_parameters();

       boolean bo_ppp_v12_plus= true;
       
       // Only an absent WSP_SYSTEM_PARAMETERS gives an empty table and selects the 1.1 code paths.
       // A present but malformed value throws inside m_read_system_parameters instead.
       if (dsl_ht_sys_params.size()== 0) bo_ppp_v12_plus= false;

       Log.ds_log.m_log(null, 800, "Detected PPP version: " +(bo_ppp_v12_plus ? "1.2 and higher": "1.1"), new Integer(445025), null);


       // Windows - L2TP parameter
       if (CHM.osType== 0) {

           byte[] byr_l2tpargs= null;

           String str_l2tpargs;
           // Version 1.1 takes the L2TP arguments from the Base64 parameter WSP_L2TP_ARG. Later
           // versions take them from the "windows" entry of the system parameters.
           if (!bo_ppp_v12_plus) {

               // PPP version 1.1

               str_param= getParameter("WSP_L2TP_ARG");


               if ((str_param== null) || (str_param.length()== 0)) {

                   String str_msg= "Missing argument 'WSP_L2TP_ARG', maybe the WebSecureProxy isn't configured for PPP-Tunnel.";
                   Log.ds_log.m_log(null, 800, str_msg, new Integer(445303), null);

                   throw new Exception("445303: "+str_msg);

               }


               try {

                   byr_l2tpargs= m_decode_from_base64(str_param);

               } catch (Exception dsl_e) {

                   String str_msg= "Decoding from base64 failed for WSP_L2TP_ARG: " +str_param;
                   Log.ds_log.m_log(null, 800, str_msg, new Integer(445304), dsl_e);

                   throw new Exception("445304: "+ str_msg);

               }
               Log.ds_log.m_trace(null, "WSP_L2TP_ARG after decode", byr_l2tpargs);


               // The decoded bytes are turned into a String with the platform default charset.
               str_l2tpargs= new String(byr_l2tpargs);
               if (str_l2tpargs.length() == 0) {

                 throw new Exception("445209: system parameters for Windows has length 0, maybe the WebSecureProxy isn't configured for PPP-Tunnel.");

               }


           } else {

               // PPP version 1.2 and higher:
               //
               // L2TP args are contained within system parameters.

               String str_param_win= (String) dsl_ht_sys_params.get("windows");

               if (str_param_win== null) {

                 throw new Exception("445200: No system parameters for Windows.");

               }

               str_l2tpargs= str_param_win;
               if (str_l2tpargs.length() == 0) {

                 throw new Exception("445305: system parameters for Windows has length 0, maybe the WebSecureProxy isn't configured for PPP-Tunnel.");

               }

           }

           // Start: Remove existing phonebook path and replace with the path within "conf" directory:
           int index = str_l2tpargs.indexOf(STRPHONEBOOK);

           if (index == -1) {

               throw new Exception("445105: " + "'" + STRPHONEBOOK + "'" + " not found.");

           }
           // Example: for arguments ending in "PHONEBOOK: conn.pbk", the prefix keeps "PHONEBOOK:"
           // and the trimmed remainder "conn.pbk" becomes the file name. The rebuilt string then
           // ends with the quoted path under CHM.m_OurHome and a NUL character.
           index+= STRPHONEBOOK.length();

           String str_args_until_pbk = str_l2tpargs.substring(0, index);
           Log.ds_log.m_log(null, 500, "Args until phonebook: " + str_args_until_pbk, new Integer(445027), null);

           // name of phonebook
           String str_pbkname = str_l2tpargs.substring(index);
           str_pbkname= str_pbkname.trim();
           Log.ds_log.m_log(null, 500, "Name of pbk-file: " + str_pbkname, new Integer(445028), null);

           // append our working directory
           String str_pbkpath = CHM.m_OurHome+ File.separator + str_pbkname;
           Log.ds_log.m_log(null, 500, "Path of pbk: " + str_pbkpath, new Integer(445029), null);

           // append filtered path
           str_l2tpargs = str_args_until_pbk + "\"" + str_pbkpath+ "\"" + '\0';

           // The phonebook is fetched from the code base into CHM.m_OurHome. If that fails, the
           // rebuilt string is dropped. In the 1.1 path the originally decoded WSP_L2TP_ARG bytes
           // are still sent; in the later path byr_l2tpargs is still null, so no L2TP packet is
           // written.
           if (!copyfromweb(CHM.m_OurHome,getCodeBase().toString(),str_pbkname)) {

             Log.ds_log.m_log(null, 800, "jahpppt1, failed to download " + str_pbkname, new Integer(445030), null);

         } else {

             // must be encoded as UTF8:
             byr_l2tpargs= str_l2tpargs.getBytes("UTF8");
             Log.ds_log.m_trace(null, bo_ppp_v12_plus ? "system parameters for Windows: " : "L2TP_args: ", byr_l2tpargs);

        }

         // End: Remove existing phonebook path and replace with our own path

         if (byr_l2tpargs!= null) {

             byr_l2tpargs= makepacket(byr_l2tpargs, new byte[] { 0x32 });
             dsl_bos.write(byr_l2tpargs, 0, byr_l2tpargs.length);

         }


       } // Windows



       // WSP_SOCKS_MODE
       //
       str_param= getParameter("WSP_SOCKS_MODE");
       // Required on every operating system; a missing or undecodable value aborts the run.
       if ((str_param== null) || (str_param.length()== 0)) {

            String str_msg= "Missing argument 'WSP_SOCKS_MODE', maybe the WebSecureProxy isn't configured for PPP-Tunnel.";
            Log.ds_log.m_log(null, 800, str_msg, new Integer(445033), null);

            throw new Exception("445306: "+str_msg);

       }


       byte[] byr_parwspsm= null;


       try {

           // Base64-encoded string => to bytes:
           byr_parwspsm= m_decode_from_base64(str_param);


       } catch (Exception dsl_e) {

           String str_msg= "Decoding from base64 failed for WSP_SOCKS_MODE: " +str_param;
           Log.ds_log.m_log(null, 800, str_msg, new Integer(445307), dsl_e);

           throw new Exception("445307: "+str_msg);

       }
       Log.ds_log.m_trace(null, "WSP_SOCKS_MODE after decoding: ", byr_parwspsm);

       if (byr_parwspsm!= null) {

           byr_parwspsm= makepacket(byr_parwspsm, new byte[] { 0x33 });
           dsl_bos.write(byr_parwspsm, 0, byr_parwspsm.length);

       }


       // WSP_L2TP_LOCAL_HOST (Windows only)
       //
       if (CHM.osType== 0) {

           // Windows additionally needs this host value, sent as UTF-8 text in its own packet.
           str_param= getParameter("WSP_L2TP_LOCAL_HOST");
           if ((str_param== null) || (str_param.length()== 0)) {

               String str_msg= "Missing argument 'WSP_L2TP_LOCAL_HOST', maybe the WebSecureProxy isn't configured for PPP-Tunnel.";
               Log.ds_log.m_log(null, 800, str_msg, new Integer(445308), null);

               throw new Exception("445308: "+str_msg);

           }
           Log.ds_log.m_log(null, 500, "WSP_L2TP_LOCAL_HOST: " + str_param, new Integer(445040), null);

           byte[] byr_inetalh= makepacket(str_param.getBytes("UTF8"), new byte[] { 0x34 });
           dsl_bos.write(byr_inetalh, 0, byr_inetalh.length);

       }



      // Send additional parameter - system parameters:
      if ((CHM.osType!= 0) && bo_ppp_v12_plus) {

          // Picks the system-parameter entry by osType: 1 is linux, 8 is freebsd, 3 is mac, and 4
          // or 5 is solaris. Any other value keeps the empty key, which no XML element name can
          // match, so the run aborts with 445210.
          String str_to_read= "";

          if (CHM.osType== 1) str_to_read= "linux";
          else if (CHM.osType== 8) str_to_read= "freebsd";
          else if (CHM.osType== 3) str_to_read= "mac";
          else if ((CHM.osType== 4) || 
                   (CHM.osType== 5)) str_to_read= "solaris";

          String str_sys_params= (String) dsl_ht_sys_params.get(str_to_read);

          if ((str_sys_params== null) || (str_sys_params.length()== 0)) {

            throw new Exception("445210: "+ "No system parameters for " +str_to_read);

          }


          // Escape "%" in user name and password:

          if (!bos_rdvpn) {  // Not RD VPN

              Log.ds_log.m_log(null, 500, "Replacing routine for % is started.", new Integer(445041), null);

              // Runs only when bos_rdvpn is false. It doubles every '%' in the user name and
              // password part of the string; see m_replace_percent.
              str_sys_params= m_replace_percent(str_sys_params);

          }

          // The system parameters contain the password, so only the length is logged:
          Log.ds_log.m_log(null, 500, "WSP_SYSTEM_PARAMETERS: " + str_sys_params.length()+ " characters", new Integer(445042), null);


          byte[] byr_sys_params= makepacket(str_sys_params.getBytes("UTF8"), new byte[] { 0x35 });
          dsl_bos.write(byr_sys_params, 0, byr_sys_params.length);

        }


      // hclient.cfg
      byte[] byr_cfgfile= getsslfile("hclient.cfg");
      // The three certificate files are optional. A null from getsslfile only logs a message, and
      // that file's packet is left out.
      if (byr_cfgfile!= null) {

        byr_cfgfile= makepacket(byr_cfgfile, new byte[]{0x41});
        dsl_bos.write(byr_cfgfile, 0, byr_cfgfile.length);

      } else {

          Log.ds_log.m_log(null, 800, "Reading of file 'hclient.cfg': getsslfile returned null.", new Integer(445043), null);

      }


      // hclient.cdb
      byte[] byr_cdbfile= getsslfile("hclient.cdb");
      if (byr_cdbfile!= null) {

          byr_cdbfile= makepacket(byr_cdbfile, new byte[]{0x42});
          dsl_bos.write(byr_cdbfile, 0, byr_cdbfile.length);

      } else {

          Log.ds_log.m_log(null, 800, "Reading of file 'hclient.cdb': getsslfile returned null.", new Integer(445044), null);

      }


      // hclient.pwd
      byte[] byr_pwdfile= getsslfile("hclient.pwd");
      if (byr_pwdfile!= null) {

        byr_pwdfile= makepacket(byr_pwdfile, new byte[]{0x43});
        dsl_bos.write(byr_pwdfile, 0, byr_pwdfile.length);

      } else {

          Log.ds_log.m_log(null, 800, "Reading of file 'hclient.pwd': getsslfile returned null.", new Integer(445045), null);

      }


      // Holds the complete message in packet order. Closing a ByteArrayOutputStream does not
      // affect the bytes already taken from it.
      byte[] byr_alldata= dsl_bos.toByteArray();
      dsl_bos.close();



      try {


           // CHM.m_OurHome= e.g. "/h/c/hob_common/"
           String str_separator= File.separator;

           // ibhpppt1 is located in e.g. "/h/c/hob_common/i386"
           String str_exepath= CHM.m_OurHome;



           // The executable subdirectory is chosen from CHM.cpuType; any other value uses
           // CHM.m_OurHome directly.
           if (CHM.cpuType== 4) {

              str_exepath= str_exepath+ str_separator+ "ppc";

           } else if (CHM.cpuType== 1) {

              str_exepath= str_exepath+ str_separator+ "em64t";

           } else if (CHM.cpuType== 2) {

              str_exepath= str_exepath+ str_separator+ "ipf";

           } else if (CHM.cpuType== 3) {  // ARM

              str_exepath= str_exepath+ str_separator+ "arm";

           }


           // *******************************************************
           // Start Windows, Linux, FreeBSD and Solaris execution:
           // *******************************************************
           //
           if (CHM.osType== 0) {

               // PPP-Tunnel

               jatexe01 ds_jatexe= new jatexe01(this);

               String strl_pipestartup= "\\\\.\\pipe\\HOB-PPPT-";
               // createprocess starts ibhpppt1.exe from the chosen directory with the pipe name
               // prefix. The returned id is then used for connect, send and disconnect, in that
               // order.
               long il_procid= ds_jatexe.createprocess(str_exepath, "ibhpppt1.exe", strl_pipestartup);
               Log.ds_log.m_log(null, 500, "createprocess() returned: " +il_procid, new Integer(445747), null);



               // Connect to the created process
               //
               int iml_return= ds_jatexe.connectproc(il_procid, 7000);
               // Any nonzero result is an error, so sending is attempted only after a successful
               // connect.
               if (iml_return!= 0) {

                   String str_msg= "Connect to PPP tunnel failed with error " + iml_return;
                   Log.ds_log.m_log(null, 800, str_msg, new Integer(445309), null);

                   throw new Exception("445309: "+str_msg);

               } else {

                   Log.ds_log.m_log(null, 800, "Connected to executable.", new Integer(445703), null);

              }



              Log.ds_log.m_log(null, 800, "Send configuration data to executable.", new Integer(445753), null);
              // If the send fails, the exception skips disconnectproc; only the success path
              // disconnects.
              if (!ds_jatexe.sendtoproc(il_procid, byr_alldata)) {

                  String str_msg= "Sending to PPP tunnel failed.";
                  Log.ds_log.m_log(null, 800, str_msg, new Integer(445310), null);

                  throw new Exception("445310: "+str_msg);

              } else {

                  Log.ds_log.m_log(null, 800, "Sending to executable was successful. Disconnect now.", new Integer(445704), null);

              }


              // disconnect
              ds_jatexe.disconnectproc(il_procid);


          } else if ((CHM.osType== 3) || 
                     (CHM.osType== 1) || 
                     (CHM.osType== 4) || 
                     (CHM.osType== 5) || 
                     (CHM.osType== 8)) {



              // On osType 3 the executable sits inside the nbhpppt2.app bundle, under Contents and
              // then MacOS.
              if (CHM.osType== 3) {

                  // MacOS:
                  str_exepath= str_exepath+ str_separator+ "nbhpppt2"+ ".app"+ str_separator+ "Contents"+ str_separator+ "MacOS";

              }
              Log.ds_log.m_log(null, 800, "jahpppt1, try to start: " +str_exepath+ " " +"nbhpppt2", new Integer(445046), null);

              
              // Blocks until the executable connects and the whole message is written, or until
              // in_wait seconds pass.
              m_start_and_communicate_exe(byr_alldata, in_wait, str_exepath, "nbhpppt2");


          }


      // Big try block for exe-calls:
    } catch (Throwable dsl_t) {


        // Every failure in the launch block is rewrapped here, including the numbered exceptions
        // thrown inside it. The user therefore sees 445311 or 445312, and the inner message is
        // appended only for 445312.
        if (CHM.bVistaProtected) {

            // Failed to start NBH? This might be because of protected mode.

            String str_msg= "Failed to start PPP-Tunnel!\nThis program cannot be started within the Internet Explorer's protected mode!";
            Log.ds_log.m_log(null, 1000, str_msg, new Integer(445311), dsl_t);

            throw new Exception("445311: "+ str_msg);

        }

        String str_msg= "Failed to start PPP-Tunnel!\n" +dsl_t.getMessage();
        Log.ds_log.m_log(null, 1000, str_msg, new Integer(445312), dsl_t);

        throw new Exception("445312: "+ str_msg);


    }


    // Normal completion returns false, so start closes the browser window unless debugging.
    return false;

}  // m_do_work


   

   /**
    * Sends the whole buffer to a newly started executable over a loopback TCP connection that the
    * executable opens. Binding to port 0 lets the system pick a free port, which is passed as the
    * only command-line argument. The server channel is registered for accept before exec, so an
    * early connection still triggers the selector. select waits up to in_timeout seconds; zero
    * ready keys abort with 445330, and only the first selected key is used.
    */
   private void m_start_and_communicate_exe(byte[] byr_send, int in_timeout, String str_path, String str_name) throws Exception {

       ByteBuffer dsl_buffer= ByteBuffer.wrap(byr_send);

       Selector dsl_selector= Selector.open();
       ServerSocketChannel dsl_srv_soc_chn= ServerSocketChannel.open();
       dsl_srv_soc_chn.socket().bind(new InetSocketAddress("127.0.0.1", 0));
       int in_listen_port= dsl_srv_soc_chn.socket().getLocalPort();
       dsl_srv_soc_chn.configureBlocking(false);
       dsl_srv_soc_chn.register(dsl_selector, SelectionKey.OP_ACCEPT);
       Log.ds_log.m_log(null, 800, "Listening on port " +in_listen_port, new Integer(445052), null);



       // Ensures there is exactly one separator between the directory and the executable name.
       if (!str_path.endsWith(File.separator)) str_path= str_path+ File.separator;

       String[] strr_cmd= new String[2];
       strr_cmd[0]= str_path+ str_name;
       strr_cmd[1]= Integer.toString(in_listen_port);
       Log.ds_log.m_log(null, 800, "Execute: " +strr_cmd[0]+ " " +strr_cmd[1], new Integer(445053), null);

       // The process is not waited for, and its output streams are not read; only the socket
       // connection shows that it started.
       Runtime.getRuntime().exec(strr_cmd);


       Log.ds_log.m_log(null, 500, "before select", new Integer(445054), null);
       // in_timeout is in seconds, and select takes milliseconds, hence the factor of 1000.
       int in_count_keys= dsl_selector.select(in_timeout* 1000);  // blocking until timeout occurs
       Log.ds_log.m_log(null, 500, "select() returned " +in_count_keys, new Integer(445055), null);
       if (in_count_keys== 0) {

           // timeout occured
           throw new Exception("445330: No connection established within timeout interval (" +in_timeout+ " seconds).");

       }


       // Get a connection:
       Set dsl_set= dsl_selector.selectedKeys();
       Iterator dsl_iterator= dsl_set.iterator();
       SelectionKey dsl_key= (SelectionKey) dsl_iterator.next();

       if (!dsl_key.isAcceptable()) {

           throw new Exception("445331: Communication to executable failed: select() did not return 'Accept'.");

       }

       // The accepted channel is in blocking mode by default, so the single write below sends
       // every remaining byte of the buffer before returning.
       SocketChannel dsl_client_soc_chn= ((ServerSocketChannel) dsl_key.channel()).accept();
       if (dsl_client_soc_chn== null) {

           throw new Exception("445332: dsl_client_soc_chn == null");

       }
       Log.ds_log.m_log(null, 800, "Sending " +byr_send.length+ " bytes", new Integer(445056), null);

       dsl_client_soc_chn.write(dsl_buffer);


       Log.ds_log.m_log(null, 500, "Close the socket", new Integer(445057), null);
       try {

           // A failure while closing the client channel is only logged, so the listening socket is
           // still closed afterwards.
           dsl_client_soc_chn.close();

       } catch (Exception dsl_e) {

           Log.ds_log.m_log(null, 800, "Ignored exception: " +dsl_e.getMessage(), new Integer(445058), dsl_e);

       }

       Log.ds_log.m_log(null, 500, "Close listen socket", new Integer(445059), null);
       dsl_srv_soc_chn.socket().close();



}







   /**
    * Builds the user-facing text for a Base64 failure of the named tag; it is used by
    * m_read_system_parameters.
    */
   private String m_msg_decode_b64(String str_tag_name) {
       
       String str= "Decoding from base64 failed for '" +str_tag_name+ "'.";
       str+= " Check the settings of PPP Tunnel in WebSecureProxy's configuration.";

       return str;

    }



    /**
     * Parses WSP_SYSTEM_PARAMETERS as Base64-encoded XML whose root is system-parameters and whose
     * children are elements that each hold one text node. Each child becomes a name-to-text entry;
     * a later duplicate name replaces an earlier one. Whitespace between child elements forms its
     * own text node and is rejected with 445116, and an empty element has no child and is rejected
     * with 445115. Only an absent parameter returns an empty table; an empty string still goes to
     * decoding.
     */
    Hashtable m_read_system_parameters() throws Exception {
       // Read (Base64) system parameters:
       //   return empty hash table in case of no system parameters existing (boPPP <= 1.1)
       //   error by exception


       Hashtable dsl_ht= new Hashtable();

       String str_param_name= "WSP_SYSTEM_PARAMETERS";
       String str_param= getParameter(str_param_name);
       if (str_param== null) {

           return dsl_ht;

       }


       byte[] byr_system_parameters= null;
       try {

           // Base64-encoded string => to bytes:
           byr_system_parameters= m_decode_from_base64(str_param);


       } catch (Exception dsl_e) {

           String str= m_msg_decode_b64("system-parameters");
           Log.ds_log.m_log(null, 800, str, new Integer(445104), dsl_e);

           throw new Exception("445104: " +str);

       }
       

       DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();        
       // no DTDs, so no external entities are resolved:
       factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
       DocumentBuilder builder= factory.newDocumentBuilder();
       Document document= builder.parse(new ByteArrayInputStream(byr_system_parameters));
       // Normalizing merges adjacent text nodes, so each element value counts as one child below.
       document.getDocumentElement().normalize();


       Node dsl_rootnode= document.getDocumentElement();  // root node of the document

       String str_err= "Invalid system parameters";


       // The root name is compared without regard to case; the child names are stored exactly as
       // written.
       if (!dsl_rootnode.getNodeName().equalsIgnoreCase("system-parameters")) {

           throw new Exception("445117: "+ str_err);

       }


       if (!dsl_rootnode.hasChildNodes()) {

           throw new Exception("445107: " +str_err+ ": Tag <" +"system-parameters"+ "> has no child nodes.");

       }


       NodeList ds_nodelist= dsl_rootnode.getChildNodes();
       for(int i= 0; i < ds_nodelist.getLength(); i++) {

           Node dsl_node= ds_nodelist.item(i);
           String str_node_name= dsl_node.getNodeName();

           if (dsl_node.getNodeType() != Node.ELEMENT_NODE) {

               throw new Exception("445116: " +str_err+ ": Invalid node type for node " +str_node_name);

           }


           NodeList dsl_nl= dsl_node.getChildNodes();
           if (dsl_nl.getLength() != 1) {

               throw new Exception("445115: " +str_err+ ": Node has invalid count of childs: " +str_node_name);

           }


           Node dsl_value_node= dsl_nl.item(0);
           if (dsl_value_node.getNodeType() != Node.TEXT_NODE) {

               throw new Exception("445114: " +str_err+ ": Value-Node has invalid type: " +dsl_value_node.getNodeType());

           }


           String str_node_value= dsl_value_node.getNodeValue();
           dsl_ht.put(str_node_name, str_node_value);

        }


       return dsl_ht;

   }






    /**
     * Wraps data as length, tag and data, where the length counts the tag plus the data and is
     * encoded by get_nhasn. Example: 10 data bytes with a one-byte tag give a length of 11,
     * encoded as the single byte 0x0B, for a 12-byte packet.
     */
    private byte[] makepacket(byte[] byr_data, byte[] byr_tag) {


        int im_length= byr_data.length + byr_tag.length;
        byte[] byr_length= get_nhasn(im_length);

        // now we have length of our packet (ASN.1 coded)
        byte[] byr_all= new byte[byr_length.length + im_length];

        System.arraycopy(byr_length, 0, byr_all, 0, byr_length.length);
        System.arraycopy(byr_tag, 0, byr_all, byr_length.length, byr_tag.length);
        System.arraycopy(byr_data, 0, byr_all, byr_length.length + byr_tag.length, byr_data.length);

        return byr_all;

    }




    /**
     * Returns the named file's bytes, first from the class's sslpublic resources and otherwise
     * from CHM.m_OurHome on local disk. It returns null when neither source yields data, and it
     * never throws.
     */
    private byte[] getsslfile(String str_filename) {

        byte[] byr_data= null;
        boolean bo_found= false;
        
        // download file
        try {

            // A null from the resource loader is turned into an exception, so both kinds of
            // failure reach the same local-disk fallback.
            String str_path= "sslpublic/"+ str_filename;
            Log.ds_log.m_log(null, 500, "Down load file: "+ str_path, new Integer(445060), null);

            byr_data= CHM.getResourceAsByte(getClass(), str_path);

            if (byr_data== null) {

                Log.ds_log.m_log(null, 1000, "Down load failed: "+ str_path, new Integer(445061), null);

                // Simulate a "file not found" error.
                throw new Exception("Download failed...");

            } else {

                Log.ds_log.m_log(null, 500, "Down loaded " +byr_data.length+ " bytes.", new Integer(445062), null);

                bo_found= true;

            }

        } catch (Exception dsl_e) {

            Log.ds_log.m_log(null, 900, dsl_e.getMessage(), new Integer(445082), dsl_e);

            // If the file cannot be loaded, we continue and try
            // to read the file from the local hard disk...
            byr_data= null;

        }


        if (!bo_found) {

            // If the in-built resource loading did not work, we proceed by trying to load
            // the file from the local disk:

            String str_path= CHM.m_OurHome+ File.separator+ str_filename;
            Log.ds_log.m_log(null, 500, "getsslfile local, path: " +str_path, new Integer(445063), null);
            
            // A missing local file returns null at once; a read error also ends in null.
            File afile= new File(str_path);
            if (!afile.exists()) {

                Log.ds_log.m_log(null, 800, "Can't find file " +str_filename, new Integer(445064), null);
                return null;

            }

            // read raw data
            try {

                RandomAccessFile raf= new RandomAccessFile(afile, "r");
                // The whole file is read into memory, with its length cast to int.
                byr_data= new byte[(int) raf.length()];
                raf.readFully(byr_data);
                raf.close();

            } catch (Exception dsl_e) {

                Log.ds_log.m_log(null, 900, dsl_e.getMessage(), new Integer(445065), dsl_e);
                byr_data= null;

            }

        }


        return byr_data;


    } // getsslfile()



    /**
     * Doubles every '%' in the part of the string after " user "; the part before it is kept
     * unchanged, and a missing " user " throws 445270. On osType 8 the whole remainder is treated
     * at once. Otherwise the first " password " splits it into user name and password, and a
     * missing " password " throws 445271. Example: "x user a%b password c%d" becomes "x user a%%b
     * password c%%d".
     */
    private String m_replace_percent(String str) throws Exception {

        // Get user name and password:
        String str_key_user= " user ";
        String str_key_pw= " password ";

        int in_pos= str.indexOf(str_key_user);
        if (in_pos== -1) {

           throw new Exception("445270: Missing string: " +str_key_user);

        }

        String str_tmp= str.substring(in_pos+ str_key_user.length());
        str= str.substring(0, in_pos+ str_key_user.length());

        
        if (CHM.osType== 8) {

            // Just replace "%" with "%%"
            String str_username= str_tmp.replace("%", "%%");
            str+= str_username;

        } else {


            int in_start_pw= str_tmp.indexOf(str_key_pw);
            if (in_start_pw== -1) {

               throw new Exception("445271: Missing string: " +str_key_pw);

            }
            String str_password= str_tmp.substring(in_start_pw+ str_key_pw.length());
            str_password= str_password.replace("%", "%%");


            String str_username= str_tmp.substring(0, in_start_pw);
            str_username= str_username.replace("%", "%%");


            // The user name part ends just before the space that opens " password ", so re-adding
            // " password " restores the original spacing.
            str= str+ str_username+ " password "+ str_password;


        }


        return str;

    } // m_replace_percent()






    /**
     * Encodes a non-negative value in base-128 groups, most significant first, with the high bit
     * set on every byte except the last. Example: 300 gives 0x2C for the low seven bits, then 2
     * with 0x80 added, so the output is 0x82 0x2C. A value of 0 still runs the loop once and
     * returns the single byte 0x00.
     */
    private byte[] get_nhasn(int imp_value) {

       // Mein ASN.1-Vorschlag für die Aufnahme eines Parameters

        byte[] byrl_out;
        int iml_off= 8;
        int iml_more= 0;
        int iml_arrsize= 0;
        byte[] byrl_work= new byte[iml_off];

        int iml= imp_value;

        do {

           // Bytes are filled from the end of the 8-byte work array backwards, so the first group
           // written becomes the last output byte.
           iml_off-= 1;
           byrl_work[iml_off]= (byte) (iml&0x7f | iml_more);  // ein Byte
           iml>>= 7;

           iml_more= 0x80;  // dann ist das nächste Byte "höherwertig" und muß als erstes Byte stehen bleiben
           iml_arrsize+= 1;

        } while (iml!= 0);


        byrl_out= new byte[iml_arrsize];
        for(int i= 0; i < iml_arrsize; i++) {

           byrl_out[i]= byrl_work[iml_off+ i];

        }

       return(byrl_out);

    } // get_nhasn()




    /**
     * Downloads strfname from the strsourcedir URL and saves it under strdestdir through
     * CHM.saveLFile. It returns true only when the download and the save finish without throwing.
     * Any failure, including a name that leaves the destination directory, is logged and returns
     * false.
     */
    private boolean copyfromweb(String strdestdir, String strsourcedir, String strfname) {

        Log.ds_log.m_log(null, 500, "destination: " +strdestdir, new Integer(445067), null);
        Log.ds_log.m_log(null, 500, "source: " +strsourcedir, new Integer(445068), null);
        Log.ds_log.m_log(null, 500, "filename: " +strfname, new Integer(445069), null);



        try {


          String strl_destdir= strdestdir.endsWith(File.separator) ? strdestdir : strdestdir+ File.separator;
          String strl_base= new File(strl_destdir).getCanonicalPath();
          if (!strl_base.endsWith(File.separator)) strl_base= strl_base+ File.separator;
          String strl_target= new File(strl_destdir+ strfname).getCanonicalPath();
          // Canonical paths resolve ".." and similar parts, so a name such as "../x.pbk" that
          // lands outside strdestdir is refused before anything is fetched.
          if (!strl_target.startsWith(strl_base)) {

             Log.ds_log.m_log(null, 1000, "Target path is outside of destination directory: " +strfname, new Integer(445071), null);
             return(false);

          }

          if ((strsourcedir.length() > 0) && (!strsourcedir.endsWith("/"))) strsourcedir= strsourcedir+ "/";

          URL ds_sourceurl= new URL(strsourcedir+ strfname);
          Log.ds_log.m_log(null, 500, "sourceurl=" +ds_sourceurl, new Integer(445070), null);

          InputStream ds_issource= ds_sourceurl.openStream();
          ByteArrayOutputStream ds_baout= new ByteArrayOutputStream();

          byte[] byr_filecontent= new byte[1024];
          int im_read= 0;
          // Reads in 1024-byte chunks until read returns -1; a read of 0 bytes just loops again.
          do {

             im_read= ds_issource.read(byr_filecontent);
             if (im_read > 0) ds_baout.write(byr_filecontent, 0, im_read);

          } while (im_read >= 0);

           byr_filecontent= ds_baout.toByteArray();
           
           if (!strdestdir.endsWith(File.separator)) strdestdir= strdestdir+ File.separator;
           CHM.saveLFile(byr_filecontent, strdestdir+ strfname, 0, -1, false);

           return(true);

        } catch (Throwable ds_e) {

           Log.ds_log.m_log(null, 1000, "Unable to copy " +strfname+ " to " +strdestdir, new Integer(445071), ds_e);

        }

        return(false);

    }  // copyfromweb()




    /**
     * Hands the string's bytes to CHM.ConBTHe, which fills the one-element arrays with a buffer
     * and a length. A return value of zero or below throws 445072 with the input string in the
     * message.
     */
    private byte[] m_decode_from_base64(String str_base64) throws Exception {


        byte[][] byrr_decoded= new byte[1][];
        byrr_decoded[0]= null;
        int[] inr_length= new int[1];

        byte[] byr_to_decode= str_base64.getBytes();

        int in_ret= CHM.ConBTHe(byr_to_decode, byr_to_decode.length, byrr_decoded, inr_length);
        if (in_ret <= 0) {

            throw new Exception("445072: Cannot decode from base64. Error: " +in_ret+ ", String: " +str_base64);

        }


        byte[] byr_decoded= new byte[inr_length[0]];
        // Only the first inr_length[0] bytes are copied, so the result has exactly the reported
        // length whatever the size of the returned buffer.
        System.arraycopy(byrr_decoded[0], 0, byr_decoded, 0, inr_length[0]);


        return byr_decoded;

    }




}   // jahpppt1
