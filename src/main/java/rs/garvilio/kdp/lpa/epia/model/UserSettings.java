/*
 * Maps the "user-settings" XML document to a list of per-authority token entries, each carrying
 * its own custom PKCS#11 connection entries. getCustomConnectionList reads the entry for one
 * authority. addTokenConnection creates the list and the entry as needed, then either replaces a
 * connection with the same alias or appends it, and sets the dirty flag. The dirty flag lives only
 * in memory, and save always throws, so persisting changes has to happen elsewhere.
 */
package rs.garvilio.kdp.lpa.epia.model;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import rs.garvilio.kdp.lpa.epia.model.xml.Pkcs11ConnectionInfo;

@XmlRootElement(name = "user-settings")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserSettings {

    /**
     * Left out of the XML and starts false; only addTokenConnection or setDirty change it, so
     * callers can tell whether the loaded settings were modified.
     */
    @XmlTransient
    private boolean dirty = false;

    @XmlElementWrapper(name = "token-list")
    @XmlElement(name = "token")
    private List<UserTokenSettings> tokenList;

    public List<UserTokenSettings> getTokenList() {
        return tokenList;
    }

    public void setTokenList(List<UserTokenSettings> tokenList) {
        this.tokenList = tokenList;
    }

    /**
     * Always throws UnsupportedOperationException, because these base settings cannot be written
     * back.
     */
    public void save() {
        throw new UnsupportedOperationException("Snimanje nije podrzano u osnovim korisnickim podesavanjima.");
    }

    /**
     * Returns null when there is no token list or no entry for the authority, and also when the
     * matching entry has no connection list yet.
     */
    public List<Pkcs11ConnectionInfo> getCustomConnectionList(SerbianCertificationAuthority id) {
        if (tokenList != null) {
            for (UserTokenSettings nextSet : tokenList) {
                // Authorities are compared with ==, and the first matching entry is used.
                if (nextSet.getId() == id) {
                    return nextSet.getCustomConnectionList();
                }
            }
        }
        return null;
    }

    public void addTokenConnection(SerbianCertificationAuthority id, Pkcs11ConnectionInfo newPkcs) {
        if (tokenList == null) {
            tokenList = new ArrayList<>();
        }
        // Stays true only if no entry for this authority exists, which triggers creation of a new
        // entry after the loop.
        boolean addNew = true;
        for (UserTokenSettings nextToken : tokenList) {
            if (nextToken.getId() == id) {
                if (nextToken.getCustomConnectionList() == null) {
                    nextToken.setCustomConnectionList(new ArrayList<>());
                }
                // A list iterator lets a match be replaced in place with set, keeping its
                // position: with aliases [A, B] and a new B', the list becomes [A, B'].
                ListIterator<Pkcs11ConnectionInfo> infoIterator = nextToken.getCustomConnectionList().listIterator();
                while (infoIterator.hasNext()) {
                    Pkcs11ConnectionInfo nextInfo = infoIterator.next();
                    if (nextInfo.getAlias().equals(newPkcs.getAlias())) {
                        infoIterator.set(newPkcs);
                        addNew = false;
                        break;
                    }
                }
                if (addNew) {
                    nextToken.getCustomConnectionList().add(newPkcs);
                }
                // Cleared even after an append, so the block after the loop does not add a second
                // entry for the same authority.
                addNew = false;
                dirty = true;
                break;
            }
        }
        if (addNew) {
            // Reached when the list was empty or held no entry for the authority; the new entry
            // starts with just this connection.
            UserTokenSettings newSet = new UserTokenSettings(id);
            newSet.setCustomConnectionList(new ArrayList<>());
            newSet.getCustomConnectionList().add(newPkcs);
            tokenList.add(newSet);
            dirty = true;
        }

    }

    /**
     * @return the dirty
     */
    @XmlTransient
    public boolean isDirty() {
        return dirty;
    }

    /**
     * @param dirty the dirty to set
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @XmlRootElement(name = "token")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(propOrder = {"id", "customConnectionList"})
    public static class UserTokenSettings {

        @XmlElement(required = true)
        private SerbianCertificationAuthority id;

        @XmlElementWrapper(name = "custom-pkcs-list", required = false)
        @XmlElement(name = "pkcs11", required = false)
        private List<Pkcs11ConnectionInfo> customConnectionList;

        // JAXB needs the no-arg constructor to create entries when reading XML.
        public UserTokenSettings() {
        }

        public UserTokenSettings(SerbianCertificationAuthority id) {
            this.id = id;
        }

        /**
         * @return the id
         */
        public SerbianCertificationAuthority getId() {
            return id;
        }

        /**
         * @param id the id to set
         */
        public void setId(SerbianCertificationAuthority id) {
            this.id = id;
        }

        /**
         * @return the customConnectionList
         */
        public List<Pkcs11ConnectionInfo> getCustomConnectionList() {
            return customConnectionList;
        }

        /**
         * @param customConnectionList the customConnectionList to set
         */
        public void setCustomConnectionList(List<Pkcs11ConnectionInfo> customConnectionList) {
            this.customConnectionList = customConnectionList;
        }
    }

}
