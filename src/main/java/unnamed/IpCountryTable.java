package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Map;
import java.util.TreeMap;

import com.alsara.jchat.ChatServer;

/**
 * Tells the country of an IPv4 address from the ip-to-country table: lines of
 * "from","to","code",... with the range ends as numbers. Without the table no country is known.
 */
public final class IpCountryTable {
	private final TreeMap<Double, String[]> ranges = new TreeMap<Double, String[]>();

	public IpCountryTable() {
		try (BufferedReader reader = new BufferedReader(new FileReader(ChatServer.ipCountryFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.replace("\"", "").split(",");
				if (fields.length >= 3) {
					try {
						ranges.put(Double.valueOf(fields[0]), new String[] { fields[1], fields[2] });
					} catch (NumberFormatException e) {
						// a heading or broken line
					}
				}
			}
		} catch (Exception e) {
			System.out.println("No ip-to-country data: " + e.getMessage());
		}
	}

	/**
	 * The two-letter country code of the address, or "" when it is unknown.
	 */
	public String countryOf(String ip) {
		double address = HostUtil.ipToNumber(ip);
		Map.Entry<Double, String[]> range = ranges.floorEntry(address);
		if (range != null && address <= Double.parseDouble(range.getValue()[0])) {
			return range.getValue()[1];
		}
		return "";
	}
}
