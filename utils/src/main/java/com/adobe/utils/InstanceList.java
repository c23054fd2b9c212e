package com.adobe.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the server instances file:
 * <servers><server><name>NAME</name><directory>ROOT</directory>...</server>...</servers>
 */
public class InstanceList {
	/**
	 * Maps each instance name to its root folder. A file that can't be read gives what was read
	 * before the failure.
	 */
	public static Map<String, String> getInst(String path) {
		Map<String, String> instances = new HashMap<String, String>();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
			NodeList servers = doc.getElementsByTagName("server");
			for (int i = 0; i < servers.getLength(); i++) {
				Element server = (Element) servers.item(i);
				instances.put(server.getElementsByTagName("name").item(0).getTextContent().trim(),
						server.getElementsByTagName("directory").item(0).getTextContent().trim());
			}
		} catch (Exception e) {
			System.err.println("Error reading the server instances file " + path + ": " + e);
		}
		return instances;
	}
}
