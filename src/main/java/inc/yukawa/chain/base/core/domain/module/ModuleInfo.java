package inc.yukawa.chain.base.core.domain.module;

/**
 * Information about a module: its name and version.
 */
public class ModuleInfo {

    private String name;
    private String version;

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
