/*
 * Lazily loads four default XML documents (client, color, skin and English language) from
 * classpath resources and caches each one as a string. Every getter follows the same steps. An
 * empty cached string means "not loaded yet", so the getter loads and stores the text. On any
 * exception it logs and returns the empty string, which makes the next call try again.
 */
package com.alsara.jchat.defaultdata;

import com.alsara.core.util.XmlFile;

import java.net.URL;

import org.apache.log4j.Logger;

public class DefaultXML {
	private static Logger logger = Logger.getLogger(DefaultXML.class);
	
	/**
	 * Stays empty until its getter loads it, and the three fields below behave the same way. The
	 * fields are static, so every caller of the class shares one cache.
	 */
	private static String clientXml = "";
	private static String colorXml = "";
	private static String skinXml = "";
	private static String languageXml = "";
	
	public static String getDefaultClientXml() {
		if (DefaultXML.clientXml.length() == 0) {
            try {
				// A relative resource name resolves against this class's package, so the file must
				// sit in that package directory on the classpath.
				URL configUrl = DefaultXML.class.getResource("client.xml");
				
				DefaultXML.clientXml = XmlFile.asString(XmlFile.load(configUrl));
            }
            catch (Exception e) {
            	logger.error("get default client xml exception caught:" + e);
            }
		}
		
        return DefaultXML.clientXml;
	}
	
	public static String getDefaultColorXml() {
		if (DefaultXML.colorXml.length() == 0) {
            try {
				URL configUrl = DefaultXML.class.getResource("color.xml");
				
				DefaultXML.colorXml = XmlFile.asString(XmlFile.load(configUrl));
            }
            catch (Exception e) {
            	logger.error("get default color xml exception caught:" + e);
            }
		}
		
        return DefaultXML.colorXml;
	}
	
	public static String getDefaultSkinXml() {
		if (DefaultXML.skinXml.length() == 0) {
            try {
				URL configUrl = DefaultXML.class.getResource("skin.xml");
				
				DefaultXML.skinXml = XmlFile.asString(XmlFile.load(configUrl));
            }
            catch (Exception e) {
            	logger.error("get default skin xml exception caught:" + e);
            }
		}
		
        return DefaultXML.skinXml;
	}
	
	public static String getDefaultLanguageXml() {
		if (DefaultXML.languageXml.length() == 0) {
            try {
				URL configUrl = DefaultXML.class.getResource("language_en.xml");
				
				DefaultXML.languageXml = XmlFile.asString(XmlFile.load(configUrl));
            }
            catch (Exception e) {
            	logger.error("get default language xml exception caught:" + e);
            }
		}
		
        return DefaultXML.languageXml;
	}
}
