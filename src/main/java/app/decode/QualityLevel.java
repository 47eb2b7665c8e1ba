/*
 * Six quality levels whose numeric value is the ordinal; lookup by index or by name returns NONE
 * when nothing matches.
 */
package app.decode;

public enum QualityLevel {
	NONE, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5;

	public static QualityLevel fromIndex(int value) {
		for (QualityLevel vq : QualityLevel.values()) {
			if (value == vq.getValue()) return vq;
		}
		return NONE;
	}

	public static QualityLevel fromName(String name) {
		if (name == null || name.isEmpty()) return NONE;
		for (QualityLevel vq : QualityLevel.values()) {
			if (name.equals(vq.getName())) return vq;
		}
		// Besides the exact constant names, LOW, NORMAL, HIGH and VERY_HIGH map to levels 1
		// through 4.
		switch (name) {
			case "LOW":
				return LEVEL_1;
			case "NORMAL":
				return LEVEL_2;
			case "HIGH":
				return LEVEL_3;
			case "VERY_HIGH":
				return LEVEL_4;
			default:
				return NONE;
		}
	}

	public int getValue() {
		return ordinal();
	}

	public String getName() {
		return name();
	}
}
