package app.location.data;

/**
 * One installed app as the engine request's app_info lists it: package name, type ("system" or
 * "user"), installer package, the configured permissions it requests (comma-separated) and its
 * signing certificate's digest algorithm and value. Unread parts are "".
 */
public final class AppInfo {
    private final String name;
    private final String type;
    private final String installer;
    private final String permissions;
    private final String signatureAlgo;
    private final String signature;

    public AppInfo(String name, String type, String installer, String permissions, String signatureAlgo, String signature) {
        this.name = name;
        this.type = type;
        this.installer = installer;
        this.permissions = permissions;
        this.signatureAlgo = signatureAlgo;
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getInstaller() {
        return installer;
    }

    public String getPermissions() {
        return permissions;
    }

    public String getSignatureAlgo() {
        return signatureAlgo;
    }

    public String getSignature() {
        return signature;
    }
}
