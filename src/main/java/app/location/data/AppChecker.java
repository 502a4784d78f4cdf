package app.location.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What one collection run found among the installed apps: the apps the app_info settings select
 * and the user apps that ask for mock-location access. Filled by DeviceUtils.parseCertificates;
 * a new checker is empty.
 */
public final class AppChecker {
    private final List<AppInfo> installedAppInfos = new ArrayList<>();
    private final List<String> mockLocationApps = new ArrayList<>();

    public List<AppInfo> getInstalledAppInfos() {
        return installedAppInfos;
    }

    public List<String> getMockLocationApps() {
        return mockLocationApps;
    }
}
