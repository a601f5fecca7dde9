/*
 * A folder entry that is itself a list of child entries and also compares folders by name, with a
 * null folder counting as an empty name.
 */
package app.fileexplore;

import java.util.ArrayList;
import java.util.Comparator;

public class DirectoryEntry extends ArrayList<NamedEntry> 
	implements NamedEntry, Comparator<DirectoryEntry>
{
	public String name = null;
	
	@Override
	public String getName() 
	{
		return name;
	}
	
	@Override
	public int compare(DirectoryEntry a,DirectoryEntry b) 
	{
		String aKey = "", bKey = "";
		if(a!=null) aKey = a.name;
		if(b!=null) bKey = b.name;
		return aKey.compareTo(bKey);
	}

	@Override
	public int getSortOrder() 
	{
		return 0;
	}
}
