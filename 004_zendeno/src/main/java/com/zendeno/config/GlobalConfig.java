/*
 * Holds the profiler's sessions and general settings and persists them as a single XML file.
 * getInstance lazily loads the shared instance from that file, falls back to defaults when the
 * file is absent or unreadable, and remembers the file so that save can write back to it. parse
 * and save mirror each other: the root element carries cacheAnalysis and one attribute per notice
 * type, and each session is a child element that the session itself reads or writes.
 */
package com.zendeno.config;

import com.zendeno.config.jvm.JvmSettings;
import com.zendeno.config.notice.NoticeType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The profiler's configuration: its sessions and general settings, kept as config XML in the
 * user's settings folder (the "zendeno.config" property names another file).
 */
public class GlobalConfig {
    private static GlobalConfig instance;
    private final JvmSettings jvmSettings = new JvmSettings();

    /**
     * Keyed by the session id as a string; insertion order is kept, so save writes sessions in the
     * order they were first added.
     */
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final GeneralSettings generalSettings = new GeneralSettings();
    private final AnalysisSettings analysisSettings = new AnalysisSettings();
    /**
     * Set only by getInstance; instances from parse or the constructor keep null, and their save
     * does nothing.
     */
    private File file;

    public static synchronized GlobalConfig getInstance() {
        if (instance == null) {
            // The system property, when set, replaces the default path under the user's home
            // folder.
            File file = new File(System.getProperty("zendeno.config",
                    new File(System.getProperty("user.home"), ".zendeno/config.xml").getPath()));
            GlobalConfig config = null;
            if (file.isFile()) {
                try {
                    // A missing file is no error; only a present file that cannot be read or
                    // parsed is reported, and parse failures arrive as IllegalArgumentException,
                    // which the RuntimeException branch catches.
                    config = parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (IOException | RuntimeException e) {
                    System.err.println("Could not read " + file + ": " + e);
                }
            }
            // The file is assigned even when parsing failed, so a later save replaces the
            // unreadable file with the current settings.
            instance = config != null ? config : new GlobalConfig();
            instance.file = file;
        }
        return instance;
    }

    /**
     * Reads config XML.
     *
     * @throws IllegalArgumentException if the text is no config XML
     */
    public static GlobalConfig parse(String xml) {
        GlobalConfig config = new GlobalConfig();
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            Element root = document.getDocumentElement();
            // An absent attribute or any value other than "false" leaves caching on.
            config.generalSettings.setCacheAnalysis(!"false".equals(root.getAttribute("cacheAnalysis")));
            for (NoticeType type : NoticeType.values()) {
                // Each notice's shown flag lives in a root attribute named after its enum
                // constant, matching what save writes.
                config.generalSettings.getNotice(type).setShown(!"false".equals(root.getAttribute(type.name())));
            }
            // getElementsByTagName matches at any depth, not only direct children of the root.
            NodeList elements = root.getElementsByTagName(Session.ELEMENT);
            for (int i = 0; i < elements.getLength(); i++) {
                Session session = new Session();
                session.readXml((Element)elements.item(i));
                // A repeated id replaces the earlier session but keeps its place: ids 3, 5, 3 give
                // two entries ordered 3, 5, the first holding the second session with id 3.
                config.sessions.put(String.valueOf(session.getId()), session);
            }
        } catch (Exception e) {
            // Any failure, including one thrown while a session reads itself, becomes
            // IllegalArgumentException, so callers need to catch only one type.
            throw new IllegalArgumentException("no config XML: " + e.getMessage(), e);
        }
        return config;
    }

    /**
     * @return the session with this id, or null
     */
    public Session getSession(String id) {
        return sessions.get(id);
    }

    public void addSession(Session session) {
        // Uses the same key as parse, so a session with a known id replaces the stored one.
        sessions.put(String.valueOf(session.getId()), session);
    }

    public AnalysisSettings getAnalysisSettings() {
        return analysisSettings;
    }

    public GeneralSettings getGeneralSettings() {
        return generalSettings;
    }

    /**
     * Writes the configuration to its file; a failure is reported on stderr.
     */
    public void save() {
        if (file == null) {
            return;
        }
        try {
            Document document = newDocument();
            Element root = document.createElement("config");
            root.setAttribute("cacheAnalysis", String.valueOf(generalSettings.isCacheAnalysis()));
            for (NoticeType type : NoticeType.values()) {
                root.setAttribute(type.name(), String.valueOf(generalSettings.getNotice(type).isShown()));
            }
            document.appendChild(root);
            for (Session session : sessions.values()) {
                Element element = document.createElement(Session.ELEMENT);
                session.writeXml(element);
                root.appendChild(element);
            }
            // getAbsoluteFile comes first because a relative name such as cfg.xml has no parent
            // and getParentFile would return null; mkdirs creates the settings folder on the first
            // save.
            file.getAbsoluteFile().getParentFile().mkdirs();
            // Files.write truncates the file and replaces any existing content.
            Files.write(file.toPath(), print(document).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            System.err.println("Could not save " + file + ": " + e);
        }
    }

    /**
     * @return the JVMs the profiler knows
     */
    public JvmSettings getJvmSettings() {
        return jvmSettings;
    }

    /**
     * @return the settings that a JVM added to the known ones starts with
     */
    public GeneralSettings getDefaultSettings() {
        // Returns the same object as getGeneralSettings, so a change made through either is seen
        // by both and saved.
        return generalSettings;
    }

    /**
     * @return config XML that holds only this session
     */
    static String toXml(Session session) {
        Element element = toElement(session);
        // The config root lets parse read the result back; that root carries no attributes, so
        // parse turns caching on and marks every notice shown.
        Element root = element.getOwnerDocument().createElement("config");
        root.appendChild(element);
        element.getOwnerDocument().appendChild(root);
        return print(element.getOwnerDocument());
    }

    static Element toElement(Session session) {
        // The element belongs to a new document but is not yet appended to it; toXml attaches it.
        Element element = newDocument().createElement(Session.ELEMENT);
        session.writeXml(element);
        return element;
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // A builder that cannot be created is a setup problem, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static String print(Document document) {
        try {
            StringWriter writer = new StringWriter();
            javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Indentation keeps the saved file readable by hand; parse does not rely on it.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
