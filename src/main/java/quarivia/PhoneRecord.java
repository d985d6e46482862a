/*
 * Holds one phone contact as fourteen fields and converts it to and from a single tab-separated
 * line. parseLine fills the fields in order from the line, and toLine writes them back in the same
 * order with a tab after every field, which is the terminator parseLine needs to store each one.
 * The flags field passes through PhoneCore's number helpers, and reloadDefaults replaces
 * PhoneCore's shared defaults.
 */
package quarivia;

public class PhoneRecord {
	public final static int TYPE_1 = 1;
	public final static int TYPE_2 = 2;
	public final static int TYPE_3 = 3;
	public final static int TYPE_4 = 4;
	public final static int TYPE_5 = 5;
	public final static int TYPE_6 = 6;
	public final static int TYPE_7 = 7;
	public final static int TYPE_8 = 8;
	public final static int TYPE_9 = 9;
	public final static int TYPE_10 = 10;
	public final static int TYPE_11 = 11;
	public final static int TYPE_12 = 12;
	public final static int TYPE_13 = 13;
	public final static int TYPE_14 = 14;
	public final static int TYPE_15 = 15;
	public final static int TYPE_16 = 16;
	public String displayName = "Unknown";
	public String prefix = "";
	public String number = "";
	public String address = "";
	public String email = "";
	public String department = "";
	public String company = "";
	public String remark = "";
	public String extension = "";
	public String title = "";
	public String group = "";
	public String note = "";
	public String tag = "";
	/**
	 * Read and written as the fourteenth field through PhoneCore.strToInt and PhoneCore.intToStr.
	 */
	int flags = 0;

	public PhoneRecord() {

	}

	public PhoneRecord(String line) {
		parseLine(line);
	}

	// Parses a tab-separated record; returns true once the number field has been read.
	public boolean parseLine(String line) {
		// Lines under three characters return false and leave every field unchanged; a null line
		// throws NullPointerException here.
		if (line.length() < 3) {
			return false;
		}
		int segments_len = 0;
		boolean ready = false;
		StringBuilder line_buff = new StringBuilder();
		for (int i = 0; i < line.length(); i++) {
			// A field is stored only when its closing tab is reached, so text after the last tab
			// is discarded: "Ann\t\t555" sets displayName to "Ann" and prefix to "" but leaves
			// number untouched and returns false, while "Ann\t\t555\t" also sets number and
			// returns true.
			if (line.charAt(i) == '\t') {
				segments_len++;
				// Tabs beyond the fourteenth end parsing; fields the line does not reach keep
				// whatever values they already had.
				if (segments_len > 14) {
					break;
				}
				switch (segments_len) {
				case 1:
					displayName = line_buff.toString();
					break;
				case 2:
					prefix = line_buff.toString();
					break;
				case 3:
					number = line_buff.toString();
					ready = true;
					break;
				case 4:
					address = line_buff.toString();
					break;
				case 5:
					email = line_buff.toString();
					break;
				case 6:
					department = line_buff.toString();
					break;
				case 7:
					company = line_buff.toString();
					break;
				case 8:
					remark = line_buff.toString();
					break;
				case 9:
					extension = line_buff.toString();
					break;
				case 10:
					title = line_buff.toString();
					break;
				case 11:
					group = line_buff.toString();
					break;
				case 12:
					note = line_buff.toString();
					break;
				case 13:
					tag = line_buff.toString();
					break;
				case 14:
					flags = PhoneCore.strToInt(line_buff.toString());
					break;
				default:
					break;
				}
				// Clears the buffer so the next field starts empty.
				line_buff.setLength(0);
			} else {
				line_buff.append(line.charAt(i));
			}
		}
		return ready;
	}

	public String toLine() {
		StringBuilder line_buff = new StringBuilder();
		line_buff.append(displayName);
		line_buff.append('\t');
		line_buff.append(prefix);
		line_buff.append('\t');
		line_buff.append(number);
		line_buff.append('\t');
		line_buff.append(address);
		line_buff.append('\t');
		line_buff.append(email);
		line_buff.append('\t');
		line_buff.append(department);
		line_buff.append('\t');
		line_buff.append(company);
		line_buff.append('\t');
		line_buff.append(remark);
		line_buff.append('\t');
		line_buff.append(extension);
		line_buff.append('\t');
		line_buff.append(title);
		line_buff.append('\t');
		line_buff.append(group);
		line_buff.append('\t');
		line_buff.append(note);
		line_buff.append('\t');
		line_buff.append(tag);
		line_buff.append('\t');
		// The tab after flags is required, since parseLine stores a field only when a tab follows
		// it.
		line_buff.append(PhoneCore.intToStr(flags));
		line_buff.append('\t');
		return line_buff.toString();
	}

	void reloadDefaults() {
		// Replaces a static value shared by every PhoneRecord, not state of this instance.
		PhoneCore.defaults = PhoneCore.loadDefaults();
	}
}
