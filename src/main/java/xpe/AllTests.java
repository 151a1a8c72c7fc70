/*
 * Builds one JUnit suite from seven test classes, looked up by name and cached in static fields,
 * followed by the suite from InitialGuiTest, and main runs it with the text runner. Each class is
 * looked up only while its field is null, so later calls reuse the cached Class objects.
 */
package xpe;

import junit.framework.Test;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

import xpe.gui.InitialGuiTest;

public class AllTests {
	public static void main(String[] args) {
		TestRunner.run(suite());
	}

	/**
	 * Each field stays null until suite first loads its class, then skips the lookup.
	 */
	static Class domTreeTestClass;
	static Class nodePrinterTestClass;
	static Class xpeTestClass;
	static Class stringPrintWriterTestClass;
	static Class xpePanelTestClass;
	static Class urlSetterTestClass;
	static Class documentLoaderTestClass;

	public static Test suite() {
		TestSuite suite = new TestSuite("All XPath Explorer Tests");

		// TESTCASE: DOMTreeTest
		suite.addTest(new TestSuite(domTreeTestClass == null ?
		  domTreeTestClass = loadTestClass("xpe.gui.DOMTreeTest") :
		  domTreeTestClass));

		// TESTCASE: NodePrinterTest
		suite.addTest(new TestSuite(nodePrinterTestClass == null ?
		  nodePrinterTestClass = loadTestClass("xpe.gui.NodePrinterTest") :
		  nodePrinterTestClass));

		// TESTCASE: XPETest
		suite.addTest(new TestSuite(xpeTestClass == null ?
		  xpeTestClass = loadTestClass("xpe.XPETest") :
		  xpeTestClass));

		// TESTCASE: StringPrintWriterTest
		suite.addTest(new TestSuite(stringPrintWriterTestClass == null ?
		  stringPrintWriterTestClass = loadTestClass("xpe.StringPrintWriterTest") :
		  stringPrintWriterTestClass));

		// TESTCASE: XPEPanelTest
		suite.addTest(new TestSuite(xpePanelTestClass == null ?
		  xpePanelTestClass = loadTestClass("xpe.gui.XPEPanelTest") :
		  xpePanelTestClass));

		// TESTCASE: URLSetterTest
		suite.addTest(new TestSuite(urlSetterTestClass == null ?
		  urlSetterTestClass = loadTestClass("xpe.URLSetterTest") :
		  urlSetterTestClass));

		// TESTCASE: DocumentLoaderTest
		suite.addTest(new TestSuite(documentLoaderTestClass == null ?
		  documentLoaderTestClass = loadTestClass("xpe.DocumentLoaderTest") :
		  documentLoaderTestClass));

		// The GUI tests come last and are taken from InitialGuiTest's own suite method rather than
		// looked up by name.
		suite.addTest(InitialGuiTest.suite());
		
		return suite;
	}

	static Class loadTestClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Rethrowing as an Error makes suite fail outright on a missing class instead of
			// building a partial suite.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
