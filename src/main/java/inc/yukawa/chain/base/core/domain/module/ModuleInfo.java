/*
 * A name and version pair that JAXB binds by field, so the XML element names come from the field
 * names and not from the getters.
 */
package inc.yukawa.chain.base.core.domain.module;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Information about a module: its name and version.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ModuleInfo {

    private String name;
    private String version;

    /**
     * JAXB and Jackson need a no-argument constructor so they can create an instance before they
     * fill its fields.
     */
    public ModuleInfo() {
    }

    public ModuleInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
