package unnamed;

/**
 * Checks and numbers for host names and IPv4 addresses.
 */
public final class HostUtil {
	private HostUtil() {
	}

	/**
	 * True for a dotted IPv4 address such as 192.168.0.1.
	 */
	public static boolean isIpAddress(String text) {
		String[] parts = text.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
				return false;
			}
		}
		return true;
	}

	public static boolean isIpLiteral(String text) {
		return isIpAddress(text);
	}

	/**
	 * True for a name made of dot-separated labels of letters, digits and hyphens.
	 */
	public static boolean isHostName(String text) {
		return text.matches("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");
	}

	/**
	 * An IPv4 address as one number, so that addresses compare and form ranges; 0 (unset) for
	 * anything else.
	 */
	public static double ipToNumber(String text) {
		if (!isIpAddress(text)) {
			return 0.0D;
		}
		double value = 0.0D;
		String[] parts = text.split("\\.");
		for (int i = 0; i < 4; i++) {
			value = value * 256 + Integer.parseInt(parts[i]);
		}
		return value;
	}

	/**
	 * True when both ends are addresses and the first is not above the second.
	 */
	public static boolean isValidRange(String from, String to) {
		return isIpAddress(from) && isIpAddress(to) && ipToNumber(from) <= ipToNumber(to);
	}
}
