package hob.ppp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hob.tools.CHM;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plays the browser's part: parameters, codebase and AppletContext for jahpppt1,
 * and the user's answer to its dialogs.
 */
public class jahpppt1Test {

    private static final String STR_CONTINUE= "Continue anyway";
    private static final String STR_SYSTEM= "<system-parameters><linux>call hobppptunnel user us%er password pa%ss</linux>"
                                          + "<windows>rasdial hob PHONEBOOK:hob.pbk</windows></system-parameters>";
    /** tunnel program: connects to the port it gets and keeps what it reads in <program>.out */
    private static final String STR_TUNNEL= "exec 3<>/dev/tcp/127.0.0.1/$1 && cat <&3 > $0.in && mv $0.in $0.out";

    @Rule public TemporaryFolder dsg_tmp= new TemporaryFolder();

    private final Map<String, String> dsg_params= new HashMap<String, String>();
    private final List<URL> dsg_shown= new ArrayList<URL>();
    private File dsg_home;
    private URL dsg_codebase;
    private volatile Thread dsg_answerer;
    private volatile JDialog dsg_dialog;
    private volatile JOptionPane dsg_pane;

    @After
    public void m_after() {

        if (dsg_answerer!= null) dsg_answerer.interrupt();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty("http.nonProxyHosts");

    }

    /** A new applet, started as the host starts it, with a fresh user folder; HOB's home is not created. */
    private jahpppt1 m_applet() throws Exception {

        File dsl_user= dsg_tmp.newFolder();
        System.setProperty("user.home", dsl_user.getPath());
        dsg_home= new File(dsl_user, "hob_common");
        dsg_codebase= dsg_tmp.newFolder().toURI().toURL();
        final AppletContext dsl_context= (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { AppletContext.class }, (dsp_proxy, dsp_method, dsrp_args) -> {
                if (dsp_method.getName().equals("showDocument")) dsg_shown.add((URL) dsrp_args[0]);
                return null;
            });
        jahpppt1 dsl_applet= new jahpppt1();
        dsl_applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return dsg_codebase; }
            public URL getCodeBase() { return dsg_codebase; }
            public String getParameter(String strp_name) { return dsg_params.get(strp_name); }
            public AppletContext getAppletContext() { return dsl_context; }
            public void appletResize(int inp_width, int inp_height) { }
        });
        dsl_applet.init();
        return dsl_applet;

    }

    /** Presses the button with this text in the next dialog shown. */
    private void m_answer(final String strp_button) {

        dsg_answerer= new Thread(() -> {
            try {
                while (true) {
                    for (Window dsl_window : Window.getWindows()) {
                        Component dsl_button= m_find(dsl_window, dsp_c -> (dsp_c instanceof AbstractButton)
                                                     && strp_button.equals(((AbstractButton) dsp_c).getText()));
                        if (dsl_window.isShowing() && (dsl_button!= null)) {
                            dsg_dialog= (JDialog) dsl_window;
                            dsg_pane= (JOptionPane) m_find(dsl_window, dsp_c -> dsp_c instanceof JOptionPane);
                            Thread.sleep(200);  // the dialog resets its value once it is shown
                            SwingUtilities.invokeLater(((AbstractButton) dsl_button)::doClick);
                            return;
                        }
                    }
                    Thread.sleep(50);
                }
            } catch (InterruptedException dsl_e) {
                // test is over
            }
        });
        dsg_answerer.setDaemon(true);
        dsg_answerer.start();

    }

    private static Component m_find(Container dsp_parent, Predicate<Component> dsp_test) {

        for (Component dsl_c : dsp_parent.getComponents()) {
            if (dsp_test.test(dsl_c)) return dsl_c;
            Component dsl_found= (dsl_c instanceof Container) ? m_find((Container) dsl_c, dsp_test) : null;
            if (dsl_found!= null) return dsl_found;
        }
        return null;

    }

    /** HOB's home with a tunnel program in the folder for this machine's cpuType. */
    private File m_program(String strp_name, String strp_script) throws Exception {

        File dsl_dir= new File(dsg_home, new String[] { "", "em64t", "ipf", "arm", "ppc" }[CHM.cpuType]);
        dsl_dir.mkdirs();
        File dsl_exe= new File(dsl_dir, strp_name);
        Files.write(dsl_exe.toPath(), ("#!/bin/bash\n" +strp_script+ "\n").getBytes());
        dsl_exe.setExecutable(true);
        return dsl_exe;

    }

    private static byte[] m_wait_for(File dsp_file) throws Exception {

        for (int i= 0; (i < 200) && !dsp_file.exists(); i++) Thread.sleep(50);
        return Files.readAllBytes(dsp_file.toPath());

    }

    private static String m_b64(String str) {

        return Base64.getEncoder().encodeToString(str.getBytes());

    }

    /** Runs m_do_work with the set-up question answered, and returns the number of the error it throws. */
    private String m_error(String strp_answer) throws Exception {

        jahpppt1 dsl_applet= m_applet();
        dsg_home.mkdirs();
        if (strp_answer!= null) m_answer(strp_answer);
        else CHM.osType= 0;  // Windows
        try {
            dsl_applet.m_do_work();
        } catch (Throwable dsl_t) {
            return dsl_t.getMessage().substring(0, 6);
        }
        fail("m_do_work did not fail");
        return null;

    }

    @Test
    public void m_no_hob_home() throws Exception {

        try {
            m_applet().m_do_work();
            fail("m_do_work did not fail");
        } catch (Throwable dsl_t) {
            assertTrue(dsl_t.getMessage(), dsl_t.getMessage().startsWith("445001:"));
        }

    }

    @Test
    public void m_set_up_question() throws Throwable {

        jahpppt1 dsl_applet= m_applet();
        dsg_home.mkdirs();
        m_answer("Forward to set up page");
        assertTrue(dsl_applet.m_do_work());
        assertEquals(new URL(dsg_codebase, "/install/ppptunnel/install.htm"), dsg_shown.get(0));

        assertEquals("445300", m_error("Terminate"));
        assertEquals("445306", m_error(STR_CONTINUE));  // goes on, up to the missing WSP_SOCKS_MODE

    }

    @Test
    public void m_parameter_errors() throws Exception {

        dsg_params.put("WSP_SOCKS_MODE", "no base64!");
        assertEquals("445307", m_error(STR_CONTINUE));
        dsg_params.put("WSP_SOCKS_MODE", m_b64("SOCKS"));
        dsg_params.put("WSP_SYSTEM_PARAMETERS", m_b64("<parameters><linux>x</linux></parameters>"));
        assertEquals("445117", m_error(STR_CONTINUE));
        dsg_params.put("WSP_SYSTEM_PARAMETERS", m_b64("<system-parameters><mac>x</mac></system-parameters>"));
        assertEquals("445210", m_error(STR_CONTINUE));
        dsg_params.put("WSP_SYSTEM_PARAMETERS", m_b64("<system-parameters><linux>call hobppptunnel</linux></system-parameters>"));
        assertEquals("445270", m_error(STR_CONTINUE));

    }

    @Test
    public void m_windows_errors() throws Exception {

        assertEquals("445303", m_error(null));
        dsg_params.put("WSP_SYSTEM_PARAMETERS", m_b64("<system-parameters><linux>x</linux></system-parameters>"));
        assertEquals("445200", m_error(null));
        dsg_params.put("WSP_SYSTEM_PARAMETERS", m_b64("<system-parameters><windows>rasdial hob</windows></system-parameters>"));
        assertEquals("445105", m_error(null));
        dsg_params.put("WSP_SYSTEM_PARAMETERS", m_b64(STR_SYSTEM));
        dsg_params.put("WSP_SOCKS_MODE", m_b64("SOCKS"));
        assertEquals("445308", m_error(null));

    }

    @Test
    public void m_failure_report() throws Exception {

        jahpppt1 dsl_applet= m_applet();
        m_answer("OK");
        dsl_applet.start();
        assertEquals("HOB PPP Tunnel", dsg_dialog.getTitle());
        String str_msg= (String) dsg_pane.getMessage();
        assertTrue(str_msg, str_msg.startsWith("445001:") && str_msg.endsWith("\nExecution will be stopped."));

    }

    @Test
    public void m_linux_job() throws Throwable {

        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", "10080");
        System.setProperty("http.nonProxyHosts", "");
        dsg_params.put("WSP_INETA", "127.0.0.1:8443");
        dsg_params.put("WSP_SOCKS_MODE", m_b64("SOCKS"));
        dsg_params.put("WSP_SYSTEM_PARAMETERS", m_b64(STR_SYSTEM));
        jahpppt1 dsl_applet= m_applet();
        File dsl_exe= m_program("nbhpppt2", STR_TUNNEL);
        Files.write(new File(dsg_home, "hclient.cfg").toPath(), "cfg".getBytes());
        Files.write(new File(dsg_home, "hclient.cdb").toPath(), new byte[200]);
        Files.write(new File(dsg_home, "hclient.pwd").toPath(), "pwd".getBytes());
        m_answer(STR_CONTINUE);
        assertTrue(!dsl_applet.m_do_work());

        String str_expected= "\u0011" + "0" + "\u0001\u0001\u0009" + "127.0.0.1" + "\u0000\u0000\u0027\u0060"  // port 10080
                           + "\u000f" + "1" + "127.0.0.1:8443"
                           + "\u0006" + "3" + "SOCKS"
                           + "\u002e" + "5" + "call hobppptunnel user us%%er password pa%%ss"
                           + "\u0004" + "A" + "cfg"
                           + "\u0081\u0049" + "B" + new String(new byte[200], "ISO-8859-1")
                           + "\u0004" + "C" + "pwd";
        assertArrayEquals(str_expected.getBytes("ISO-8859-1"), m_wait_for(new File(dsl_exe+ ".out")));

        // WSP address resolved from the codebase
        dsg_params.remove("WSP_INETA");
        dsl_applet= m_applet();
        dsl_exe= m_program("nbhpppt2", STR_TUNNEL);
        m_answer(STR_CONTINUE);
        dsl_applet.m_do_work();
        assertTrue(new String(m_wait_for(new File(dsl_exe+ ".out")), "ISO-8859-1").contains("\u000e" + "1" + "127.0.0.1:443"));

    }

    @Test
    public void m_tunnel_program_never_connects() throws Exception {

        dsg_params.put("WSP_SOCKS_MODE", m_b64("SOCKS"));
        dsg_params.put("WAIT_TCP", "1");
        jahpppt1 dsl_applet= m_applet();
        m_program("nbhpppt2", "exit 0");
        m_answer(STR_CONTINUE);
        try {
            dsl_applet.m_do_work();
            fail("m_do_work did not fail");
        } catch (Throwable dsl_t) {
            assertTrue(dsl_t.getMessage(), dsl_t.getMessage().startsWith("445312:") && dsl_t.getMessage().contains("445330:"));
        }

    }

    @Test
    public void m_jatexe01_pipe() throws Exception {

        jatexe01 dsl_jatexe= new jatexe01(m_applet());
        File dsl_exe= m_program("pipe", "mkfifo $1.tmp && exec 3<>$1.tmp && mv $1.tmp $1 && head -c 10 <&3 > $1.in && mv $1.in $1.out");
        String str_prefix= dsg_tmp.getRoot()+ "/HOB-PPPT-";
        long il_procid= dsl_jatexe.createprocess(dsl_exe.getParent(), "pipe", str_prefix);
        assertEquals(0, dsl_jatexe.connectproc(il_procid, 5000));
        assertTrue(dsl_jatexe.sendtoproc(il_procid, "hello".getBytes()));
        dsl_jatexe.disconnectproc(il_procid);
        assertEquals(0, dsl_jatexe.connectproc(il_procid, 5000));  // opens the pipe again
        assertTrue(dsl_jatexe.sendtoproc(il_procid, "again".getBytes()));
        dsl_jatexe.disconnectproc(il_procid);
        assertEquals("helloagain", new String(m_wait_for(new File(str_prefix+ Long.toHexString(il_procid)+ ".out"))));

        assertEquals(1011, dsl_jatexe.connectproc(il_procid+ 1, 100));
        m_program("nopipe", "exit 0");
        Thread.sleep(5);  // another process id
        assertEquals(1012, dsl_jatexe.connectproc(dsl_jatexe.createprocess(dsl_exe.getParent(), "nopipe", str_prefix), 300));

    }

}
