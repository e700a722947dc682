/*
 * Process-wide holder for one ResourceBundle; getBundle returns null until setBundle has been
 * called.
 */
package rs.garvilio.kdp.lpa.epia;

import java.util.ResourceBundle;

public class GlobalRBundle {

    public static ResourceBundle bundle;

    public static ResourceBundle getBundle() {
        return bundle;
    }

    public static void setBundle(ResourceBundle bundle) {
        GlobalRBundle.bundle = bundle;
    }
}
