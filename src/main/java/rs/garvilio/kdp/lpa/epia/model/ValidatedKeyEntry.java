package rs.garvilio.kdp.lpa.epia.model;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.x509.CertificateToken;

/**
 * Klasa koja podrzava kontejnere za jedan validiran privatni kljuc. Moguce je
 * odrediti da li je dati kljuc validan (sto znaci da je dobijen na osnovu
 * validno verifikovanog sertifikata), zatim uslove podataka koji su obuhvaceni
 * klasom i pristup informacijama o kljucu i sertifikatu.
 *
 */
public class ValidatedKeyEntry {

    private DSSPrivateKeyEntry privateKey;
    /**
     * Holds three states: null means not yet validated, which is different from false.
     */
    Boolean valid = null;
    /**
     * The invalid* texts are set only by callers, and toString reads only invalidResult.
     */
    String invalidResult;
    String invalidCondition;
    String invalidReason;

    /**
     * Konstruktor klase.
     *
     * @param key Privatni kljuc.
     */
    public ValidatedKeyEntry(DSSPrivateKeyEntry key) {
        privateKey = key;
        valid = null;
    }

    public DSSPrivateKeyEntry getPrivateKey() {
        return privateKey;
    }

    /**
     * Reads through to the wrapped key entry; nothing is cached here.
     */
    public CertificateToken getCertificateToken() {
        return privateKey.getCertificate();
    }

    public Boolean isValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }

    public String getInvalidResult() {
        return invalidResult;
    }

    public void setInvalidResult(String invalidResult) {
        this.invalidResult = invalidResult;
    }

    public String getInvalidCondition() {
        return invalidCondition;
    }

    public void setInvalidCondition(String invalidCondition) {
        this.invalidCondition = invalidCondition;
    }

    public String getInvalidReason() {
        return invalidReason;
    }

    public void setInvalidReason(String invalidReason) {
        this.invalidReason = invalidReason;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Null and false both print as invalid. A missing result prints as "nepoznato".
        if (Boolean.TRUE.equals(isValid())) {
            sb.append("validan");
        } else {
            sb.append("nevalidan - ").append(invalidResult == null ? "nepoznato" : invalidResult);
        }
        sb.append("] ").append(getCertificateToken().getSubjectShortName());
        return sb.toString();
    }
}
