/*
 * Root "validation-data" document: a version followed by the trusted-entities wrapper of
 * TrustEntity entries, in that order.
 */
package rs.garvilio.kdp.lpa.epia.model.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "validation-data")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"version", "trustEntityList"})
public class ValidationDatastore {

    // Has no annotation, so field access maps it to a "version" element; as a Double it stays null
    // when the element is missing.
    private Double version;

    // Each trusted-entity child becomes one TrustEntity; without the wrapper the list is null.
    @XmlElementWrapper(name = "trusted-entities")
    @XmlElement(name = "trusted-entity")
    private List<TrustEntity> trustEntityList;

    public Double getVersion() {
        return version;
    }

    public void setVersion(Double version) {
        this.version = version;
    }

    public List<TrustEntity> getTrustEntityList() {
        return trustEntityList;
    }

    public void setTrustEntityList(List<TrustEntity> trustEntityList) {
        this.trustEntityList = trustEntityList;
    }
}
