/*
 * Holds one row of the app's lists: two texts, an icon resource and optional links to an XML
 * element, a file path, a satellite or a contact. ItemComparator orders rows by the list Type and
 * SortMode it is built with.
 */
package com.brivera.tgps.v2.util;

import com.brivera.tgps.v2.R;
import com.brivera.tgps.v2.acts.Act_Contacts;
import com.brivera.tgps.v2.acts.Act_Waypoints;
import com.brivera.tgps.v2.gps.SAT_INFORMATION;
import com.brivera.xml.XML;

import java.io.File;
import java.util.Comparator;

public class MyListItem
{
	/**
	 * Orders list items according to the list Type and the SortMode
	 */
	public static class ItemComparator implements Comparator<MyListItem> 
	{
		int Type, SortMode;

		public ItemComparator(int ty, int sm) 
		{
			Type = ty;
			SortMode = sm; 
		}
	
		/**
		 * Results by Type and SortMode: types 0 and 5 put categories first and then sort by name
		 * or ExtraD; types 1 and 4 put directories before files and then sort by name; type 2
		 * sorts by Prn or Snr; type 3 sorts by contact name; type 6 sorts by name or ExtraD. A
		 * null item, an unlisted combination or any exception gives 0.
		 */
		public int compare(MyListItem item1, MyListItem item2) 
		{ 
			try
			{
				if( item1 == null )
					return 0;
				else if( item2 == null )
					return 0;
				else if( (Type == 0 || Type == 5) && SortMode == 0 )
				{
					if( item1.x != null && item2.x != null )
					{
						// Category status is tested only when both items carry an XML element;
						// otherwise the order falls through to the names.
						if( !Act_Waypoints.IsCategory(item1.x) && Act_Waypoints.IsCategory(item2.x) )
							return 1;
						if( Act_Waypoints.IsCategory(item1.x) && !Act_Waypoints.IsCategory(item2.x) )
							return -1;
					}
					return item1.n1.compareToIgnoreCase(item2.n1);
				}				
				else if( (Type == 0 || Type == 5) && SortMode == 1 )
				{
					if( item1.x != null && item2.x != null )
					{
						if( !Act_Waypoints.IsCategory(item1.x) && Act_Waypoints.IsCategory(item2.x) )
							return 1;
						if( Act_Waypoints.IsCategory(item1.x) && !Act_Waypoints.IsCategory(item2.x) )
							return -1;
					}
					
					// Ascending by ExtraD: 1.5 against 3.2 gives -1.
					if( item1.ExtraD < item2.ExtraD )
						return -1;
					if( item1.ExtraD > item2.ExtraD )
						return 1;
					else 
						return 0;
				}				
				else if( Type == 1 && SortMode == 0 )
				{
					if( item1.s == null || item2.s == null )
					{ }
					else
					{
						// Each comparison checks both paths on disk, so a path that does not exist
						// counts as a file.
						File f1 = new File(item1.s);
						File f2 = new File(item2.s);
						
						if( !f1.isDirectory() && f2.isDirectory() )
							return 1;
						else if( !f2.isDirectory() && f1.isDirectory() )
							return -1;
					}
					return item1.n1.compareToIgnoreCase(item2.n1);
				}
				else if( Type == 2 && SortMode == 0 )
				{
					if( item1.sat == null || item2.sat == null )
						return 0;
					else
						return (item1.sat.Prn > item2.sat.Prn ? 1 : -1);
				}
				else if( Type == 2 && SortMode == 1 )
				{
					if( item1.sat == null || item2.sat == null )
						return 0;
					else
						return (item1.sat.Snr > item2.sat.Snr ? 1 : -1);
				}
				else if( Type == 3 && SortMode == 0 )
				{
					if( item1.ct == null || item2.ct == null )
						return 0;
					else
						return item1.ct.n.compareToIgnoreCase(item2.ct.n);
				}
				else if( Type == 4 && SortMode == 0 )
				{
					if( item1.s == null || item2.s == null )
					{ }
					else
					{
						File f1 = new File(item1.s);
						File f2 = new File(item2.s);
						
						if( !f1.isDirectory() && f2.isDirectory() )
							return 1;
						else if( !f2.isDirectory() && f1.isDirectory() )
							return -1;
					}
					return item1.n1.compareToIgnoreCase(item2.n1);
				}
				else if( Type == 6 && SortMode == 0 )
				{
					return item1.n1.compareToIgnoreCase(item2.n1);
				}
				else if( Type == 6 && SortMode == 1 )
				{
					if( item1.ExtraD < item2.ExtraD )
						return -1;
					if( item1.ExtraD > item2.ExtraD )
						return 1;
					
					return 0;
				}
			}
			catch(Throwable e) { return 0; }
			
			return 0;
		}
	}
	
	public String 			n1 = new String("");
	public String 			n2 = new String("");
	/**
	 * Drawable resource shown in the row icon by MySimpleAdapter.
	 */
	public int 				ib = R.drawable.white;
	public XML.XMLElement 	x = null;
	public String 			s = null;
	
	public SAT_INFORMATION 	sat = null;
	
	/**
	 * Numeric sort key for SortMode 1 in list types 0, 5 and 6.
	 */
	public double 			ExtraD = 0.0;
	public long 			Extra = 0;
	
	public Act_Contacts.CONTACT	ct = null;

}
