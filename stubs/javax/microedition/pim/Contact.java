// Stand-in for JSR-75 javax.microedition.pim.Contact: the members the program calls.
package javax.microedition.pim;

public interface Contact {
	int FORMATTED_NAME = 105;
	int NAME = 106;
	int TEL = 115;

	int countValues(int field);

	String getString(int field, int index);

	String[] getStringArray(int field, int index);
}
