// Stand-in for HOB's common library class hob.tools.NarrowOptionPane (the real library can't be had):
// only the members that hob.ppp calls.
package hob.tools;

import javax.swing.JOptionPane;

public class NarrowOptionPane extends JOptionPane {

    private final int ing_max_chars;

    /** inp_max_chars: the most characters in a line of the message. */
    public NarrowOptionPane(int inp_max_chars) {

        ing_max_chars= inp_max_chars;

    }

    public int getMaxCharactersPerLineCount() {

        return ing_max_chars;

    }

    /** Index in getOptions() of the option the user chose, -1 when the dialog was closed without a choice. */
    public int m_get_user_selection() {

        Object dsl_value= getValue();
        Object[] dsrl_options= getOptions();
        for (int i= 0; (dsrl_options!= null) && (i < dsrl_options.length); i++) {

            if (dsrl_options[i].equals(dsl_value)) return i;

        }
        return -1;

    }

}
