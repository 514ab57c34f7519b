/*
 * Filters a flat list of city pairs as the user types in searchField and writes every match, or a
 * prompt or not-found message, into resultItem's label.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class CitySearchListener implements ItemStateListener {

	public TextField searchField;
	public Item resultItem;
	public Vector cityData;

	public final void itemStateChanged(Item item) 
	{
		if (item==searchField)
		{
			String str=searchField.getString().toLowerCase();
			String city="";

			if (str.length()>0)
			{
				for (int n=0;n<cityData.size()/2;++n)
				{
					String pyAbbr=(String)cityData.elementAt(n*2);
					// cityData alternates abbreviation and city, so size()/2 pairs are scanned.
					// Input is lowercased but stored abbreviations are not, so "bj" matches a
					// stored "bj" and adds "bj:" plus its city.
					if (pyAbbr.startsWith(str))
					{
						if (city.length()>0)
							city+=",";
						city+=pyAbbr+":"+(String)cityData.elementAt(n*2+1);
					}
				}
			}
			else city="请输入拼音缩写！";

			if (city.equals("")) city="找不到对应的城市";
			resultItem.setLabel(city);
		}
	}

}
