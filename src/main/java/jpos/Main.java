package jpos;

import javax.swing.SwingUtilities;

import JCP.JcpApi;

/**
 * Starts the POS: the menu controller opens the start-up screen, and the main thread waits until the
 * POS shuts down.
 */
public class Main
{
    public static void main(String[] args) throws Exception
    {
        // Must run before any parser factory is first used, which is why it comes first.
        useJdkXmlParsers();
        // Builds the menu controller on the Swing thread and waits until it returns.
        SwingUtilities.invokeAndWait(PosMenuController::getInstance);
        // Blocks until the POS shuts down. System.exit then ends any threads still running.
        JcpApi.getInstance().parkMainThread();
        System.exit(0);
    }

    /**
     * The Oracle parser (kept for HashCache) would otherwise stand in for the JDK's, and it refuses the parser features
     * that the program sets.
     */
    static void useJdkXmlParsers()
    {
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
    }
}
