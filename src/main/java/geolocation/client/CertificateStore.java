package geolocation.client;

import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.identity.DeviceIdentity;
import app.location.report.AppContext;
import app.location.report.GeoLogger;
import app.location.report.LocationXml;
import network.ApiClient;
import network.ResponseHandler;

/**
 * What a valid licence gives for the configuration service: its URL, API key and token, and the
 * licence's CA certificates (GeolocationClient.setLicense fills them). requestConfiguration posts
 * LocationXml.buildConfigRequest to the URL and hands the parsed LocationSettings to the handler as
 * message 113; a failed exchange arrives there as an error LocationSettings (connectionType
 * NETWORK_CONNECTION or SERVER_COMMUNICATION), which GeolocationClient retries.
 *
 * The reply read: any root element holding {@code <setting id="KEY" value="..."/>} elements (the
 * value may also be the element's text), one per ConfigKey; a key that is missing, or an integer
 * outside its ConfigKey bounds, keeps the ConfigKey default. The setting "system_error_codes" holds
 * {@code <error code="603" message="..." retry="1"/>} entries. A root attribute error_code other
 * than 0 (with error_message) makes the reply a server error.
 */
public final class CertificateStore {
    public String url;
    public String apiKey;
    public String token;
    public List<X509Certificate> certificates;

    public final void requestConfiguration(final GeolocationClient.MessageHandler handler, int timeoutMillis) {
        final String deviceId = DeviceIdentity.getDeviceId();
        String request = LocationXml.buildConfigRequest(apiKey, token, deviceId);
        Observer observer = new Observer() {
            @Override
            public void update(Observable observable, Object result) {
                LocationSettings settings;
                if (result instanceof LocationSettings) {
                    settings = (LocationSettings) result;
                } else if (result instanceof String) {
                    // ApiClient answers this way when the device has no network.
                    settings = new LocationSettings(ErrorCode.NETWORK_CONNECTION, "", ErrorCode2.NO_INTERNET,
                            ErrorCode.NETWORK_CONNECTION.message);
                } else {
                    settings = new LocationSettings(ErrorCode.SERVER_COMMUNICATION, "", ErrorCode2.NONE,
                            ErrorCode.SERVER_COMMUNICATION.message);
                }
                Message message = Message.obtain();
                message.what = 113;
                message.obj = settings;
                handler.sendMessage(message);
            }
        };
        new ApiClient(AppContext.getContext(), observer).fetchConfiguration(new ConfigurationParser(this, deviceId),
                url, timeoutMillis, request);
    }

    /**
     * Turns the configuration reply into LocationSettings.
     */
    public static final class ConfigurationParser implements ResponseHandler {
        public final CertificateStore store;
        public final String deviceId;

        public ConfigurationParser(CertificateStore store, String deviceId) {
            this.store = store;
            this.deviceId = deviceId;
        }

        @Override
        public final Object parse(InputStream responseStream, ErrorCode errorCode, ErrorCode2 errSubCode) {
            if (errorCode != ErrorCode.NONE || responseStream == null) {
                ErrorCode failure = errorCode != ErrorCode.NONE ? errorCode : ErrorCode.SERVER_COMMUNICATION;
                return new LocationSettings(failure, "", errSubCode, failure.message);
            }
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document document = factory.newDocumentBuilder().parse(responseStream);
                Element root = document.getDocumentElement();
                String serverError = root.getAttribute("error_code");
                if (!TextUtils.isEmpty(serverError) && !"0".equals(serverError)) {
                    String message = root.getAttribute("error_message");
                    GeoLogger.logError("Configuration server error " + serverError + ": " + message);
                    return new LocationSettings(ErrorCode.SERVER_COMMUNICATION, serverError, ErrorCode2.NONE, message);
                }
                Map<String, String> values = new HashMap<>();
                SparseArray<String[]> systemErrors = new SparseArray<>();
                NodeList settings = document.getElementsByTagName("setting");
                for (int i = 0; i < settings.getLength(); i++) {
                    Element setting = (Element) settings.item(i);
                    String id = setting.getAttribute("id");
                    if ("system_error_codes".equals(id)) {
                        NodeList errors = setting.getElementsByTagName("error");
                        for (int j = 0; j < errors.getLength(); j++) {
                            Element error = (Element) errors.item(j);
                            try {
                                systemErrors.put(Integer.parseInt(error.getAttribute("code").trim()),
                                        new String[]{error.getAttribute("message"), error.getAttribute("retry")});
                            } catch (NumberFormatException e) {
                                GeoLogger.logWarn("Can not parse system error code " + error.getAttribute("code"));
                            }
                        }
                    } else if (setting.hasAttribute("value")) {
                        values.put(id, setting.getAttribute("value"));
                    } else {
                        values.put(id, setting.getTextContent());
                    }
                }
                return toSettings(values, systemErrors);
            } catch (Exception e) {
                GeoLogger.logThrowable(e, "Can not parse the configuration. Details: {0}", e.getMessage());
                return new LocationSettings(ErrorCode.SERVER_COMMUNICATION, e.getMessage(), ErrorCode2.NONE,
                        ErrorCode.SERVER_COMMUNICATION.message);
            }
        }

        public final LocationSettings toSettings(Map<String, String> values, SparseArray<String[]> systemErrors) {
            Values v = new Values(values);
            LocationSettings settings = new LocationSettings(
                    v.text(ConfigKey.engine_url), v.text(ConfigKey.engine_ip_url), deviceId,
                    v.flag(ConfigKey.detect_ip_by_engine), v.decimal(ConfigKey.wifi_acc_limit), store.certificates,
                    v.number(ConfigKey.engine_ip_timeout), v.list(ConfigKey.log_mac_addresses),
                    v.flag(ConfigKey.android_submit_non_error_logs), v.flag(ConfigKey.android_wifi_info),
                    v.number(ConfigKey.android_min_wifiap_alert), v.number(ConfigKey.android_scanning_interval),
                    v.number(ConfigKey.android_rescanning_attempts_count),
                    v.number(ConfigKey.retransmission_attempts_count), v.number(ConfigKey.android_scanning_interval),
                    v.number(ConfigKey.android_rescanning_attempts_count), v.number(ConfigKey.android_submit_wifi_aps),
                    v.number(ConfigKey.android_auto_wifi_on), v.number(ConfigKey.android_disabled_alert_mode),
                    v.number(ConfigKey.android_min_wifiap_alert), v.number(ConfigKey.android_indoor_beacon_scanning_time),
                    v.number(ConfigKey.android_primary_celltower_record_period),
                    v.number(ConfigKey.android_max_wifi_accuracy), v.flag(ConfigKey.android_enable_hmac),
                    v.flag(ConfigKey.android_proxy_info), v.flag(ConfigKey.android_send_interface_addresses),
                    v.flag(ConfigKey.android_compat_mock), v.flag(ConfigKey.android_detect_cache_mock),
                    v.number(ConfigKey.android_enable_indoor_geolocation), v.number(ConfigKey.auto_turn_on_bluetooth),
                    v.number(ConfigKey.engine_timeout), v.number(ConfigKey.G_method_timeout),
                    v.flag(ConfigKey.android_indoor_submit_with_no_data), v.flag(ConfigKey.android_submit_cpu_info),
                    v.text(ConfigKey.android_rooted_rom_key), v.text(ConfigKey.indoor_android_url_txpower),
                    v.text(ConfigKey.indoor_android_url_coefficient),
                    v.flag(ConfigKey.android_submit_installed_packages), v.flag(ConfigKey.android_rom_build_info),
                    v.flag(ConfigKey.android_ports_info), v.text(ConfigKey.android_safetynet_api_key),
                    v.text(ConfigKey.android_safetynet_verification_url),
                    v.number(ConfigKey.android_minimum_scanning_interval), v.number(ConfigKey.android_max_gps_accuracy),
                    v.flag(ConfigKey.android_enable_indoor_geolocation), v.flag(ConfigKey.android_submit_network_provider),
                    v.flag(ConfigKey.android_gsm_geolocation_by_engine),
                    v.flag(ConfigKey.android_enable_user_input_restrictions), v.flag(ConfigKey.android_honey_pot),
                    v.flag(ConfigKey.android_check_safetynet), v.text(ConfigKey.android_safetynet_api_key),
                    v.text(ConfigKey.android_safetynet_verification_url), v.number(ConfigKey.android_get_usage_apps),
                    v.text(ConfigKey.android_phone_number_input_restrictions),
                    v.text(ConfigKey.android_reason_input_restrictions),
                    v.text(ConfigKey.android_user_id_input_restrictions),
                    v.text(ConfigKey.android_custom_field_input_restrictions), v.text(ConfigKey.android_su_path),
                    v.text(ConfigKey.android_root_disabled_method), v.text(ConfigKey.android_collected_device_features),
                    v.text(ConfigKey.android_monitoring_regions), v.flag(ConfigKey.android_trueip_over_cellular),
                    v.flag(ConfigKey.android_indoor_collect_data_periodic),
                    v.flag(ConfigKey.android_indoor_restart_ble_scanning), v.flag(ConfigKey.android_reuse_unchanged_data),
                    v.number(ConfigKey.android_indoor_collect_data_periodic),
                    v.flag(ConfigKey.android_submit_non_error_logs), v.flag(ConfigKey.android_use_network_provider),
                    v.flag(ConfigKey.android_trueip_over_cellular), v.flag(ConfigKey.android_indoor_restart_ble_scanning),
                    v.text(ConfigKey.android_app_info_type), v.text(ConfigKey.android_app_info_permissions),
                    systemErrors, v.text(ConfigKey.android_monitoring_regions), v.flag(ConfigKey.android_check_dns),
                    v.text(ConfigKey.android_api_level_configurations), v.flag(ConfigKey.android_check_safetynet),
                    v.flag(ConfigKey.android_check_safetynet), v.number(ConfigKey.android_maximum_retry_time),
                    v.number(ConfigKey.android_submit_non_error_logs), v.number(ConfigKey.android_passive_location_limit),
                    v.text(ConfigKey.android_non_critical_tags));
            settings.scanMode = v.number(ConfigKey.android_indoor_enable_scan_location_data);
            settings.beaconUuid = v.text(ConfigKey.ibeacon_uuid_list);
            settings.maxBeaconScanningInterval = v.number(ConfigKey.android_indoor_max_beacon_scanning_interval);
            settings.performCallback = v.flag(ConfigKey.android_indoor_return_successful_response);
            settings.requireBackgroundLocation = v.flag(ConfigKey.android_require_background_location_permission);
            settings.useNetwork = v.flag(ConfigKey.android_use_network_provider);
            return settings;
        }
    }

    /**
     * Reads reply values by ConfigKey, falling back to the key's default.
     */
    public static final class Values {
        public final Map<String, String> values;

        public Values(Map<String, String> values) {
            this.values = values;
        }

        public final String text(ConfigKey key) {
            String value = values.get(key.key);
            if (value != null) {
                return value.trim();
            }
            return key.value instanceof String ? (String) key.value : String.valueOf(key.value);
        }

        public final int number(ConfigKey key) {
            int fallback = key.value instanceof Integer ? (Integer) key.value : 0;
            String value = values.get(key.key);
            if (value == null) {
                return fallback;
            }
            try {
                int parsed = Integer.parseInt(value.trim());
                if (key.valueType == 0 && (parsed < key.minValue || parsed > key.maxValue)) {
                    GeoLogger.logWarn("Configuration value out of range: " + key.key + "=" + parsed);
                    return fallback;
                }
                return parsed;
            } catch (NumberFormatException e) {
                GeoLogger.logWarn("Configuration value is not a number: " + key.key + "=" + value);
                return fallback;
            }
        }

        /**
         * An integer key above 0, or a text key "1"/"true", is on.
         */
        public final boolean flag(ConfigKey key) {
            if (key.valueType == 0) {
                return number(key) > 0;
            }
            String value = text(key);
            return "1".equals(value) || "true".equalsIgnoreCase(value);
        }

        public final double decimal(ConfigKey key) {
            try {
                return Double.parseDouble(text(key));
            } catch (NumberFormatException e) {
                return 0.0D;
            }
        }

        public final List<String> list(ConfigKey key) {
            String value = text(key);
            return TextUtils.isEmpty(value) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(",")));
        }
    }
}
