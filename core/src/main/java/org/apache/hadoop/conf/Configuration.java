/*
 * Holds named string properties loaded from XML resources found through the class loader.
 * addResource parses every property element and puts its trimmed name and value into one map, so a
 * later resource replaces the values of names that earlier ones set. get and getBoolean only read
 * that map and fall back to the caller's default when a name was never loaded.
 */
package org.apache.hadoop.conf;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Named string properties, read from XML resources on the classpath of the form
 * {@code <configuration><property><name/><value/></property></configuration>}. A resource added
 * later overrides the names it shares with earlier ones.
 */
public class Configuration {
  private final Map<String, String> properties = new HashMap<>();

  /**
   * Add the properties of the named classpath resource; nothing when there is no such resource.
   */
  public void addResource(String name) {
    URL url = Configuration.class.getClassLoader().getResource(name);
    if (url == null) {
      return;
    }
    try (InputStream in = url.openStream()) {
      // getElementsByTagName searches all descendants, so property elements are picked up at any
      // depth, not only directly under the root.
      NodeList props = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
          .getElementsByTagName("property");
      for (int i = 0; i < props.getLength(); i++) {
        Element prop = (Element) props.item(i);
        // Only the first name and value child of each property is read, and a repeated name keeps
        // the value that comes last in the document.
        properties.put(text(prop, "name"), text(prop, "value"));
      }
    } catch (Exception e) {
      // Any parse or I/O failure, including a property without a name or value child, surfaces as
      // one unchecked exception naming the resource URL.
      throw new RuntimeException("Cannot read configuration resource " + url, e);
    }
  }

  private static String text(Element prop, String tag) {
    // item(0) is null when the child tag is absent, so the dereference throws, which addResource
    // catches and wraps.
    return prop.getElementsByTagName(tag).item(0).getTextContent().trim();
  }

  /** get the value of name, or defaultValue when it is not set. */
  public String get(String name, String defaultValue) {
    String value = properties.get(name);
    return value == null ? defaultValue : value;
  }

  /** get the value of name as a boolean, or defaultValue when it is not set. */
  public boolean getBoolean(String name, boolean defaultValue) {
    String value = properties.get(name);
    // Boolean.parseBoolean gives true only for "true" in any case; any other stored value, such as
    // "yes", gives false rather than defaultValue.
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }
}
