/*
 * Reads an XML document with a SAX parser into a tree of XMLElement, XMLVariable and XMLContent
 * objects, which callers navigate, edit and write back with Save. Parse keeps a stack of open
 * elements and a parallel stack of text buffers: startElement attaches each new element to the top
 * of the stack, characters append to the top buffer, and endElement pops both and keeps any
 * non-empty trimmed text. Write serialises the tree recursively with tab indentation, escaping
 * values through Encode.
 */
package com.brivera.xml;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A small XML document: one root element with attributes ("variables"), text contents and child
 * elements, kept in insertion order. Loading never throws: a missing or unreadable document gives
 * an empty root named "root". Element and attribute names keep their prefixes ("gx:coord"); the
 * text of one element becomes one trimmed content, and whitespace-only text is dropped.
 */
public class XML
{
	/**
	 * Never null once a constructor has finished.
	 */
	private XMLElement Root = null;

	public XML(String path)
	{
		try
		{
			FileInputStream fs = new FileInputStream(path);
			try
			{
				Root = Parse(new InputSource(fs));
			}
			finally
			{
				// The stream is closed even when parsing throws; the exception is then swallowed
				// below and Root stays null.
				fs.close();
			}
		}
		catch (Exception e)
		{
		}
		// A parse that fails part way never returns, so a partly read document also ends up as an
		// empty root.
		if (Root == null)
			Root = new XMLElement(null, "root");
	}

	public XML(InputStream in)
	{
		this(new InputSource(in));
	}

	private XML(InputSource src)
	{
		try
		{
			Root = Parse(src);
		}
		catch (Exception e)
		{
		}
		if (Root == null)
			Root = new XMLElement(null, "root");
	}

	public static XML FromString(String s)
	{
		return new XML(new InputSource(new StringReader(s)));
	}

	/** Escapes a string for use inside a double- or single-quoted attribute. */
	public static String XMLEncode(String s)
	{
		return Encode(s, true);
	}

	public XMLElement GetRootElement()
	{
		return Root;
	}

	/** Writes the document as UTF-8, overwriting the file. Errors are ignored. */
	public void Save(String path)
	{
		Writer w = null;
		try
		{
			// The stream is encoded as UTF-8, matching the declaration written next.
			w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			Write(w, Root, 0);
		}
		catch (Exception e)
		{
		}
		try
		{
			if (w != null)
				w.close();
		}
		catch (Exception e)
		{
		}
	}

	private static XMLElement Parse(InputSource src) throws Exception
	{
		SAXParserFactory f = SAXParserFactory.newInstance();
		// Without namespace awareness, qName keeps its prefix and xmlns declarations arrive as
		// ordinary attributes.
		f.setNamespaceAware(false);
		f.setValidating(false);
		try
		{
			// A DOCTYPE naming a remote DTD must not make the parser go online
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
		}
		SAXParser p = f.newSAXParser();
		final ArrayList<XMLElement> stack = new ArrayList<XMLElement>(0);
		final ArrayList<StringBuilder> texts = new ArrayList<StringBuilder>(0);
		// A one-slot array, because the anonymous handler can only capture effectively final
		// locals.
		final XMLElement[] root = new XMLElement[1];
		p.parse(src, new DefaultHandler()
		{
			@Override
			public void startElement(String uri, String localName, String qName, Attributes a)
			{
				// Only the first element has no open parent; it becomes the root.
				XMLElement parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
				XMLElement e = new XMLElement(parent, qName);
				for (int i = 0; i < a.getLength(); i++)
					e.AddVariable(a.getQName(i), a.getValue(i));
				if (parent != null)
					parent.AddElement(e);
				else
					root[0] = e;
				stack.add(e);
				texts.add(new StringBuilder());
			}

			@Override
			public void characters(char[] ch, int start, int length)
			{
				// All direct text of an element collects in its one buffer, including text split
				// around children: <p>a<b/>c</p> gives p the single content "ac".
				if (!texts.isEmpty())
					texts.get(texts.size() - 1).append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName)
			{
				XMLElement e = stack.remove(stack.size() - 1);
				String s = texts.remove(texts.size() - 1).toString().trim();
				if (s.length() > 0)
					e.AddContent(s);
			}
		});
		// Null when no element was parsed; the constructors then substitute the empty root.
		return root[0];
	}

	private static String Encode(String s, boolean attribute)
	{
		if (s == null)
			return "";
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				// In text content quotes and whitespace are kept as they are; only the attribute
				// form needs them escaped.
				case '"': if (attribute) b.append("&quot;"); else b.append(c); break;
				case '\'': if (attribute) b.append("&apos;"); else b.append(c); break;
				// Kept as references so that parsing gives back the same attribute value
				case '\n': if (attribute) b.append("&#10;"); else b.append(c); break;
				case '\r': if (attribute) b.append("&#13;"); else b.append(c); break;
				case '\t': if (attribute) b.append("&#9;"); else b.append(c); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	private static void Write(Writer w, XMLElement e, int depth) throws Exception
	{
		for (int i = 0; i < depth; i++)
			w.write('\t');
		// Element and attribute names are written as stored, without escaping.
		w.write("<" + e.Name);
		for (XMLVariable v : e.Variables)
			w.write(" " + v.Name + "=\"" + Encode(v.Value, true) + "\"");
		// An element with neither text nor children is written as a self-closing tag.
		if (e.Contents.isEmpty() && e.Children.isEmpty())
		{
			w.write("/>\n");
			return;
		}
		w.write(">");
		// All text contents are written before the children, so text that came between child
		// elements comes out ahead of them.
		for (XMLContent c : e.Contents)
			w.write(Encode(c.Value, false));
		if (!e.Children.isEmpty())
		{
			w.write("\n");
			for (XMLElement c : e.Children)
				Write(w, c, depth + 1);
			// The closing tag is indented only when children put it on its own line; otherwise it
			// follows the text directly.
			for (int i = 0; i < depth; i++)
				w.write('\t');
		}
		w.write("</" + e.Name + ">\n");
	}

	public static class XMLElement
	{
		private String Name;
		private XMLElement Parent;
		private ArrayList<XMLVariable> Variables = new ArrayList<XMLVariable>(0);
		private ArrayList<XMLContent> Contents = new ArrayList<XMLContent>(0);
		private ArrayList<XMLElement> Children = new ArrayList<XMLElement>(0);

		/** The parent is only recorded; the caller attaches the element with AddElement. */
		public XMLElement(XMLElement parent, String name)
		{
			// GetParent can thus return an element whose child list does not yet contain this one.
			Parent = parent;
			Name = name;
		}

		public String GetName()
		{
			return Name;
		}

		public void SetName(String n)
		{
			Name = n;
		}

		public XMLElement GetParent()
		{
			return Parent;
		}

		/** The live list of child elements. */
		public ArrayList<XMLElement> GetChildren()
		{
			// Edits to the returned list change the tree directly.
			return Children;
		}

		public ArrayList<XMLContent> GetContents()
		{
			return Contents;
		}

		/** All text contents joined, "" when there is none. */
		public String GetContent()
		{
			StringBuilder b = new StringBuilder();
			for (XMLContent c : Contents)
				if (c.Value != null)
					b.append(c.Value);
			return b.toString();
		}

		public void AddElement(XMLElement child)
		{
			// Also sets the parent of an element built elsewhere; it is not removed from any
			// earlier parent's list, and adding the same one twice lists it twice.
			child.Parent = this;
			Children.add(child);
		}

		public void AddContent(String text)
		{
			Contents.add(new XMLContent(text));
		}

		public void AddVariable(String name, String value)
		{
			Variables.add(new XMLVariable(name, value));
		}

		/** The attribute of that name; when missing, a new one valued "" if create, else null. */
		public XMLVariable FindVariableZ(String name, boolean IgnoreCase, boolean create)
		{
			// When several attributes share the name, the first one wins.
			for (XMLVariable v : Variables)
				if (IgnoreCase ? v.Name.equalsIgnoreCase(name) : v.Name.equals(name))
					return v;
			if (!create)
				return null;
			XMLVariable v = new XMLVariable(name, "");
			Variables.add(v);
			return v;
		}

		public XMLVariable FindVariableZ(String name, boolean create)
		{
			return FindVariableZ(name, false, create);
		}

		/** The first direct child of that name; when missing, a new appended one if create, else null. */
		public XMLElement FindElementZ(String name, boolean IgnoreCase, boolean create)
		{
			for (XMLElement c : Children)
				if (IgnoreCase ? c.Name.equalsIgnoreCase(name) : c.Name.equals(name))
					return c;
			if (!create)
				return null;
			XMLElement c = new XMLElement(this, name);
			AddElement(c);
			return c;
		}

		/** The attribute's value, or def when the attribute is missing. */
		public String VariableValue(String name, String def)
		{
			// The match is case-sensitive.
			XMLVariable v = FindVariableZ(name, false, false);
			if (v == null)
				return def;
			return v.Value;
		}

		/** A deep copy whose parent is newParent; it is not added to newParent. */
		public XMLElement Duplicate(XMLElement newParent)
		{
			XMLElement d = new XMLElement(newParent, Name);
			for (XMLVariable v : Variables)
				d.AddVariable(v.Name, v.Value);
			for (XMLContent c : Contents)
				d.AddContent(c.Value);
			for (XMLElement c : Children)
				d.AddElement(c.Duplicate(d));
			return d;
		}
	}

	public static class XMLContent
	{
		private String Value;

		XMLContent(String value)
		{
			Value = value;
		}

		public String GetValue()
		{
			return Value;
		}
	}

	public static class XMLVariable
	{
		private String Name;
		private String Value;

		XMLVariable(String name, String value)
		{
			Name = name;
			Value = value;
		}

		public String GetValue()
		{
			return Value;
		}

		public void SetValue(String v)
		{
			Value = v;
		}
	}
}
