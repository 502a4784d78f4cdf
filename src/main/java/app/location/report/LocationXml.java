/*
 * Builds the XML exchanged with a geolocation server using the JDK DOM and transform APIs, and
 * flattens the server's XML reply into a map. appendLocationProviders is the main entry point: it
 * first attaches a diagnostic simulation block via appendSimulationData, then one tag per
 * reporting provider, then fallback status tags for missing gsm, wifi and gps data, then
 * significant locations. Each section is built in its own try block, and failures go through
 * handleTagError, which either logs or throws UnexpectedException; logged tag names are collected
 * in the caller's error list. The static errorCode is set to 8 by parseServerResponse when parsing
 * fails, and fillLocationAttributes copies it into location tags.
 */
package app.location.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.location.CellInfo;
import app.location.NmeaLocation;
import app.location.SatelliteInfo;
import app.location.WifiAccessPoint;

import geolocation.client.ConfigKey;
import geolocation.client.UnexpectedException;
import app.location.sample.LocationSample;
import app.location.sample.SampleSet;

/**
 * All members are static, so callers share the two public fields; every append method writes into
 * a Document the caller supplies and returns nothing.
 */
public final class LocationXml {
  /**
   * Read by appendSimulationData to fill the usb_connection text with "1" or "0". This class never
   * assigns it, so it stays false until other code sets it.
   */
  public static boolean usbConnected;
  /**
   * Written as 8 by parseServerResponse on a parse failure and copied into the err attribute by
   * fillLocationAttributes. Nothing here resets it, so after one failed parse the value stays in
   * every later location tag until other code changes it.
   */
  public static int errorCode;

  /**
   * Builds a conf_req root carrying akey, token, mac and the device API level, with a settings
   * child listing the settings to request, and serializes it with a default Transformer. Parser
   * and transformer errors are logged, not thrown, and the method returns whatever text the writer
   * holds.
   */
  @SuppressLint("NewApi")
  public static String buildConfigRequest(String settingKey, String deviceId, String sessionId) {
    String xml = "";
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    StringWriter sw = null;
    try {
      Document dXml = factory.newDocumentBuilder().newDocument();
      Element nXml = dXml.createElement("conf_req");
      nXml.setAttribute("akey", settingKey);
      nXml.setAttribute("token", deviceId);
      nXml.setAttribute("mac", sessionId);
      nXml.setAttribute("api_level", String.valueOf(Build.VERSION.SDK_INT));
      Node settings = dXml.createElement("settings");
      // One setting per ConfigKey constant, in values() order, with the constant's key field as
      // id. For example, three constants give three settings here plus the fixed one appended
      // below.
      for (ConfigKey key : ConfigKey.values()) {
        Element setting = dXml.createElement("setting");
        setting.setAttribute("id", key.key);
        settings.appendChild(setting);
      }
      // Added after the loop, so system_error_codes is always the last setting and is the only one
      // with a solution attribute.
      Element setting = dXml.createElement("setting");
      setting.setAttribute("id", "system_error_codes");
      setting.setAttribute("solution", "android");
      settings.appendChild(setting);

      nXml.appendChild(settings);
      dXml.appendChild(nXml);

      TransformerFactory tf = TransformerFactory.newInstance();
      Transformer transformer = tf.newTransformer();
      sw = new StringWriter();
      StreamResult result = new StreamResult(sw);
      DOMSource source = new DOMSource(dXml);
      transformer.transform(source, result);
    } catch (ParserConfigurationException e) {
      GeoLogger.logThrowable(e,
          "An exception occurred while creating a config request. Details: {0}",
          e.getMessage());
    } catch (TransformerConfigurationException e) {
      GeoLogger.logThrowable(e,
          "An exception occurred while creating a config request. Details: {0}",
          e.getMessage());
    } catch (TransformerException e) {
      GeoLogger.logThrowable(e,
          "An exception occurred while creating a config request. Details: {0}",
          e.getMessage());
    }
    // sw is null only when an exception was thrown before the writer was created; in that case xml
    // keeps its empty initial value.
    if (sw != null) {
      xml = sw.toString();
    }
    try {
      sw.close();
    } catch (IOException e) {
      GeoLogger.logThrowable(e,
          "An exception occured while creating a config request. Details: {0}",
          e.getMessage());
    }
    return xml;
  }

  /**
   * Maps a sample's provider name to a short code by substring matching, checked in this order:
   * network gives "NP", fused gives "GP (Version: x)", gps gives "SP", ExternalLocationProvider
   * gives "EP", and anything else gives "U". Because contains() is used, the first matching check
   * wins for a name that contains several of these words. Callers pass the result to
   * fillLocationAttributes, which writes it as the id attribute.
   */
  public static String providerCode(LocationSample s) {
    String pc = "U";
    if (s.getProvider().contains(LocationManager.NETWORK_PROVIDER)) {
      pc = "NP";
    } else if (s.getProvider().contains("fused")) {
      String googlePlayServicesVersion = "Unknow";
      Context context = AppContext.getContext();
      // Any failure to read the package info (for example, the package is not installed) is caught
      // and logged, and the version keeps its default text. The code then reads "GP (Version:
      // <default>)".
      try {
        googlePlayServicesVersion =
            context.getPackageManager().getPackageInfo("com.google.android.gms",
                0).versionName;
      } catch (Exception e) {
        e.printStackTrace();
        GeoLogger.logThrowable(e,
            "Coudln't get Google Play Services version. Details: {0}",
            e.getMessage());
      }
      // For example, a versionName of "21.3" produces "GP (Version: 21.3)".
      pc = new StringBuilder().append("GP (Version: ").append(googlePlayServicesVersion).append(")")
          .toString();
    } else if (s.getProvider().contains(LocationManager.GPS_PROVIDER)) {
      pc = "SP";
    } else if (s.getProvider().contains("ExternalLocationProvider")) {
      pc = "EP";
    }
    return pc;
  }

  /**
   * Always appends exactly one extras element to parent, which stays empty when the location or
   * its bundle is null. Each bundle key becomes a child whose text is the value concatenated with
   * "", so a null value is written as the text "null".
   */
  public static void appendExtras(Document xml, Location l, Element parent) {
    Node extras = xml.createElement("extras");
    if (l != null && l.getExtras() != null) {
      BaseBundle locationExtras = l.getExtras();
      for (String key : locationExtras.keySet()) {
        Object value = locationExtras.get(key);
        try {
          // A key like "name:a:b" becomes <name pf1="a" pf2="b">
          String[] parts = key.split(":");
          Element extraDataEl = xml.createElement(parts[0]);
          for (int i = 1; i < parts.length; i++) {
            extraDataEl.setAttribute("pf" + i, parts[i]);
          }
          extraDataEl.appendChild(xml.createTextNode(value + ""));
          extras.appendChild(extraDataEl);
        } catch (Exception e) {
          GeoLogger.logWarn("Can not get location extras data. Details: "
              + e.getMessage());
        }
      }
    }
    parent.appendChild(extras);
  }

  /**
   * Builds the provider part of a report into response in a fixed order: the simulation block, one
   * element per reported tag (gps, gsm, wifi), a gsm fallback, wifi and gps status tags, then
   * significant locations. When there are no recent samples, only the wifi and gps status tags are
   * added. Tolerated failures add the tag name to error; others escape as UnexpectedException from
   * handleTagError.
   */
  public static void appendLocationProviders(Document xml, Element response,
      List<String> error, List<String> requestedProviders,
      Map<String, Location> cellLocations,
      Map<String, SampleSet> recentSamples, NmeaLocation nmeaData,
      Map<String, String> appsInLocation,
      Map<String, Map<String, Object>> lastAutoStartEvents,
      Map<Integer, SatelliteInfo> satellites,
      List<NetConnections.Connection> transportInfo,
      int flp_externalAccuracy, boolean reportGsm, long timestamp,
      boolean prefetchSSIDs, boolean adapterAutoOn, List<CellInfo> cellInfo,
      boolean reportJamming, int requestAttempt, boolean collectROMInfo,
      String preferSource, boolean wifiNeglectedNumber,
      List<String> updates, int significantLocationsErr) throws UnexpectedException {
    // Runs first, and may remove ExternalLocationProvider from recentSamples when that provider
    // reported a failure. Everything below therefore sees the map after that removal, including
    // the emptiness check and the containsKey test for the external provider.
    appendSimulationData(xml, response, error, requestedProviders, cellLocations,
        recentSamples, nmeaData, cellInfo, appsInLocation,
        lastAutoStartEvents, satellites, transportInfo, reportJamming,
        requestAttempt, collectROMInfo, preferSource);
    if (recentSamples != null && recentSamples.size() > 0) {
      recentSamples.containsKey(LocationManager.NETWORK_PROVIDER);
      // Used below so that the network set is dropped when a fused set also exists, unless
      // wifiNeglectedNumber reverses the preference.
      boolean hasFused = recentSamples.containsKey("fused");
      boolean gsmReported = false;
      boolean wifiScanned = false;
      // Holds the tag names already written, so at most one element per tag name is added. Several
      // providers can map to the same tag, and the first one, in the map's iteration order, wins.
      HashSet<String> sources = new HashSet<String>();
      for (String provider : recentSamples.keySet()) {
        GeoLogger.logInfo(String.format("Current location provider is [%s]", provider));
        SampleSet v = recentSamples.get(provider);
        LocationSample s = v.getLatest();
        // Starts as gsm, so a provider that is not gps and not reclassified as wifi below is
        // written as a gsm tag. This includes ExternalLocationProvider and network or fused sets
        // with poor accuracy.
        String tagName = "gsm";
        // An inactive latest sample is skipped entirely: it writes no tag, does not set
        // gsmReported and does not mark wifi as scanned.
        if (!s.active) {
          continue;
        }
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
          tagName = "gps";
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER) ||
            provider.equals("fused")) {
          // Report only one of the network and fused providers
          if (wifiNeglectedNumber ? provider.equals("fused")
              : provider.equals(LocationManager.NETWORK_PROVIDER) && hasFused) {
            // When wifiNeglectedNumber is true, fused is always skipped. When it is false, network
            // is skipped only when a fused set exists, so fused is the one kept.
            continue;
          }
          // Accuracy falls back to 0 when the sample has no location, and 0 passes the threshold
          // test. For example, with a threshold of 50, accuracy 35.0 becomes wifi, while 80.0
          // stays gsm unless an external provider set exists and reportGsm is false.
          float accuracy = 0;
          if (s.location != null) {
            accuracy = s.location.getAccuracy();
          }
          boolean wifiEnabled = accuracy <= flp_externalAccuracy;
          if (wifiEnabled
              || (recentSamples.containsKey("ExternalLocationProvider") && !reportGsm)) {
            tagName = "wifi";
          }
        }
        if (!sources.contains(tagName)) {
          try {
            Element locTag = xml.createElement(tagName);
            // The provider code becomes the id attribute. fillLocationAttributes reads s.location
            // directly, so a sample without a location fails here and is handled by the catch
            // below.
            fillLocationAttributes(locTag, s, providerCode(s), lastAutoStartEvents);
            boolean isWifi = tagName.equals("wifi");
            if (isWifi) {
              wifiScanned = true;
              // wifiScanned is set even without prefetchSSIDs. The ts attribute and the access
              // point list are attached only when prefetching is on.
              if (prefetchSSIDs) {
                locTag.setAttribute("ts", String.valueOf(timestamp));
                appendWifiAccessPoints(xml, locTag, adapterAutoOn);
              }
            }
            response.appendChild(locTag);
            sources.add(tagName);
          } catch (Exception e) {
            handleTagError(tagName, e, requestedProviders);
            error.add(tagName);
          }
        }
        // Set whenever a gsm tag was attempted, even if it was skipped as a duplicate or failed to
        // build. In that case the fallback below is not added.
        if (tagName.equals("gsm")) {
          gsmReported = true;
        }
      }
      // The fallback gsm tag has only an err attribute: "203" when the network provider is
      // enabled, "204" otherwise.
      if (!gsmReported && !sources.contains("gsm") && reportGsm) {
        try {
          Element tagGsm = xml.createElement("gsm");
          LocationManager m = (LocationManager)
              AppContext.getSystemService(Context.LOCATION_SERVICE);
          String err =
              m.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? "203" :
                  "204";
          tagGsm.setAttribute("err", err);
          response.appendChild(tagGsm);
          sources.add("gsm");
        } catch (Exception e) {
          handleTagError("gsm", e, requestedProviders);
          error.add("gsm");
        }
      }
      // When a wifi tag was written, appendWifiStatus returns at once and adds nothing.
      boolean hasAdded = sources.contains("wifi");
      try {
        // The last argument tells appendWifiStatus whether a network-type set exists; only network
        // counts when wifiNeglectedNumber is true, and network or fused otherwise. With such a
        // set, a status tag without err is added only if no wifi tag was attempted. Without one,
        // the status tag always carries an err code.
        if (wifiNeglectedNumber) {
          if (recentSamples.containsKey(LocationManager.NETWORK_PROVIDER)) {
            if (!wifiScanned) {
              appendWifiStatus(hasAdded, xml, response,
                  adapterAutoOn, prefetchSSIDs, true);
            }
          } else {
            appendWifiStatus(hasAdded, xml, response,
                adapterAutoOn, prefetchSSIDs, false);
          }
        } else {
          if (recentSamples.containsKey(LocationManager.NETWORK_PROVIDER) ||
              recentSamples.containsKey("fused")) {
            if (!wifiScanned) {
              appendWifiStatus(hasAdded, xml, response,
                  adapterAutoOn, prefetchSSIDs, true);
            }
          } else {
            appendWifiStatus(hasAdded, xml, response,
                adapterAutoOn, prefetchSSIDs, false);
          }
        }
      } catch (Exception e) {
        handleTagError("wifi", e, requestedProviders);
        error.add("wifi");
      }
      // A gps status tag is added only when there is no gps set at all. A gps set whose latest
      // sample was inactive adds neither a gps tag nor a status tag.
      boolean hasGpsAdded = sources.contains("gps");
      try {
        if (!recentSamples.containsKey(LocationManager.GPS_PROVIDER)) {
          appendGpsStatus(hasGpsAdded, xml, response);
        }
      } catch (Exception e) {
        handleTagError("gps", e, requestedProviders);
        error.add("gps");
      }
      try {
        // Added last. Null updates add nothing, and a malformed update string fails here and is
        // routed through handleTagError.
        appendSignificantLocations(xml, response, updates, significantLocationsErr);
      } catch (Exception e) {
        handleTagError("significant_locations", e, requestedProviders);
        error.add("significant_locations");
      }
    } else {
      try {
        appendWifiStatus(false, xml, response, adapterAutoOn,
            prefetchSSIDs, false);
      } catch (Exception e) {
        handleTagError("wifi", e, requestedProviders);
        error.add("wifi");
      }
      try {
        appendGpsStatus(false, xml, response);
      } catch (Exception e) {
        handleTagError("gps", e, requestedProviders);
        error.add("gps");
      }
    }
  }

  /**
   * Writes one satellite element per map entry, in the map's iteration order, into a satellites
   * wrapper. The map must not be null, because entrySet is called unguarded.
   */
  public static void appendSatellites(Document xml,
      Element response,
      Map<Integer, SatelliteInfo> satellites) {
    Element satellitesElement = xml.createElement("satellites");
    int satellitesUsed = 0;
    for (Map.Entry<Integer, SatelliteInfo> satellite : satellites.entrySet()) {
      SatelliteInfo satInfo = satellite.getValue();
      Element satelliteElement = xml.createElement("satellite");
      satelliteElement.setAttribute("prn", satInfo.prn + "");
      satelliteElement.setAttribute("snr", satInfo.snr + "");
      satelliteElement.setAttribute("svid", satInfo.index + "");
      satelliteElement.setAttribute("cn", satInfo.drift + "");
      // Stays "unsupported" when CompatCheck reports no constellation support. Otherwise count 1
      // to 6 map to the names below, so count 3 gives GLONASS, and any other value, such as 0,
      // gives "unknown".
      String constellation = "unsupported";
      if (CompatCheck.isConstellationSupported()) {
        switch (satInfo.count) {
          case 1:
            constellation = "GPS";
            break;
          case 2:
            constellation = "SBAS";
            break;
          case 3:
            constellation = "GLONASS";
            break;
          case 4:
            constellation = "QZSS";
            break;
          case 5:
            constellation = "BEIDOU";
            break;
          case 6:
            constellation = "GALILEO";
            break;
          default:
            constellation = "unknown";
        }
      }
      satelliteElement.setAttribute("constellation", constellation);
      satelliteElement.setAttribute("azimuth", satInfo.azimuth + "");
      satelliteElement.setAttribute("elevation", satInfo.elevation + "");
      satelliteElement.setAttribute("almanac", satInfo.hasAlmanac ? "1" : "0");
      satelliteElement.setAttribute("ephemeris", satInfo.hasEphemeris ? "1" : "0");
      String usedInFix = "0";
      // Counts the satellites used in the fix. For example, 5 of 8 used gives
      // used_in_fix_count="5" on the wrapper, set after the loop so it covers every child.
      if (satInfo.usedInFix) {
        satellitesUsed++;
        usedInFix = "1";
      }
      satelliteElement.setAttribute("used_in_fix", usedInFix);
      satellitesElement.appendChild(satelliteElement);
    }
    satellitesElement.setAttribute("used_in_fix_count", satellitesUsed + "");
    response.appendChild(satellitesElement);
  }

  /**
   * Reads the WifiManager's latest scan results; no new scan is started here. It always sets wps
   * on parent to the number of results, 0 when there are none, and adds access_points only when at
   * least one result exists.
   */
  public static void appendWifiAccessPoints(Document xml,
      Element parent,
      boolean adapterAutoOn) {
    List<WifiAccessPoint> wfpList = null;
    WifiManager wifiMgr = (WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE);

    List<ScanResult> results = wifiMgr.getScanResults();
    if (results != null && results.size() != 0) {
      wfpList = new ArrayList<WifiAccessPoint>();
      for (ScanResult sr : results) {
        // ScanResult.timestamp is in microseconds since boot
        long age = (SystemClock.elapsedRealtime() - sr.timestamp / 1000);
        // BSSID is upper-cased with a fixed locale so the result does not depend on the device
        // language.
        WifiAccessPoint wfp = new WifiAccessPoint(sr.BSSID.toUpperCase(Locale.ENGLISH),
            sr.level, age, sr.frequency, sr.SSID);
        wfpList.add(wfp);
      }
    }
    int wps = 0;
    if (wfpList != null) {
      wps = wfpList.size();
    }
    parent.setAttribute("wps", String.valueOf(wps));
    if (wfpList != null) {
      Element wifiElement = xml.createElement("access_points");
      wifiElement.setAttribute("adapter_auto_on", adapterAutoOn ? "1" : "0");
      for (WifiAccessPoint wfp : wfpList) {
        Element apElement = xml.createElement("ap");
        apElement.setAttribute("macAddress", wfp.macAddress);
        apElement.setAttribute("signalStrength", String.valueOf(wfp.signalStrength));
        apElement.setAttribute("age", String.valueOf(wfp.age));
        apElement.setAttribute("frequency", String.valueOf(wfp.frequency));
        String filteredSSID = null;
        if (wfp.ssid != null) {
          filteredSSID = wfp.ssid.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD" +
              "\\u1000-\\u10FF]", "?");
        }
        apElement.setAttribute("ssid", filteredSSID);
        wifiElement.appendChild(apElement);
      }
      parent.appendChild(wifiElement);
    }
  }

  /**
   * Writes the position, the trigger code passed by the caller, the current static errorCode and a
   * time offset onto parent. s.location must be non-null.
   */
  public static void fillLocationAttributes(Element parent, LocationSample s,
      String triggerName, Map<String, Map<String, Object>>
      lastTriggeredEvents) {
    parent.setAttribute("lat", String.valueOf(s.location.getLatitude()));
    parent.setAttribute("lon", String.valueOf(s.location.getLongitude()));
    parent.setAttribute("acc", String.valueOf(s.location.getAccuracy()));
    parent.setAttribute("alt", String.valueOf(s.location.getAltitude()));
    parent.setAttribute("id", triggerName);
    parent.setAttribute("err", String.valueOf(errorCode));
    long geolocationMethod = DeviceInfo.getTimestamp(
        lastTriggeredEvents, "geolocation.start");
    // The fix time is converted from nanoseconds to milliseconds before subtracting the
    // geolocation.start timestamp. For example, 12345000000 ns gives 12345, and a start value of
    // 12000 gives 345.
    long elapsedSinceGeolocationStart =
        (s.location.getElapsedRealtimeNanos() / 1000000) - geolocationMethod;
    parent.setAttribute("elapsed_since_geolocation_start",
        elapsedSinceGeolocationStart + "");
  }

  /**
   * Returns null for null input; otherwise replaces every character outside the XML 1.0 ranges
   * with "?", keeping the length unchanged for characters in the Basic Multilingual Plane.
   */
  public static String sanitizeXml(String input) {
    if (input == null) return null;
    return input.replaceAll("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\u1000-\\u10FF]",
        "?");
  }

  /**
   * Flattens the top-level elements of the reply into a map: an element's first child value goes
   * under the element name, and each attribute goes under name_attribute. For example, <r><lat
   * acc="10">52.1</lat></r> gives lat=52.1 and lat_acc=10. A later element with the same name
   * overwrites the earlier entries.
   */
  public static HashMap<String, String> parseServerResponse(InputStream inputStream) {
    HashMap<String, String> result = new HashMap<String, String>();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // Refuse DOCTYPE declarations so the response cannot pull in external entities
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    } catch (ParserConfigurationException ignored) {
      // The parser does not know the feature; keep its defaults
    }
    DocumentBuilder builder = null;
    Document doc = null;
    try {
      builder = factory.newDocumentBuilder();
      doc = builder.parse(inputStream);
    } catch (Exception e) {
      // On any setup or parse failure the method returns an empty map and leaves errorCode at 8. A
      // successful parse does not reset errorCode.
      errorCode = 8;
      GeoLogger.logThrowable(e,
          "An exception occurred while getting a server response. Details: {0}",
          e.getMessage());
    }
    if (builder == null || doc == null) {
      return result;
    }
    Node root = doc.getDocumentElement();
    NodeList children = root.getChildNodes();
    if (children.getLength() > 0) {
      for (int i = 0; i < children.getLength(); i++) {
        Node n = children.item(i);
        // Only element children are read; whitespace text between elements is ignored, and deeper
        // levels are not visited.
        if (n instanceof Element) {
          Element e = (Element) n;
          if (e.hasChildNodes()) {
            // Only the first child's value is stored. When that first child is itself an element,
            // getNodeValue gives null, so the key maps to null.
            result.put(e.getNodeName(), e.getFirstChild().getNodeValue());
          }
          if (e.hasAttributes()) {
            NamedNodeMap attributes = e.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
              String key =
                  MessageFormat.format("{0}_{1}", e.getNodeName(),
                      attributes.item(j).getNodeName());
              result.put(key, attributes.item(j).getNodeValue());
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * A null value is written as empty text, so the element always has exactly one text child.
   */
  public static Element createTextElement(Document d, String elementName,
      String value) {
    Element el = d.createElement(elementName);
    value = value == null ? "" : value;
    el.appendChild(d.createTextNode(value));
    return el;
  }

  /**
   * Null updates add nothing. Otherwise a significant_locations element is always added, even for
   * an empty list, with err only when errno is nonzero.
   */
  public static void appendSignificantLocations(Document xml, Element parent,
      List<String> updates,
      int errno) {
    if (updates == null) {
      return;
    }
    Element elSignificantLocations = xml.createElement("significant_locations");
    final String LDELIMITER = ";";
    if (errno != 0) {
      elSignificantLocations.setAttribute("err", errno + "");
    }
    for (int i = 0; i < updates.size(); i++) {
      Element elLocation = xml.createElement("location");
      // Each update needs at least ten ";"-separated fields in the order written below, and any
      // further fields are ignored. String.split drops trailing empty fields, so a string with an
      // empty last field has only nine parts and throws. The wrapper is attached only after the
      // loop, so such a failure leaves no partial element in parent.
      String[] parts = updates.get(i).split(LDELIMITER);
      elLocation.setAttribute("provider", parts[0]);
      elLocation.setAttribute("acc", parts[1]);
      elLocation.setAttribute("alt", parts[2]);
      elLocation.setAttribute("bearing", parts[3]);
      elLocation.setAttribute("lat", parts[4]);
      elLocation.setAttribute("lon", parts[5]);
      elLocation.setAttribute("speed", parts[6]);
      elLocation.setAttribute("date", parts[7]);
      elLocation.setAttribute("elapsed", parts[8]);
      elLocation.setAttribute("mock", parts[9]);
      elSignificantLocations.appendChild(elLocation);
    }
    parent.appendChild(elSignificantLocations);
  }

  /**
   * Logs a failed tag if it is one of the requested providers, otherwise throws.
   */
  public static String handleTagError(String eTagName, Exception e,
      List<String> requestedProviders) throws UnexpectedException {
    // With a null list no failure is tolerated: each one is rethrown as UnexpectedException, with
    // the tag name and cause message. A normal return means the failure was logged and the caller
    // should record the tag as failed.
    if (requestedProviders == null) {
      String msg = new StringBuilder().append("An exception while building <").append(eTagName)
          .append("> tag. Details: ")
          .append(e.getMessage()).toString();
      throw new UnexpectedException(e, msg);
    }

    String msg = "An exception while building <{0}> tag. Details: {1}";
    if (requestedProviders.contains(eTagName)) {
      GeoLogger.logThrowable(e, msg, eTagName, e.getMessage());
    } else {
      String errMsg = new StringBuilder().append("An exception while building <").append(eTagName)
          .append("> tag. Details: ")
          .append(e.getMessage()).toString();
      throw new UnexpectedException(e, errMsg);
    }
    return eTagName;
  }

  /**
   * Builds a simulation element whose children are written in fixed order: location_services,
   * olsd, retrycount, usb_connection, adb, an optional rom_build_info, satellites, an optional
   * pct, wifiadapter, cached_location, nmea, one element per recentSamples key, and events. A
   * tolerated failure omits only that child and adds its name to tags, the caller's error list.
   * The method also removes ExternalLocationProvider from recentSamples when its latest sample has
   * a nonzero status.
   */
  public static void appendSimulationData(Document xml, Element response,
      List<String> tags,
      List<String> requestedProviders,
      Map<String, Location> cellLocations,
      Map<String, SampleSet> recentSamples,
      NmeaLocation nmeaData, List<CellInfo> cellInfo,
      Map<String, String> appsInLocation,
      Map<String, Map<String, Object>> lastAutoStartEvents,
      Map<Integer, SatelliteInfo> satellites,
      List<NetConnections.Connection> transportInfo,
      boolean reportJamming, int requestAttempt, boolean collectROMInfo,
      String preferSource) throws UnexpectedException {
    try {
      Element esim = xml.createElement("simulation");
      try {
        Element elappInLocation = xml.createElement("location_services");
        if (appsInLocation != null) {
          // Missing map keys are written as the text "null". mode is the only key checked first,
          // so it is omitted rather than written as "null".
          elappInLocation.setTextContent(appsInLocation.get("location_services") + "");
          elappInLocation.setAttribute("gp_version", "" + appsInLocation.get("gp_version"));
          elappInLocation.setAttribute("network", "" + appsInLocation.get("network"));
          elappInLocation.setAttribute("gps", "" + appsInLocation.get("gps"));
          if (appsInLocation.containsKey("mode")) {
            elappInLocation.setAttribute("mode", "" + appsInLocation.get("mode"));
          }
        }
        esim.appendChild(elappInLocation);
      } catch (Exception e) {
        handleTagError("location_services", e, requestedProviders);
        tags.add("location_services");
      }
      try {
        Node eolsd = xml.createElement("olsd");
        eolsd.setTextContent(reportJamming ? "1" : "0");
        esim.appendChild(eolsd);
      } catch (Exception e) {
        handleTagError("olsd", e, requestedProviders);
        tags.add("olsd");
      }
      try {
        Node eretry = xml.createElement("retrycount");
        eretry.setTextContent(String.valueOf(requestAttempt));
        esim.appendChild(eretry);
      } catch (Exception e) {
        handleTagError("retrycount", e, requestedProviders);
        tags.add("retrycount");
      }
      try {
        Node eusb = xml.createElement("usb_connection");
        eusb.setTextContent(usbConnected ? "1" : "0");
        esim.appendChild(eusb);
      } catch (Exception e) {
        handleTagError("usb_connection", e, requestedProviders);
        tags.add("usb_connection");
      }
      try {
        Element eadb = xml.createElement("adb");
        eadb.setTextContent(DeviceInfo.isAdbEnabled() ? "1" : "0");
        // The tcp value from DeviceInfo is both written out and passed to hasRemoteConnection, so
        // both attributes describe the same port.
        String tcp = DeviceInfo.getAdbTcpPort();
        eadb.setAttribute("tcp", tcp);
        eadb.setAttribute("hasRemote",
            DeviceInfo.hasRemoteConnection(transportInfo, tcp) ? "1" : "0");
        esim.appendChild(eadb);
      } catch (Exception e) {
        handleTagError("adb", e, requestedProviders);
        tags.add("adb");
      }
      if (collectROMInfo) {
        try {
          Node erom = xml.createElement("rom_build_info");
          // The preferSource argument is written as given; it is attached only when collectROMInfo
          // is true.
          erom.setTextContent(preferSource);
          esim.appendChild(erom);
        } catch (Exception e) {
          handleTagError("rom_build_info", e, requestedProviders);
          tags.add("rom_build_info");
        }
      }
      try {
        appendSatellites(xml, esim, satellites);
      } catch (Exception e) {
        handleTagError("satellites", e, requestedProviders);
        tags.add("satellites");
      }
      if (cellInfo != null) {
        try {
          // A null or empty cell list adds no pct element. Otherwise count equals the number of ct
          // children.
          if (cellInfo.size() > 0) {
            Element epct = xml.createElement("pct");
            epct.setAttribute("count", String.valueOf(cellInfo.size()));
            for (CellInfo cell : cellInfo) {
              Element ect = xml.createElement("ct");
              ect.setAttribute("cid", String.valueOf(cell.getCid()));
              ect.setAttribute("mcc", String.valueOf(cell.getMcc()));
              ect.setAttribute("mnc", String.valueOf(cell.getMnc()));
              ect.setAttribute("lac", String.valueOf(cell.getLac()));
              ect.setAttribute("ss", String.valueOf(cell.getSignalStrength()));
              ect.setAttribute("age", String.valueOf(cell.getAge()));
              epct.appendChild(ect);
            }
            esim.appendChild(epct);
          }
        } catch (Exception e) {
          handleTagError("pct", e, requestedProviders);
          tags.add("pct");
        }
      }
      try {
        Element ewifi = xml.createElement("wifiadapter");
        ewifi.setAttribute("status", DeviceInfo.isWifiAdapterOn() ? "ON" : "OFF");
        String scanStatus = "";
        // If the scan-availability query throws, only a warning is logged and scan is written as
        // "". The adapter status is still reported.
        try {
          scanStatus = ((WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE))
              .isScanAlwaysAvailable() ? "ON" : "OFF";
        } catch (Exception e) {
          GeoLogger.logWarn("Can not check wifi scanning permission. Details: " + e.getMessage());
        }
        ewifi.setAttribute("scan", scanStatus);
        esim.appendChild(ewifi);
      } catch (Exception e) {
        handleTagError("wifiadapter", e, requestedProviders);
        tags.add("wifiadapter");
      }
      try {
        Node ecached = xml.createElement("cached_location");
        // cached_location is always appended, empty when the map is null or empty. Null locations
        // are skipped, and each map key is used as an element name.
        if (cellLocations != null && cellLocations.size() > 0) {
          for (Map.Entry<String, Location> entry : cellLocations.entrySet()) {
            Location value = entry.getValue();
            if (value == null) {
              continue;
            }
            Element eloc = xml.createElement(entry.getKey());
            eloc.setAttribute("lat", String.valueOf(value.getLatitude()));
            eloc.setAttribute("lon", String.valueOf(value.getLongitude()));
            eloc.setAttribute("acc", String.valueOf(value.getAccuracy()));
            eloc.setAttribute("alt", String.valueOf(value.getAltitude()));
            eloc.setAttribute("speed", String.valueOf(value.getSpeed()));
            eloc.setAttribute("bearing", String.valueOf(value.getBearing()));
            // Written in raw nanoseconds, unlike the millisecond offset that
            // fillLocationAttributes computes.
            eloc.setAttribute("elapsed", String.valueOf(value.getElapsedRealtimeNanos()));
            eloc.setAttribute("mock", value.isFromMockProvider() ? "1" : "0");
            try {
              appendExtras(xml, value, eloc);
            } catch (Exception e) {
              handleTagError("extras", e, requestedProviders);
              tags.add("extras");
            }
            ecached.appendChild(eloc);
          }
        }
        esim.appendChild(ecached);
      } catch (UnexpectedException e) {
        // An UnexpectedException thrown by the nested extras handler is rethrown unchanged. This
        // keeps it from reaching the generic handler below, which would otherwise call
        // handleTagError a second time under cached_location.
        throw e;
      } catch (Exception e) {
        handleTagError("cached_location", e, requestedProviders);
        tags.add("cached_location");
      }
      try {
        Element enmea = xml.createElement("nmea");
        // nmea is always appended. Attributes are added only when data exists and its UTC time is
        // nonzero, and position attributes only with a fix. For example, a nonzero UTC time
        // without a fix gives only fix="0" and utc.
        if (nmeaData != null && nmeaData.getUtcTime() != 0.0F) {
          boolean fix = nmeaData.hasFix();
          if (fix) {
            enmea.setAttribute("lat", String.valueOf(nmeaData.getLatitude()));
            enmea.setAttribute("lon", String.valueOf(nmeaData.getLongitude()));
            enmea.setAttribute("acc", String.valueOf(nmeaData.getAccuracy()));
            enmea.setAttribute("alt", String.valueOf(nmeaData.getAltitude()));
            enmea.setAttribute("speed", String.valueOf(nmeaData.getSpeed()));
            enmea.setAttribute("bearing", String.valueOf(nmeaData.getBearing()));
            enmea.setAttribute("elapsed", String.valueOf(nmeaData.getElapsedRealtimeNanos()));
          }
          enmea.setAttribute("fix", fix ? "1" : "0");
          enmea.setAttribute("utc", String.valueOf(nmeaData.getUtcTime()));
        }
        esim.appendChild(enmea);
      } catch (Exception e) {
        handleTagError("nmea", e, requestedProviders);
        tags.add("nmea");
      }
      // Set when the external provider reported a failure; it is dropped afterwards
      boolean removeExternal = false;
      if (recentSamples != null && recentSamples.size() > 0) {
        for (Map.Entry<String, SampleSet> entry : recentSamples.entrySet()) {
          try {
            // Each provider key becomes an element name with a count of its samples, followed by
            // one data child per sample in the set's iteration order.
            Element eprovider = xml.createElement(entry.getKey());
            SampleSet value = entry.getValue();
            eprovider.setAttribute("count", String.valueOf(value.size()));
            for (LocationSample sample : value) {
              Element edata = xml.createElement("data");
              edata.setAttribute("ts", String.valueOf(sample.getTimestamp()));
              edata.setAttribute("lat", String.valueOf(sample.getLocation().getLatitude()));
              edata.setAttribute("lon", String.valueOf(sample.getLocation().getLongitude()));
              edata.setAttribute("acc", String.valueOf(sample.getLocation().getAccuracy()));
              edata.setAttribute("alt", String.valueOf(sample.getLocation().getAltitude()));
              edata.setAttribute("speed", String.valueOf(sample.getLocation().getSpeed()));
              edata.setAttribute("bearing", String.valueOf(sample.getLocation().getBearing()));
              edata.setAttribute("elapsed",
                  String.valueOf(sample.getLocation().getElapsedRealtimeNanos()));
              edata.setAttribute("mock", sample.getLocation().isFromMockProvider() ? "1" : "0");
              try {
                appendExtras(xml, sample.getLocation(), edata);
              } catch (Exception e) {
                handleTagError("extras", e, requestedProviders);
                tags.add("extras");
              }
              // Only external provider samples carry request and response texts.
              if (entry.getKey().equals("ExternalLocationProvider")) {
                Node erequest = xml.createElement("request");
                erequest.setTextContent(sample.getRequest());
                Node eresponse = xml.createElement("response");
                eresponse.setTextContent(sample.getResponse());
                edata.appendChild(erequest);
                edata.appendChild(eresponse);
                // Reads the set's latest sample, not the one in this pass, so every pass gives the
                // same answer. A nonzero status marks the set for removal once the simulation
                // block is attached.
                if (entry.getValue().getLatest().getStatus() != 0) {
                  removeExternal = true;
                }
              }
              eprovider.appendChild(edata);
            }
            esim.appendChild(eprovider);
          } catch (UnexpectedException e) {
            // Rethrown unchanged for the same reason as in cached_location: the generic handler
            // would otherwise log or rethrow it again under the provider's key.
            throw e;
          } catch (Exception e) {
            String key = entry.getKey();
            handleTagError(key, e, requestedProviders);
            tags.add(key);
          }
        }
      }
      try {
        Node eevents = xml.createElement("events");
        // lastAutoStartEvents must be non-null, and so must each attribute value, or the whole
        // events element fails. Outer map keys are not written. Each value is cut at the first
        // "@", so "abc@12" becomes "abc"; empty values are kept as they are.
        for (Map.Entry<String, Map<String, Object>> entry : lastAutoStartEvents.entrySet()) {
          Element eevent = xml.createElement("event");
          for (Map.Entry<String, Object> attr : entry.getValue().entrySet()) {
            String attrValue = attr.getValue().toString();
            if (!TextUtils.isEmpty(attrValue)) {
              attrValue = attrValue.split("@")[0];
            }
            eevent.setAttribute(attr.getKey(), attrValue);
          }
          eevents.appendChild(eevent);
        }
        esim.appendChild(eevents);
      } catch (Exception e) {
        handleTagError("events", e, requestedProviders);
        tags.add("events");
      }
      // Attached only after every child is built, so an escaping UnexpectedException leaves no
      // simulation element. The external set is removed after this point, so its data is in this
      // block but not in the provider tags appendLocationProviders builds next.
      response.appendChild(esim);
      if (removeExternal) {
        recentSamples.remove("ExternalLocationProvider");
      }
    } catch (UnexpectedException e) {
      throw e;
    } catch (Exception e) {
      handleTagError("simulation", e, requestedProviders);
      tags.add("simulation");
    }
  }

  /**
   * Does nothing when addGps is true. Otherwise it adds an empty gps element whose err is "203"
   * when the GPS provider is enabled and "204" otherwise.
   */
  public static void appendGpsStatus(boolean addGps, Document xml, Element response) {
    if (addGps) {
      return;
    }
    LocationManager locationManager = (LocationManager) AppContext
        .getSystemService(Context.LOCATION_SERVICE);
    Element elGps = createTextElement(xml, "gps", "");
    String gpsErrCode =
        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "203" :
            "204";
    elGps.setAttribute("err", gpsErrCode);
    response.appendChild(elGps);
  }

  /**
   * Does nothing when addWifi is true. Otherwise it adds an empty wifi element, and with
   * prefetchSSIDs also a wps count and access point list.
   */
  public static void appendWifiStatus(boolean addWifi, Document xml, Element response,
      boolean adapterAutoOn, boolean prefetchSSIDs,
      boolean hasNetworkProvider) {
    if (addWifi) {
      return;
    }
    Element elWifi = createTextElement(xml, "wifi", "");
    // err is set only when no network-type provider exists: "203" requires both the Wi-Fi adapter
    // and the network provider to be enabled, and anything else gives "204".
    if (!hasNetworkProvider) {
      LocationManager locationManager = (LocationManager) AppContext
          .getSystemService(Context.LOCATION_SERVICE);
      AppContext.getContext();
      WifiManager wifiManager = (WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE);
      String wifiErrCode =
          (wifiManager.isWifiEnabled() && locationManager
              .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) ?
              "203" : "204";
      elWifi.setAttribute("err", wifiErrCode);
      if (prefetchSSIDs) {
        appendWifiAccessPoints(xml, elWifi, adapterAutoOn);
      }
    } else {
      if (prefetchSSIDs) {
        appendWifiAccessPoints(xml, elWifi, adapterAutoOn);
      }
    }
    response.appendChild(elWifi);
  }
}
