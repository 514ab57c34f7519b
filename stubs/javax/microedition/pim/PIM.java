// Stand-in for JSR-75 javax.microedition.pim.PIM: the phone book. The contact list is read from
// the text file named by -Dphonebook (default stubs/phonebook.txt), UTF-8, one contact a line:
// "name;number[;number...]".
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_WRITE = 3;

	private static PIM instance = null;

	private PIM() {
	}

	public static synchronized PIM getInstance() {
		if (instance == null) {
			instance = new PIM();
		}
		return instance;
	}

	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		if (pimListType != CONTACT_LIST) {
			throw new PIMException("list type not supported: " + pimListType);
		}
		Vector contacts = new Vector();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(System.getProperty("phonebook", "stubs/phonebook.txt")), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0) {
					contacts.addElement(new Card(line.trim()));
				}
			}
			in.close();
		} catch (IOException e) {
			throw new PIMException(e.toString());
		}
		return new Book(contacts);
	}

	private static final class Book implements PIMList {
		private final Vector contacts;

		Book(Vector contacts) {
			this.contacts = contacts;
		}

		public Enumeration items() {
			return contacts.elements();
		}

		public boolean isSupportedField(int field) {
			return field == Contact.FORMATTED_NAME || field == Contact.TEL;
		}

		public void close() {
		}
	}

	private static final class Card implements Contact {
		private final String name;
		private final Vector numbers = new Vector();

		Card(String line) {
			int start = line.indexOf(';');
			name = (start == -1 ? line : line.substring(0, start)).trim();
			while (start != -1) {
				int end = line.indexOf(';', start + 1);
				String number = (end == -1 ? line.substring(start + 1) : line.substring(start + 1, end)).trim();
				if (number.length() > 0) {
					numbers.addElement(number);
				}
				start = end;
			}
		}

		public int countValues(int field) {
			if (field == FORMATTED_NAME) {
				return 1;
			}
			return field == TEL ? numbers.size() : 0;
		}

		public String getString(int field, int index) {
			if (field == FORMATTED_NAME && index == 0) {
				return name;
			}
			if (field == TEL && index < numbers.size()) {
				return (String) numbers.elementAt(index);
			}
			throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
		}

		// the list has no NAME field (isSupportedField)
		public String[] getStringArray(int field, int index) {
			throw new IllegalArgumentException("field not supported: " + field);
		}
	}
}
