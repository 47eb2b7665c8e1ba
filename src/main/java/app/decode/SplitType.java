/*
 * Three split kinds; fromName matches a constant name exactly and returns ALL for null, empty or
 * unknown names.
 */
package app.decode;

public enum SplitType {
	ALL, LEFT_RIGHT, TOP_BOTTOM;

	public static SplitType fromName(String name) {
		if (name == null || name.isEmpty()) return ALL;
		for (SplitType vt : SplitType.values()) {
			if (name.equals(vt.getName())) return vt;
		}
		return ALL;
	}

	public String getName() {
		return name();
	}
}
