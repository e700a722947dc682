/*
 * UserSettings subclass whose save() hands off to KDPApplication.saveUserSettings(); the copying
 * constructor carries over only the token list.
 */
package rs.garvilio.kdp.lpa.epia;

import rs.garvilio.kdp.lpa.epia.model.UserSettings;

public class EPIAUserSettings extends UserSettings {

    public EPIAUserSettings (UserSettings settings) {
        super();
        this.setTokenList(settings.getTokenList());
    }

    public EPIAUserSettings () {
        super();
    }

    @Override
    public void save() {
        KDPApplication.saveUserSettings();
    }

}
