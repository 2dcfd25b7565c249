/*
 * Robolectric tests of the com.brivera.xml reader and writer as the app uses them. Both tests call
 * App.Main first, then build paths under Func.GetStorageRoot() and TurboGPS. loadRules writes
 * sample files with Write and checks the parsed tree: prefixed names, text merged around child
 * elements and entities, and an empty root for missing or broken input. saveRules builds a tree
 * through the find-or-create calls, saves it, checks the raw text, then reads it back.
 */
package com.brivera.tgps.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivera.tgps.v2.acts.Act_Waypoints;
import com.brivera.tgps.v2.gps.WAYPOINT;
import com.brivera.tgps.v2.util.Func;
import com.brivera.xml.XML;
import com.brivera.xml.XML.XMLElement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The XML document rules the settings, waypoint, track and web-reply readers rest on. */
@RunWith(RobolectricTestRunner.class)
public class XmlTest {

	static void Write(String path, String text) throws Exception {
		// Files.write creates the file or truncates an existing one, so each call replaces
		// whatever an earlier run left there.
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Loading: prefixed names, merged text, whitespace dropped, entities decoded; bad files give an empty root. */
	@Test
	public void loadRules() throws Exception {
		App.Main();
		String dir = Func.GetStorageRoot() + "/TurboGPS/";
		// A KML track as Act_Tracks reads it (gx:coord), and a text cut by an entity and CDATA as a web reply has it
		Write(dir + "t.kml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n"
			+ "  <gx:Track>\n    <gx:coord>23.7 37.9 100</gx:coord>\n    <gx:coord>23.8 38.0 110</gx:coord>\n  </gx:Track>\n"
			+ "  <step>\n    Turn &lt;b&gt;left&lt;/b&gt; <![CDATA[& go]]> on\n    <d>5</d>  Main\u00e9  </step>\n</kml>");
		XMLElement root = new XML(dir + "t.kml").GetRootElement();
		assertEquals("kml", root.GetName());
		assertNull(root.GetParent());
		// Found by the full prefixed name: the prefix stays part of the element name.
		XMLElement tr = root.FindElementZ("gx:Track", false, false);
		assertNotNull(tr);
		assertEquals(2, tr.GetChildren().size());
		assertEquals("gx:coord", tr.GetChildren().get(1).GetName());
		// Whitespace-only text between elements is dropped, so each gx:coord holds one text piece
		// and gx:Track holds none.
		assertEquals(1, tr.GetChildren().get(0).GetContents().size());
		assertEquals("23.7 37.9 100", tr.GetChildren().get(0).GetContents().get(0).GetValue());
		assertTrue(tr.GetContents().isEmpty());
		// With no text, GetContent gives an empty string, not null.
		assertEquals("", tr.GetContent());
		XMLElement st = root.FindElementZ("step", false, false);
		// The text is cut by entities, a CDATA section and the child <d>, yet it comes back as one
		// piece.
		assertEquals(1, st.GetContents().size());
		// Pieces are joined as written and only the ends of the whole are trimmed: "on\n    "
		// before <d> and "  Mainé  " after it give "on", a newline and 4 + 2 = 6 spaces before
		// "Mainé".
		assertEquals("Turn <b>left</b> & go on\n      Main\u00e9", st.GetContents().get(0).GetValue());
		// The child's own text stays in the child and is not part of step's merged text.
		assertEquals("5", st.FindElementZ("d", false, false).GetContent());
		// Namespace declarations stay readable as ordinary attributes.
		assertEquals("http://www.google.com/kml/ext/2.2", root.VariableValue("xmlns:gx", "-"));
		assertEquals("-", root.VariableValue("missing", "-"));
		assertNull(root.FindVariableZ("missing", false));
		// The lookup covers direct children only: gx:coord lies one level deeper, under gx:Track,
		// so it is not found.
		assertNull(root.FindElementZ("gx:coord", false, false));

		// A waypoint file read by the waypoints list: attribute entities decoded
		Write(Func.GetWaypointsXML(), "<w><w n=\"A &amp; B &quot;x&quot; &#233;\" x=\"23.5\" y=\"37.5\"/></w>");
		// GetAll reads the file at Func.GetWaypointsXML(), the path just written.
		ArrayList<WAYPOINT> all = Act_Waypoints.GetAll();
		assertEquals(1, all.size());
		assertEquals("A & B \"x\" \u00e9", all.get(0).n);
		// The y attribute is parsed to a double and compared exactly.
		assertEquals(37.5, all.get(0).y, 0);

		// Missing and unparsable files, a bad string: an empty document with a usable root
		Write(dir + "bad.xml", "<a><b></a>");
		// A missing file, an unparsable file and a non-XML string each still give a non-null root
		// with no children and empty text.
		XMLElement[] empty = { new XML(dir + "none.xml").GetRootElement(), new XML(dir + "bad.xml").GetRootElement(),
			XML.FromString("not xml").GetRootElement() };
		for (XMLElement e : empty) {
			assertNotNull(e);
			assertTrue(e.GetChildren().isEmpty());
			assertEquals("", e.GetContent());
		}
	}

	/** Saving: created attributes are "" and written, insertion order kept, escaping undone on reading back. */
	@Test
	public void saveRules() throws Exception {
		App.Main();
		String f = Func.GetStorageRoot() + "/TurboGPS/s.xml";
		// If s.xml is absent the root starts empty, as loadRules shows, and the tree is built from
		// there.
		XML x = new XML(f);
		XMLElement r = x.GetRootElement();
		r.SetName("gpx");
		// With the last argument true, a missing child is created and appended; b is made before
		// a, which fixes their order in the output.
		XMLElement b = r.FindElementZ("b", false, true);
		XMLElement a = r.FindElementZ("a", false, true);
		// A second find-or-create returns the existing child instead of adding a duplicate.
		assertTrue(a == r.FindElementZ("a", false, true));
		assertTrue(a.GetParent() == r);
		// A created attribute starts as the empty string and is still written, as empty="" in the
		// saved text shows.
		assertEquals("", b.FindVariableZ("empty", false, true).GetValue());
		b.FindVariableZ("z", true).SetValue("1");
		// Quotes, <, &, ', a newline and a tab must all come back unchanged on reading.
		b.AddVariable("q", "say \"<hi>\" & 'bye'\n\tend");
		a.AddContent("x < y & z > w");
		// The copy is made before "!" is added to a, and it keeps "x < y & z > w" afterwards, so
		// it does not follow later changes to a.
		XMLElement d = a.Duplicate(null);
		d.SetName("c");
		// Appended after b and a, so it becomes the third child.
		r.AddElement(d);
		a.AddContent("!");
		x.Save(f);

		String text = new String(Files.readAllBytes(new File(f).toPath()), StandardCharsets.UTF_8);
		// The header is written first and names UTF-8.
		assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"));
		assertTrue(text, text.contains("<b empty=\"\" z=\"1\" q="));
		// Children appear in insertion order b, a, c; <a> and <c> have no attributes, so their
		// tags are bare.
		assertTrue(text, text.indexOf("<b ") < text.indexOf("<a>") && text.indexOf("<a>") < text.indexOf("<c>"));

		XMLElement r2 = new XML(f).GetRootElement();
		assertEquals("gpx", r2.GetName());
		assertEquals(3, r2.GetChildren().size());
		XMLElement b2 = r2.GetChildren().get(0);
		assertEquals("", b2.VariableValue("empty", "-"));
		assertEquals("say \"<hi>\" & 'bye'\n\tend", b2.VariableValue("q", "-"));
		assertEquals("x < y & z > w!", r2.FindElementZ("a", false, false).GetContent());
		assertEquals("x < y & z > w", r2.GetChildren().get(2).GetContent());
		assertEquals("c", r2.GetChildren().get(2).GetName());
		// XMLEncode turns &, ", < and ' each into its named entity.
		assertEquals("a&amp;&quot;&lt;&apos;", XML.XMLEncode("a&\"<'"));
	}
}
